/*
 * Displays one contact's details, or the signed-in user's own profile, and passes the user's edits
 * on to background services. Each refresh goes through updateContent. It reloads the contact from
 * PreferenceDataManager by uid and redraws the header, photo, contact rows, status, notes,
 * keywords, birthday decoration, map and calendar entry. onCreateView, onResume,
 * setUserVisibleHint, the "status_update" local broadcast, the switches and the dialogs all call
 * it. Changes such as location sharing, calendar sharing, wait-for-contact requests and notes are
 * sent by starting ServerCommunicationService with a save-type extra and data extras, while the
 * map is drawn later, when a Handler message asks the child SupportMapFragment for its GoogleMap.
 */
package dk.caldetor.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import dk.caldetor.android.R;
import dk.caldetor.android.activities.CalendarActivity;
import dk.caldetor.android.activities.ChangeStatusActivity;
import dk.caldetor.android.activities.MapFullScreen;
import dk.caldetor.android.activities.UserSetupActivity;
import dk.caldetor.android.data.ColorFlags;
import dk.caldetor.android.data.Contact;
import dk.caldetor.android.utility.AlarmReceiver;
import dk.caldetor.android.utility.ImageManager;
import dk.caldetor.android.utility.PositionService;
import dk.caldetor.android.utility.PreferenceDataManager;
import dk.caldetor.android.utility.ServerCommunicationService;
import dk.caldetor.android.utility.Utility;
import dk.caldetor.android.utility.callmanagement.CallForwardService;
import dk.caldetor.android.utility.callmanagement.CallUtility;

import java.util.ArrayList;

/**
 * Built through newInstance, whose arguments must hold the JSON key and the external flag before
 * onCreate reads them. Everywhere in this class, the own-user screen is told apart from other
 * contacts by a case-insensitive comparison of mContact.mUID with PreferenceDataManager.getUserID.
 */
public class ContactDetailFragment extends Fragment {

    /**
     * Replaced by createContact on every updateContent call. Listeners read this field at click
     * time, so they use the latest reload rather than the contact from when they were attached.
     */
    private Contact mContact;
    /**
     * A color resource id, compared by identity with R.color.purple, green, orange, blue and
     * blackish to pick themed drawables. A value outside those five leaves the photo placeholder,
     * button backgrounds and balloons unset, while the map marker falls back to purple.
     */
    private int mSavedColor;

    /**
     * Argument key for the contact JSON; an empty string stored under it means the signed-in user.
     */
    private static final String JSON_KEY = "json_key";
    /**
     * Argument key for the external flag that onCreate copies into mIsExternal.
     */
    private static final String IS_EXTERNAL_KEY = "is_external";

    /**
     * Row holding the wait switch; updateGCMUI shows or hides it together with the two option rows
     * below.
     */
    private View mWaitSwitchContainer;
    private View mMainView;
    /**
     * When true, the external header and external buttons are used, and the status, notes,
     * keywords, photo and map are left out.
     */
    private boolean mIsExternal;

    /**
     * Option rows under the wait switch; a click on one toggles its own checkmark.
     */
    private View mMobileWait;
    private View mStatusWait;
    /**
     * The visibility of these two checkmarks is the selection state itself: registerGCMWait reads
     * VISIBLE as true and anything else as false.
     */
    private ImageView mStatusWaitCheckmark;
    private ImageView mMobileWaitCheckmark;

    /**
     * Shows the last-location-update caption; loadMap toggles it together with mMapContainer.
     */
    private TextView mMapText;

    /**
     * Listeners are attached only by createGCMUIListeners. updateGCMUI clears them before setting
     * the checked state, so a refresh does not send a request.
     */
    private SwitchCompat mWaitSwitch;

    private View mMapContainer;

    /**
     * True between onResume and onPause. setUserVisibleHint and mMessageReceiver check it so that
     * they only refresh a fragment whose views exist and which is in the foreground.
     */
    private boolean mFragmentResumed = false;

    /**
     * Only the uid inside the JSON matters later, because createContact reloads the full record
     * from stored preferences. Passing an empty string selects the signed-in user.
     */
    public static ContactDetailFragment newInstance(String json, boolean isExternal){
        Bundle bundle = new Bundle();
        ContactDetailFragment fragment = new ContactDetailFragment();
        bundle.putString(JSON_KEY, json);
        bundle.putBoolean(IS_EXTERNAL_KEY, isExternal);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns the stored record for the uid named by the arguments. The JSON argument must be
     * non-null, since isEmpty is called on it. Example: json "" uses
     * PreferenceDataManager.getUserID, while a JSON object with mUID "abc" loads the stored record
     * for "abc", whatever other fields that JSON holds.
     */
    private Contact createContact(){

        String json = getArguments().getString(JSON_KEY);
        String uid;
        if(json.isEmpty()){
            uid = PreferenceDataManager.getUserID(getActivity());
        }else{
            // Parsed only to obtain mUID; every other parsed field is dropped.
            Contact c = new Gson().fromJson(json, Contact.class);
            uid = c.mUID;
        }
        return PreferenceDataManager.getUserInformation(getActivity(), uid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; a missing key counts as a regular, non-external contact.
        mIsExternal = getArguments().getBoolean(IS_EXTERNAL_KEY, false);
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before updateContent, which uses it for every themed drawable and text color.
        mSavedColor = PreferenceDataManager.getColor(getActivity());

        mMainView = inflater.inflate(R.layout.fragment_contact_detail, container, false);

        mMobileWait = mMainView.findViewById(R.id.contact_option_wait_mobile_container);
        mStatusWait = mMainView.findViewById(R.id.contact_option_wait_status_container);
        mStatusWaitCheckmark = (ImageView) mMainView.findViewById(R.id.contact_option_wait_status_checkmark);
        mMobileWaitCheckmark = (ImageView) mMainView.findViewById(R.id.contact_option_wait_mobile_checkmark);

        mWaitSwitchContainer = mMainView.findViewById(R.id.contact_option_get_message_container);
        mWaitSwitch = (SwitchCompat) mMainView.findViewById(R.id.contact_option_wait_switch);

        // Both checkmarks are tinted with the saved color here. Whether they show is decided later
        // by updateGCMUI and the wait listeners.
        mMobileWaitCheckmark.setImageDrawable(ColorFlags.getTintedDrawable(getActivity(), R.drawable.checkmark, PreferenceDataManager.getColor(getActivity())));
        mStatusWaitCheckmark.setImageDrawable(ColorFlags.getTintedDrawable(getActivity(), R.drawable.checkmark, PreferenceDataManager.getColor(getActivity())));

        //set map Views
        mMapText = (TextView) mMainView.findViewById(R.id.contact_detail_map_text);
        // These two must be looked up before updateContent runs, because updateContent calls
        // loadMap, which changes their visibility.
        mMapContainer = mMainView.findViewById(R.id.contact_detail_map_container);

        // Sets mContact as a side effect, and the own-user checks below depend on it; the view it
        // returns is the same one it was given.
        mMainView = updateContent(mMainView, inflater);

        final View location = mMainView.findViewById(R.id.contact_detail_location_container);
        final View calendarShareContainer = mMainView.findViewById(R.id.contact_detail_calendar_share_container);
        final View calendarContainer = mMainView.findViewById(R.id.contact_detail_calendar);

        // Only the signed-in user's own screen gets the location and calendar sharing switches.
        if(mContact.mUID.equalsIgnoreCase(PreferenceDataManager.getUserID(getActivity()))){
            location.setVisibility(View.VISIBLE);
            ((TextView) mMainView.findViewById(R.id.contact_detail_location_header)).setTextColor(ContextCompat.getColor(getActivity(), mSavedColor));

            SwitchCompat locationSwitch = (SwitchCompat) mMainView.findViewById(R.id.contact_detail_location_switch);
            // The stored state is applied before the listener is attached, so this initial
            // setChecked neither saves again nor starts any service.
            locationSwitch.setChecked(PreferenceDataManager.isUsingLocation(getActivity()));

            // Turning sharing on saves the preference, enables the alarm and starts
            // PositionService. Turning it off disables the alarm and asks
            // ServerCommunicationService to REMOVE_LOCATION. Either way updateContent runs
            // afterwards, which rereads isUsingLocation and shows or hides the map through
            // loadMap.
            locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    PreferenceDataManager.saveIsUsingLocation(getActivity(), isChecked);
                    if(isChecked) {
                        AlarmReceiver.enableAlarm(getActivity().getApplicationContext());

                        Intent gpsIntent = new Intent(getActivity(), PositionService.class);
                        getActivity().startService(gpsIntent);

                        updateContent(mMainView, getActivity().getLayoutInflater());
                    }else{
                        AlarmReceiver.disableAlarm(getActivity().getApplicationContext());

                        Intent intent = new Intent(getActivity().getApplicationContext(), ServerCommunicationService.class);
                        intent.putExtra(ServerCommunicationService.SAVE_TYPE_KEY, ServerCommunicationService.REMOVE_LOCATION);
                        getActivity().startService(intent);

                        updateContent(mMainView, getActivity().getLayoutInflater());
                    }
                }
            });

            // The share switch exists only when the calendar feature is enabled; otherwise both
            // the share row and the calendar row are hidden.
            if(PreferenceDataManager.isCalendarEnabled(getActivity())) {
                ((TextView) mMainView.findViewById(R.id.contact_detail_calendar_share_header)).setTextColor(ContextCompat.getColor(getActivity(), mSavedColor));

                SwitchCompat calendarSwitch = (SwitchCompat) mMainView.findViewById(R.id.contact_detail_calendar_switch);
                // Set before the listener for the same reason as the location switch.
                calendarSwitch.setChecked(PreferenceDataManager.isSharingCalendar(getActivity()));

                // Saves the preference locally, then sends SHARE_CALENDAR with DATA_KEY 1 when
                // switched on and 0 when switched off. The refresh that follows lets showCalendar
                // show the calendar row only while sharing is on.
                calendarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        PreferenceDataManager.saveIsSharingCalendar(getActivity(), isChecked);
                        if (isChecked) {
                            Intent intent = new Intent(getActivity().getApplicationContext(), ServerCommunicationService.class);
                            intent.putExtra(ServerCommunicationService.SAVE_TYPE_KEY, ServerCommunicationService.SHARE_CALENDAR);
                            intent.putExtra(ServerCommunicationService.DATA_KEY, 1);
                            getActivity().startService(intent);

                            updateContent(mMainView, getActivity().getLayoutInflater());
                        } else {
                            Intent intent = new Intent(getActivity().getApplicationContext(), ServerCommunicationService.class);
                            intent.putExtra(ServerCommunicationService.SAVE_TYPE_KEY, ServerCommunicationService.SHARE_CALENDAR);
                            intent.putExtra(ServerCommunicationService.DATA_KEY, 0);
                            getActivity().startService(intent);

                            updateContent(mMainView, getActivity().getLayoutInflater());
                        }
                    }
                });
            }else{
                // The calendar row is also hidden on every refresh by showCalendar, because
                // isCalendarEnabled is false here.
                calendarShareContainer.setVisibility(View.GONE);
                calendarContainer.setVisibility(View.GONE);
            }
        }else{
            // Other contacts never get sharing switches; whether their calendar row shows is left
            // to showCalendar in updateContent.
            location.setVisibility(View.GONE);
            calendarShareContainer.setVisibility(View.GONE);
        }

        return mMainView;
    }

    /**
     * May run before the fragment is attached, so it returns early when there is no activity. When
     * becoming visible it sets the toolbar title and makes sure the map child fragment exists.
     * Only if the fragment is already resumed does it also refresh and register mMessageReceiver
     * for "status_update". When becoming hidden it unregisters the receiver.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);


        if(getActivity() == null){
            return;
        }
        if (isVisibleToUser) {
            // mContact stays null until onCreateView has run updateContent, so in that case the
            // title falls back to the other-contact text.
            if(mContact != null && mContact.mUID.equalsIgnoreCase(PreferenceDataManager.getUserID(getActivity()))){
                getActivity().setTitle(R.string.toolbar_tab_me);
            }else{
                getActivity().setTitle(R.string.toolbar_tab_other);
            }
            FragmentManager fm = getChildFragmentManager();
            // Whichever of this method and onResume runs first creates mMap; the null check keeps
            // the other one from replacing it.
            if(mMap == null) {
                mMap = SupportMapFragment.newInstance();
                fm.beginTransaction().replace(R.id.contact_detail_map_container, mMap).commit();
            }

            // Before onResume the views may not exist yet, and onResume refreshes and registers
            // the receiver itself.
            if(!mFragmentResumed){
                return;
            }

            updateContent(mMainView, getActivity().getLayoutInflater());
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    mMessageReceiver, new IntentFilter("status_update"));
        }else{
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // From here until onPause, setUserVisibleHint and mMessageReceiver are allowed to refresh.
        mFragmentResumed = true;
        FragmentManager fm = getChildFragmentManager();
        if(mMap == null) {
            mMap = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.contact_detail_map_container, mMap).commit();
        }

        // Refreshes each time the fragment resumes, so preference data saved while it was paused
        // is shown.
        updateContent(mMainView, getActivity().getLayoutInflater());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("status_update"));
    }

    @Override
    public void onPause() {
        super.onPause();
        mFragmentResumed = false;
        // Pairs with the registration in onResume; while paused, the receiver gets no broadcasts.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * The own user gets the edit menu, and another contact gets the remove-favourite or
     * add-favourite menu depending on isContactFavourite. The favourites dialog calls
     * invalidateOptionsMenu, so this runs again after a change.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if(mContact.mUID.equalsIgnoreCase(PreferenceDataManager.getUserID(getActivity()))){
            inflater.inflate(R.menu.menu_contact_user, menu);
        }else {
            if (PreferenceDataManager.isContactFavourite(getActivity(), mContact)) {
                inflater.inflate(R.menu.menu_contact_fav, menu);
            } else {
                inflater.inflate(R.menu.menu_contact_no_fav, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both favourite actions open the same dialog; the item id passed along decides whether
        // its last entry adds or removes the contact as a favourite.
        switch (item.getItemId()) {
            case R.id.action_user_edit:
                Intent intent = new Intent(getActivity(), UserSetupActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_contact_favourite:
                createFavouritesDialog(item.getItemId());
                return true;
            case R.id.action_contact_favourite_remove:
                createFavouritesDialog(item.getItemId());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the choice list in this order: clear the favourite number if one is set, then each
     * non-empty number of the contact that is not already the favourite, then add or remove
     * favourite. Example: mobile "111", no second mobile, phone "222", favourite number "111",
     * opened from the add action. The items are clear, phone and add favourite; the first mobile
     * is skipped because it equals the favourite.
     */
    private void createFavouritesDialog(final int itemId){

        ArrayList<String> array = new ArrayList<>();
        // An empty string means no favourite number, and choosing the clear entry stores "" again
        // below. The value must be non-null, as isEmpty is called on it.
        String numberAsFavourite = PreferenceDataManager.getFavouriteNumber(getActivity(), mContact);

        if( ! numberAsFavourite.isEmpty()){
            array.add(getString(R.string.dialog_favourite_select_remove));
        }

        // A number that matches the current favourite, ignoring case, is not offered again.
        if(mContact.mMobile != null  && !mContact.mMobile.isEmpty() && ! mContact.mMobile.equalsIgnoreCase(numberAsFavourite)){
            array.add(getString(R.string.dialog_favourite_select_mobil_1));
        }
        if(mContact.mMobile2 != null && !mContact.mMobile2.isEmpty() && ! mContact.mMobile2.equalsIgnoreCase(numberAsFavourite)){
            array.add(getString(R.string.dialog_favourite_select_mobil_2));
        }
        if(mContact.mPhone != null && !mContact.mPhone.isEmpty() && ! mContact.mPhone.equalsIgnoreCase(numberAsFavourite)){
            array.add(getString(R.string.dialog_favourite_select_phone));
        }
        // The last entry depends on which menu item opened the dialog.
        if(itemId == R.id.action_contact_favourite){
            array.add(getString(R.string.dialog_favourite_select_add_fav));
        }else{
            array.add(getString(R.string.dialog_favourite_select_rmv_fav));
        }
        // Copies the list into the array form passed to items().
        String[] items = new String[array.size()];
        for(int i = 0; i< array.size(); i++){
            items[i] = array.get(i);
        }


        // Only a cancel button is set; picking an item runs the callback below.
        new MaterialDialog.Builder(getActivity())
                .negativeText(R.string.dialog_favourite_select_cancel)
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {

                        // The choice is found by comparing the picked text with each string
                        // resource rather than by its index, because positions shift with which
                        // entries were added. If two of these strings were equal ignoring case,
                        // the earlier branch would win.
                        if(text.toString().equalsIgnoreCase(getString(R.string.dialog_favourite_select_add_fav))){
                            PreferenceDataManager.addContactDefaultFavourites(getActivity(), mContact);
                            // Re-creates the options menu so it switches between the add and
                            // remove favourite menus.
                            getActivity().invalidateOptionsMenu();
                        }else if(text.toString().equalsIgnoreCase(getString(R.string.dialog_favourite_select_rmv_fav))){
                            PreferenceDataManager.removeContactFromFavourites(getActivity(), mContact);
                            getActivity().invalidateOptionsMenu();
                        }else if(text.toString().equalsIgnoreCase(getString(R.string.dialog_favourite_select_phone))){
                            PreferenceDataManager.addFavouriteNumber(getActivity(), mContact, mContact.mPhone);
                            // Refreshes so that addContactOption moves the star to the newly
                            // chosen number.
                            updateContent(mMainView, getActivity().getLayoutInflater());
                        }else if(text.toString().equalsIgnoreCase(getString(R.string.dialog_favourite_select_mobil_1))){
                            PreferenceDataManager.addFavouriteNumber(getActivity(), mContact, mContact.mMobile);
                            updateContent(mMainView, getActivity().getLayoutInflater());
                        }else if(text.toString().equalsIgnoreCase(getString(R.string.dialog_favourite_select_mobil_2))){
                            PreferenceDataManager.addFavouriteNumber(getActivity(), mContact, mContact.mMobile2);
                            updateContent(mMainView, getActivity().getLayoutInflater());
                        }else if(text.toString().equalsIgnoreCase(getString(R.string.dialog_favourite_select_remove))){
                            // Storing an empty string clears the favourite number, so after the
                            // refresh no row shows a star.
                            PreferenceDataManager.addFavouriteNumber(getActivity(), mContact, "");
                            updateContent(mMainView, getActivity().getLayoutInflater());
                        }
                    }
                })
                .show();
    }

    /**
     * Reloads mContact and redraws every part of the screen from it, so it may run many times on
     * the same view. Parts built from scratch, such as the contact option rows, are cleared first,
     * and listeners are replaced simply by being set again. It returns mainView unchanged.
     */
    private View updateContent(View mainView, LayoutInflater layoutInflater){
        mContact = createContact();

        // The two headers are alternatives; exactly one of them is visible.
        if(mIsExternal){
            mainView.findViewById(R.id.header_external).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.header_regular).setVisibility(View.GONE);
        }else{
            mainView.findViewById(R.id.header_external).setVisibility(View.GONE);
            mainView.findViewById(R.id.header_regular).setVisibility(View.VISIBLE);
        }

        ImageView image = (ImageView) mainView.findViewById(R.id.contact_image);
        // A photo is shown only for non-external contacts. An empty URL gives a placeholder chosen
        // by gender and theme color: gender 2 uses the contactphotof set and any other value the
        // contactphotom set. mPhotoUrl must be non-null, as isEmpty is called on it.
        if (!mIsExternal) {
            if (mContact.mPhotoUrl.isEmpty()) {
                if (mContact.mGender == 2) {
                    if(mSavedColor == R.color.purple) {
                        image.setImageResource(R.drawable.contactphotof);
                    }else if(mSavedColor == R.color.green) {
                        image.setImageResource(R.drawable.contactphotof_green);
                    }else if(mSavedColor == R.color.orange) {
                        image.setImageResource(R.drawable.contactphotof_orange);
                    }else if(mSavedColor == R.color.blue) {
                        image.setImageResource(R.drawable.contactphotof_blue);
                    }else if(mSavedColor == R.color.blackish) {
                        image.setImageResource(R.drawable.contactphotof_black);
                    }
                } else {
                    if(mSavedColor == R.color.purple) {
                        image.setImageResource(R.drawable.contactphotom);
                    }else if(mSavedColor == R.color.green) {
                        image.setImageResource(R.drawable.contactphotom_green);
                    }else if(mSavedColor == R.color.orange) {
                        image.setImageResource(R.drawable.contactphotom_orange);
                    }else if(mSavedColor == R.color.blue) {
                        image.setImageResource(R.drawable.contactphotom_blue);
                    }else if(mSavedColor == R.color.blackish) {
                        image.setImageResource(R.drawable.contactphotom_black);
                    }
                }
            } else {
                // Picasso loads the URL scaled to a 100 dp square and then makes it circular. The
                // transform recycles the source because it returns a new bitmap, as Picasso's
                // Transformation contract requires. The "circle" key keeps the transformed result
                // apart from other cached versions of the same URL.
                Picasso.with(getActivity()).load(mContact.mPhotoUrl).resize(Utility.pxFromDp(getActivity(), 100), Utility.pxFromDp(getActivity(), 100)).transform(
                        new Transformation() {
                            @Override
                            public Bitmap transform(Bitmap source) {
                                Bitmap bm = ImageManager.makeImageCircular(source);
                                source.recycle();
                                return bm;
                            }

                            @Override
                            public String key() {
                                return "circle";
                            }
                        }
                ).into(image);
            }
        }
        Button sendEmail;
        Button sendMessage;

        // External and regular layouts use separate message and email buttons, chosen here.
        if(mIsExternal){
            sendMessage = (Button) mainView.findViewById(R.id.contact_ext_msg_btn);
            sendEmail = (Button) mainView.findViewById(R.id.contact_ext_email_btn);
        }else{
            sendMessage = (Button) mainView.findViewById(R.id.contact_msg_btn);
            sendEmail = (Button) mainView.findViewById(R.id.contact_email_btn);
        }

        // Themed ripple backgrounds; an unknown color leaves whatever background the layout gives.
        if(mSavedColor == R.color.purple) {
            sendMessage.setBackgroundResource(R.drawable.selector_ripple_contact_detail_send_msg);
            sendEmail.setBackgroundResource(R.drawable.selector_ripple_contact_detail_send_email);
        }else if(mSavedColor == R.color.green) {
            sendMessage.setBackgroundResource(R.drawable.selector_ripple_contact_detail_send_msg_green);
            sendEmail.setBackgroundResource(R.drawable.selector_ripple_contact_detail_send_email_green);
        }else if(mSavedColor == R.color.orange) {
            sendMessage.setBackgroundResource(R.drawable.selector_ripple_contact_detail_send_msg_orange);
            sendEmail.setBackgroundResource(R.drawable.selector_ripple_contact_detail_send_email_orange);
        }else if(mSavedColor == R.color.blue) {
            sendMessage.setBackgroundResource(R.drawable.selector_ripple_contact_detail_send_msg_blue);
            sendEmail.setBackgroundResource(R.drawable.selector_ripple_contact_detail_send_email_blue);
        }else if(mSavedColor == R.color.blackish) {
            sendMessage.setBackgroundResource(R.drawable.selector_ripple_contact_detail_send_msg_black);
            sendEmail.setBackgroundResource(R.drawable.selector_ripple_contact_detail_send_email_black);
        }

        sendMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // Reads mContact.mMobile when clicked. The resolveActivity check skips
                // startActivity when no installed app handles smsto, which would otherwise throw
                // ActivityNotFoundException.
                intent.setData(Uri.parse("smsto:" + mContact.mMobile));
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        // The button is hidden only when the email is null; the email row further down
        // additionally needs a non-empty value.
        if (mContact.mEmail != null) {
            sendEmail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:" + mContact.mEmail));
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            });
        } else
            sendEmail.setVisibility(View.GONE);

        // Name and description also come from the layout variant chosen by mIsExternal.
        TextView txtName;
        if(mIsExternal){
            txtName = (TextView) mainView.findViewById(R.id.contact_ext_name);
        }else{
            txtName = (TextView) mainView.findViewById(R.id.contact_name);
        }
        txtName.setText(mContact.getName());
        txtName.setTextColor(ContextCompat.getColor(getActivity(), mSavedColor));

        txtName.setTextColor(ContextCompat.getColor(getActivity(), mSavedColor));
        ((TextView) mainView.findViewById(R.id.contact_option_status_headline)).setTextColor(ContextCompat.getColor(getActivity(), mSavedColor));
        ((TextView) mainView.findViewById(R.id.contact_detail_note_headline)).setTextColor(ContextCompat.getColor(getActivity(), mSavedColor));
        ((TextView) mainView.findViewById(R.id.contact_detail_keyword_headline)).setTextColor(ContextCompat.getColor(getActivity(), mSavedColor));

        TextView txtDescription;
        if(mIsExternal){
            txtDescription = (TextView) mainView.findViewById(R.id.contact_ext_description);
        }else {
            txtDescription = (TextView) mainView.findViewById(R.id.contact_description);
        }
        // The description line shows mTitle.
        txtDescription.setText(mContact.mTitle);


        // Status is hidden for external contacts. Otherwise the ball color is decided first by
        // mStatus and then by mUserStatusIcon: mStatus 2 gives red whatever the icon is, and
        // otherwise icon 0 gives green, 1 yellow, 2 red and any other value grey. Example: mStatus
        // 1 with icon 1 gives yellow.
        View statusContainer = mainView.findViewById(R.id.contact_status_container);
        if(mIsExternal){
            statusContainer.setVisibility(View.GONE);
        }else {
            TextView status = (TextView) mainView.findViewById(R.id.contact_option_status);
            status.setSelected(true);
            status.setText(mContact.mUserStatusText);

            ImageView img = (ImageView) mainView.findViewById(R.id.contact_options_status_ball);

            if(mContact.mStatus == 2){
                img.setImageResource(R.drawable.status_cicle_red);
            }else if (mContact.mUserStatusIcon == 0) {
                img.setImageResource(R.drawable.status_cicle_green);
            } else if (mContact.mUserStatusIcon == 1) {
                img.setImageResource(R.drawable.status_cicle_yellow);
            } else if (mContact.mUserStatusIcon == 2) {
                img.setImageResource(R.drawable.status_cicle_red);
            } else {
                img.setImageResource(R.drawable.status_cicle_grey);
            }

            // Opens status editing with the current status, uid and expiry, all taken from
            // mContact at click time.
            statusContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ChangeStatusActivity.class);
                    intent.putExtra("init_status", mContact.mUserStatus);
                    intent.putExtra("user_id", mContact.mUID);
                    intent.putExtra("init_end_date", mContact.mStatusExpires);
                    startActivity(intent);
                }
            });
        }

        // The wait-for-contact controls are set up only for a non-external other contact, and only
        // once the signed-in user is verified.
        if ((!mIsExternal  && !mContact.mUID.equalsIgnoreCase(PreferenceDataManager.getUserID(getActivity())))
            && PreferenceDataManager.isUserVerified(getActivity())) {
            updateGCMUI();
        }

        // Cleared first so repeated refreshes do not stack duplicate rows.
        LinearLayout innerContactOptions = (LinearLayout) mainView.findViewById(R.id.inner_contact_options);
        innerContactOptions.removeAllViews();

        // The first mobile row is always added, so mMobile must be non-null here; addContactOption
        // calls equalsIgnoreCase and contains on the value.
        View mobileView = addContactOption(innerContactOptions, layoutInflater, getString(R.string.contact_option_mobil_1), mContact.mMobile);

        if(mIsExternal){
            // For external contacts only this first row gets the list selector background.
            mobileView.setBackgroundResource(R.drawable.list_selector_background);
        }

        // The second mobile, landline and email rows appear only for non-null, non-empty values,
        // in that order below the first mobile.
        if (mContact.mMobile2 != null && !mContact.mMobile2.isEmpty())
            addContactOption(innerContactOptions, layoutInflater, getString(R.string.contact_option_mobil_2), mContact.mMobile2);

        if (mContact.mPhone != null && !mContact.mPhone.isEmpty())
            addContactOption(innerContactOptions, layoutInflater, getString(R.string.contact_option_phone), mContact.mPhone);

        if (mContact.mEmail != null && !mContact.mEmail.isEmpty())
            addContactOption(innerContactOptions, layoutInflater, getString(R.string.contact_option_email), mContact.mEmail);
        
        // Notes are hidden for external contacts. For everyone else the text is shown, but only
        // the signed-in user's own notes open the edit dialog when tapped.
        View notesContainer = mainView.findViewById(R.id.contact_detail_notes_container);

        if(mIsExternal){
            notesContainer.setVisibility(View.GONE);
        }else{

            if(mContact.mUID.equalsIgnoreCase(PreferenceDataManager.getUserID(getActivity()))){
                notesContainer.setClickable(true);
                notesContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createNotesDialog();
                    }
                });
            }
            ((TextView)mainView.findViewById(R.id.contact_detail_text)).setText(mContact.mNotes);
        }


        // Keywords show only for non-external contacts that have non-empty keywords.
        View keywordsContainer = mainView.findViewById(R.id.contact_detail_keywords_container);
        if(!mIsExternal && mContact.mKeywords != null && !mContact.mKeywords.isEmpty()){
            ((TextView)mainView.findViewById(R.id.contact_detail_keyword)).setText(mContact.mKeywords);
        }else{
            keywordsContainer.setVisibility(View.GONE);
        }



        // On the birthday the header gets an overlay, and the balloons image in the theme color is
        // shown.
        if(mContact.isBirthday()){
            mainView.findViewById(R.id.header_layout).setBackgroundResource(R.drawable.birthday_overlay_3x);
            if(mSavedColor == R.color.purple) {
                mainView.findViewById(R.id.bDay_balloons_image).setBackgroundResource(R.drawable.balloons_3x);
            }else if(mSavedColor == R.color.green) {
                mainView.findViewById(R.id.bDay_balloons_image).setBackgroundResource(R.drawable.balloons_3x_green);
            }else if(mSavedColor == R.color.orange) {
                mainView.findViewById(R.id.bDay_balloons_image).setBackgroundResource(R.drawable.balloons_3x_orange);
            }else if(mSavedColor == R.color.blue) {
                mainView.findViewById(R.id.bDay_balloons_image).setBackgroundResource(R.drawable.balloons_3x_blue);
            }else if(mSavedColor == R.color.blackish) {
                mainView.findViewById(R.id.bDay_balloons_image).setBackgroundResource(R.drawable.balloons_3x_black);
            }
            mainView.findViewById(R.id.bDay_balloons_image).setVisibility(View.VISIBLE);
        }

        // The own map follows the location-sharing preference. For others the map shows unless the
        // contact is external or has no last location update string.
        if(mContact.mUID.equalsIgnoreCase(PreferenceDataManager.getUserID(getActivity()))){
            if(PreferenceDataManager.isUsingLocation(getActivity())) {
                loadMap(true);
            }else{
                loadMap(false);
            }
        }else{
            if(mIsExternal || mContact.mLastLocationUpdate == null || mContact.mLastLocationUpdate.isEmpty()){
                loadMap(false);
            }else{
                loadMap(true);
            }
        }

        // The own calendar row needs sharing on and the calendar feature enabled; another
        // contact's row needs the feature enabled and mShareCalendar equal to 1.
        if(mContact.mUID.equalsIgnoreCase(PreferenceDataManager.getUserID(getActivity()))){
            if(PreferenceDataManager.isSharingCalendar(getActivity()) && PreferenceDataManager.isCalendarEnabled(getActivity())) {
                showCalendar(true);
            }else{
                showCalendar(false);
            }
        }else{
            if(PreferenceDataManager.isCalendarEnabled(getActivity()) && mContact.mShareCalendar == 1) {
                showCalendar(true);
            }else{
                showCalendar(false);
            }
        }

        return mainView;
    }

    /**
     * Shows or hides the calendar row. When it is shown, a tap opens CalendarActivity for
     * mContact's uid, read at tap time.
     */
    private void showCalendar(boolean isVisible){

        View calendarLayout = mMainView.findViewById(R.id.contact_detail_calendar);

        if(isVisible) {
            calendarLayout.setVisibility(View.VISIBLE);
            ((TextView)mMainView.findViewById(R.id.contact_detail_calendar_show_header)).setTextColor(ContextCompat.getColor(getActivity(), mSavedColor));

            calendarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(), CalendarActivity.class);
                    intent.putExtra(CalendarActivity.USER_ID_KEY, mContact.mUID);
                    startActivity(intent);

                }
            });
        }else{
            calendarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Child map fragment placed in contact_detail_map_container. onResume or setUserVisibleHint
     * creates it lazily, and it is kept for the fragment's lifetime.
     */
    private SupportMapFragment mMap;
    /**
     * Built with the Handler constructor that takes only a callback, so it uses the looper of the
     * thread that creates the fragment. loadMap posts an empty message, so the map work runs on a
     * later pass of that loop rather than inside updateContent. The message's content is ignored.
     */
    Handler mMapHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

        // If mMap is still null when the message runs, nothing is drawn for this message; a later
        // loadMap sends another one.
        if(mMap != null) {
            mMap.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {

                    if (googleMap != null) {
                        // Clears earlier markers so repeated refreshes do not stack them.
                        googleMap.clear();

                        // A latitude or longitude of exactly 0 counts as no position, and then the
                        // map is left empty. Example: latitude 55.5 with longitude 0 draws no
                        // marker.
                        if (mContact.getLatitude() != 0 && mContact.getLongitude() != 0) {
                            BitmapDescriptor image;

                            // The marker color follows the theme; purple and any unknown color
                            // both use the purple marker.
                            if (mSavedColor == R.color.green) {
                                image = BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_green);
                            } else if (mSavedColor == R.color.orange) {
                                image = BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_orange);
                            } else if (mSavedColor == R.color.blue) {
                                image = BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_blue);
                            } else if (mSavedColor == R.color.blackish) {
                                image = BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_black);
                            } else {
                                image = BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_purple);
                            }

                            // Centers on the contact at zoom level 16 before adding the named
                            // marker.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mContact.getLatitude(), mContact.getLongitude()), 16f));
                            googleMap.addMarker(new MarkerOptions().position(new LatLng(mContact.getLatitude(), mContact.getLongitude())).title(mContact.getName()).icon(image));
                            // A tap anywhere on the map opens the full-screen map with the name
                            // and coordinates read at tap time.
                            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                                @Override
                                public void onMapClick(LatLng latLng) {
                                    Intent intent = new Intent(getActivity(), MapFullScreen.class);
                                    intent.putExtra(MapFullScreen.USER_NAME_KEY, mContact.getName());
                                    intent.putExtra(MapFullScreen.LATITUDE_KEY, mContact.getLatitude());
                                    intent.putExtra(MapFullScreen.LONGITUDE_KEY, mContact.getLongitude());
                                    getActivity().startActivity(intent);
                                }
                            });
                        }
                    }
                }
            });
        }
        return false;
        }
    });

    /**
     * Shows or hides the map together with its caption. Showing posts to mMapHandler so the marker
     * is drawn asynchronously. It also sets the caption to the last-update label, a space, and
     * mLastLocationUpdate as stored.
     */
    private void loadMap(boolean isLoading){
        if(isLoading){
            mMapContainer.setVisibility(View.VISIBLE);
            mMapText.setVisibility(View.VISIBLE);
            mMapHandler.sendEmptyMessage(0);

            mMapText.setText(getString(R.string.contact_detail_last_update) + " " + mContact.mLastLocationUpdate);
        }else{
            mMapContainer.setVisibility(View.GONE);
            mMapText.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the wait-for-contact controls from mContact. With mIsPendingForNotification equal to
     * 1, the switch is checked and the two checkmarks follow the stored notification flags.
     * Otherwise the whole group is hidden when mStatus is 1 and mUserStatus is 0; in any other
     * case only the switch row is made visible and the listeners are attached.
     */
    private void updateGCMUI(){
        ((TextView) mMainView.findViewById(R.id.contact_option_wait_status_text)).setTextColor(ContextCompat.getColor(getActivity(), mSavedColor));
        ((TextView) mMainView.findViewById(R.id.contact_option_wait_mobile_text)).setTextColor(ContextCompat.getColor(getActivity(), mSavedColor));
        ((TextView) mMainView.findViewById(R.id.contact_option_get_message_text)).setTextColor(ContextCompat.getColor(getActivity(), mSavedColor));

        if (mContact.mIsPendingForNotification == 1) {
            // The listener is removed before setChecked so that applying the stored state does not
            // fire registerGCMWait; createGCMUIListeners reattaches it afterwards.
            mWaitSwitch.setOnCheckedChangeListener(null);
            mWaitSwitch.setChecked(true);

            // Checkmarks come straight from the stored flags, with 1 meaning selected.
            if(mContact.mIsNotificationStatus == 1){
                mMobileWaitCheckmark.setVisibility(View.VISIBLE);
            }else{
                mMobileWaitCheckmark.setVisibility(View.GONE);
            }

            if(mContact.mIsNotificationUserStatus == 1){
                mStatusWaitCheckmark.setVisibility(View.VISIBLE);
            }else{
                mStatusWaitCheckmark.setVisibility(View.GONE);
            }

            createGCMUIListeners();

            // While a request is pending, both option rows are shown under the switch.
            mWaitSwitchContainer.setVisibility(View.VISIBLE);
            mMobileWait.setVisibility(View.VISIBLE);
            mStatusWait.setVisibility(View.VISIBLE);

        } else {

            // In this case no switch is offered at all.
            if (mContact.mStatus == 1 && mContact.mUserStatus == 0) {
                mWaitSwitchContainer.setVisibility(View.GONE);
                mMobileWait.setVisibility(View.GONE);
                mStatusWait.setVisibility(View.GONE);
            } else {
                // The option rows' visibility is not changed here; the switch listener shows them
                // once the switch is checked.
                createGCMUIListeners();
                mWaitSwitchContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Attaches the listeners for the switch and the two option rows; every change ends in
     * registerGCMWait, which sends the new selection.
     */
    private void createGCMUIListeners(){
        mWaitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Switching on shows both rows and preselects checkmarks. Mobile is left off only
                // when mStatus is 1 and mobile notification was not already on; status is left off
                // only when mUserStatus is 0 and status notification was not already on. Example:
                // mStatus 1, mIsNotificationStatus 0 and mUserStatus 3 give mobile off and status
                // on, so the request sends false and true.
                if (isChecked) {
                    mMobileWait.setVisibility(View.VISIBLE);
                    mStatusWait.setVisibility(View.VISIBLE);

                    if (mContact.mStatus == 1 && mContact.mIsNotificationStatus != 1) {
                        mMobileWaitCheckmark.setVisibility(View.GONE);
                    } else {
                        mMobileWaitCheckmark.setVisibility(View.VISIBLE);
                    }

                    if (mContact.mUserStatus == 0 && mContact.mIsNotificationUserStatus != 1) {
                        mStatusWaitCheckmark.setVisibility(View.GONE);
                    } else {
                        mStatusWaitCheckmark.setVisibility(View.VISIBLE);
                    }

                    registerGCMWait();
                } else {
                    // Switching off hides everything, so the request that follows sends false for
                    // both.
                    mMobileWait.setVisibility(View.GONE);
                    mStatusWait.setVisibility(View.GONE);

                    mStatusWaitCheckmark.setVisibility(View.GONE);
                    mMobileWaitCheckmark.setVisibility(View.GONE);

                    registerGCMWait();
                }
            }

        });


        // At least one of the two checkmarks always stays selected
        mStatusWait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking status hides its checkmark only when mobile is also selected, and shows
                // it again when only mobile is selected. If status is the only one selected,
                // nothing changes, but the request is still sent.
                if (mMobileWaitCheckmark.getVisibility() == View.VISIBLE && mStatusWaitCheckmark.getVisibility() == View.VISIBLE) {
                    mStatusWaitCheckmark.setVisibility(View.GONE);
                } else if (mMobileWaitCheckmark.getVisibility() == View.VISIBLE && mStatusWaitCheckmark.getVisibility() == View.GONE) {
                    mStatusWaitCheckmark.setVisibility(View.VISIBLE);
                }

                registerGCMWait();
            }
        });
        mMobileWait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMobileWaitCheckmark.getVisibility() == View.VISIBLE && mStatusWaitCheckmark.getVisibility() == View.VISIBLE) {
                    // Mirrors the status row: mobile can be cleared only while status stays
                    // selected.
                    mMobileWaitCheckmark.setVisibility(View.GONE);
                } else if (mMobileWaitCheckmark.getVisibility() == View.GONE && mStatusWaitCheckmark.getVisibility() == View.VISIBLE) {
                    mMobileWaitCheckmark.setVisibility(View.VISIBLE);
                }

                registerGCMWait();
            }
        });
    }


    /**
     * Sends REGISTER_WAIT with the two selections plus the contact's first mobile number and uid.
     * Example: a visible mobile checkmark and a gone status checkmark give DATA_KEY true and
     * DATA_KEY_2 false.
     */
    private void registerGCMWait(){
        // Only VISIBLE counts as selected; GONE and INVISIBLE both count as not selected.
        boolean eventMobileOK = mMobileWaitCheckmark.getVisibility() == View.VISIBLE;
        boolean eventStatusOK = mStatusWaitCheckmark.getVisibility() == View.VISIBLE;

        Intent intent = new Intent(getActivity().getApplicationContext(), ServerCommunicationService.class);
        intent.putExtra(ServerCommunicationService.SAVE_TYPE_KEY, ServerCommunicationService.REGISTER_WAIT);
        intent.putExtra(ServerCommunicationService.DATA_KEY, eventMobileOK);
        intent.putExtra(ServerCommunicationService.DATA_KEY_2, eventStatusOK);
        intent.putExtra(ServerCommunicationService.DATA_KEY_3, mContact.mMobile);
        intent.putExtra(ServerCommunicationService.USER_ID_KEY, mContact.mUID);

        getActivity().startService(intent);
    }

    /**
     * Edits the signed-in user's notes and is reached only from the notes row of the own screen.
     * OK sends SAVE_NOTES with the edited text and no uid, and cancel does nothing. The notes text
     * on screen is not changed here, only on the next updateContent.
     */
    private void createNotesDialog(){

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(R.string.dialog_notes_title)
                .positiveText(R.string.dialog_notes_ok)
                .negativeText(R.string.dialog_notes_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        Intent intent = new Intent(getActivity().getApplicationContext(), ServerCommunicationService.class);
                        intent.putExtra(ServerCommunicationService.SAVE_TYPE_KEY, ServerCommunicationService.SAVE_NOTES);
                        // Reads the text from mNotesEdit when OK is pressed, not when the dialog
                        // was built.
                        intent.putExtra(ServerCommunicationService.DATA_KEY, mNotesEdit.getText().toString());
                        getActivity().startService(intent);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    }
                })
                .customView(R.layout.dialog_notes, true);
        // Built rather than shown directly, so the custom view exists and can be filled in before
        // it is displayed.
        MaterialDialog dialog = builder.build();

        // Kept in a field so the OK callback can read it; it always refers to the editor of the
        // most recently built dialog.
        mNotesEdit = (EditText) dialog.getCustomView().findViewById(R.id.dialog_notes_edit);
        mNotesEdit.setText(mContact.mNotes);
        dialog.show();
    }

    /**
     * Assigned by createNotesDialog each time it builds a dialog.
     */
    EditText mNotesEdit;

    /**
     * Inflates one contact row, fills in its label and value, and appends it to parent. The row
     * gets a star when its value equals the favourite number, ignoring case. A value containing
     * "@" becomes an email row and any other value a call row, with an extra forwarding icon when
     * a call-in number is stored and the contact is not external. Returns the added row.
     */
    private View addContactOption(LinearLayout parent, LayoutInflater inflater, String description, final String value) {
        View view = inflater.inflate(R.layout.list_option_contact, parent, false);

        TextView txtDescription = (TextView) view.findViewById(R.id.contact_option_generic_headline);
        TextView txtValue = (TextView) view.findViewById(R.id.contact_option_content);
        ImageView image = (ImageView) view.findViewById(R.id.contact_options_image_generic);
        ImageView imageStar = (ImageView) view.findViewById(R.id.contact_options_star);

        txtDescription.setText(description);
        txtDescription.setTextColor(ContextCompat.getColor(getActivity(), mSavedColor));
        txtValue.setText(value);

        // The favourite number is read again for every row added.
        if(value.equalsIgnoreCase(PreferenceDataManager.getFavouriteNumber(getActivity(), mContact))){
            imageStar.setImageDrawable(ColorFlags.getTintedDrawable(getActivity(), R.drawable.ic_menu_action_star, mSavedColor));
            imageStar.setVisibility(View.VISIBLE);
        }

        // Any value containing "@" is treated as an email; the click opens mailto with
        // mContact.mEmail, not with value.
        if(value.contains("@")){
            image.setVisibility(View.GONE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:" + mContact.mEmail));
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            });
        }else if(PreferenceDataManager.getCallIn(getActivity()) != null && !mIsExternal){
            image.setImageDrawable(ColorFlags.getTintedDrawable(getActivity(), R.drawable.blindomstilikon, mSavedColor));
            image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The icon starts CallForwardService before placing the call through
                    // CallUtility.startUnprotectedCallIntent, while tapping the row uses the
                    // ordinary startCallIntent.
                    Intent intent = new Intent(getActivity(), CallForwardService.class);
                    getActivity().startService(intent);
                    CallUtility.startUnprotectedCallIntent(getActivity(), value);
                }
            });

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CallUtility.startCallIntent(getActivity(), value);
                }
            });
        }else{
            // Without forwarding, the icon is hidden and the row places only an ordinary call.
            image.setVisibility(View.GONE);

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CallUtility.startCallIntent(getActivity(), value);
                }
            });
        }
        // The row is added before being returned, so callers can still restyle it, as is done for
        // the external mobile row.
        parent.addView(view);
        return view;
    }

    /**
     * Registered for the local "status_update" action while the fragment is resumed and visible;
     * each broadcast reloads the contact and redraws the screen.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes only while resumed, since updateContent needs both the views and the
            // activity.
            if(mFragmentResumed) {
                updateContent(mMainView, getActivity().getLayoutInflater());
            }
        }
    };
}
