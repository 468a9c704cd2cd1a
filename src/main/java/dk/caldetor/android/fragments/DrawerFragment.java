/*
 * Builds the app's navigation drawer and runs the actions its rows trigger. onCreateView inflates
 * the layout, tints it with the stored theme colour and fills the profile header, and it routes
 * every plain row click through one listener into onButtonPressed. onButtonPressed then opens a
 * screen, shows a dialog or places a call. Work that belongs to the host activity, such as sort
 * changes and profile taps, goes through the OnDrawerActionListener captured in onAttach and
 * cleared in onDetach. Preferences in PreferenceDataManager are the shared state: the drawer reads
 * them to draw itself, and the logout and voice-mail dialogs write them.
 */
package dk.caldetor.android.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import dk.caldetor.android.LoginActivity;
import dk.caldetor.android.R;
import dk.caldetor.android.activities.AboutActivity;
import dk.caldetor.android.activities.ChangeColorActivity;
import dk.caldetor.android.activities.InnerMainActivity;
import dk.caldetor.android.activities.NewsActivity;
import dk.caldetor.android.activities.PickUserActivity;
import dk.caldetor.android.activities.TabOrderActivity;
import dk.caldetor.android.data.Contact;
import dk.caldetor.android.ui.OnDrawerActionListener;
import dk.caldetor.android.utility.AlarmReceiver;
import dk.caldetor.android.utility.ImageManager;
import dk.caldetor.android.utility.PreferenceDataManager;
import dk.caldetor.android.utility.ServerCommunicationService;
import dk.caldetor.android.utility.Utility;

/**
 * Drawer content fragment. Its host activity must implement OnDrawerActionListener, and onAttach
 * enforces that.
 */
public class DrawerFragment extends Fragment {

    /**
     * Holds the input field of the voice-mail dialog currently being built or shown, so that the
     * positive-button callback can read what the user typed. It is set in startVoiceMailDialog and
     * cleared on cancel.
     */
    EditText mVoiceMailEdit = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container, because the framework adds
        // the returned view itself.
        View rootLayout = inflater.inflate(R.layout.fragment_drawer, container, false);

        // The value is a colour resource id, not an ARGB value. Each use below goes through
        // ContextCompat.getColor or is compared against R.color ids.
        int color = PreferenceDataManager.getColor(getActivity());

        SwitchCompat sort_switch = (SwitchCompat) rootLayout.findViewById(R.id.menu_sort_switch);
        // The switch starts at the saved sort option, so that the drawer matches what the list is
        // already showing.
        sort_switch.setChecked(PreferenceDataManager.getSortOption(getActivity()));
        sort_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The new value is saved before the listener is told about it, so any code that
                // reads the preference while handling the callback sees the new state.
                PreferenceDataManager.saveSortOption(getActivity(), b);
                mListener.onDrawerSortChanged(b);
            }
        });

        // This single listener is shared by all plain rows. It forwards the clicked view's id, and
        // onButtonPressed chooses the action by that id.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonPressed(view.getId());
            }
        };

        ((TextView) rootLayout.findViewById(R.id.menu_settings_header)).setTextColor(ContextCompat.getColor(getActivity(), color));
        ((TextView) rootLayout.findViewById(R.id.menu_version_header)).setTextColor(ContextCompat.getColor(getActivity(), color));

        TextView syncContacts = (TextView) rootLayout.findViewById(R.id.menu_sync_contacts);
        FrameLayout voiceMail = (FrameLayout) rootLayout.findViewById(R.id.menu_voice_mail);
        TextView changeColor = (TextView) rootLayout.findViewById(R.id.menu_change_color);
        rootLayout.findViewById(R.id.menu_tab_order).setOnClickListener(l);
        TextView news = (TextView) rootLayout.findViewById(R.id.menu_news);
        TextView aboutCaldetor = (TextView) rootLayout.findViewById(R.id.menu_about);
        Button logoutButton = (Button) rootLayout.findViewById(R.id.menu_logout_btn);
        ImageView voiceMailEditButton = (ImageView) rootLayout.findViewById(R.id.menu_voice_mail_edit);

        syncContacts.setOnClickListener(l);
        voiceMail.setOnClickListener(l);
        changeColor.setOnClickListener(l);
        news.setOnClickListener(l);
        aboutCaldetor.setOnClickListener(l);
        logoutButton.setOnClickListener(l);
        voiceMailEditButton.setOnClickListener(l);

        // The logout button's ripple background is picked to match the theme colour. A colour id
        // outside these five cases leaves the background defined in the layout.
        if (color == R.color.purple) {
            logoutButton.setBackgroundResource(R.drawable.selector_ripple_button_square);
        } else if (color == R.color.green) {
            logoutButton.setBackgroundResource(R.drawable.selector_ripple_button_square_green);
        } else if (color == R.color.orange) {
            logoutButton.setBackgroundResource(R.drawable.selector_ripple_button_square_orange);
        } else if (color == R.color.blue) {
            logoutButton.setBackgroundResource(R.drawable.selector_ripple_button_square_blue);
        } else if (color == R.color.blackish) {
            logoutButton.setBackgroundResource(R.drawable.selector_ripple_button_square_black);
        }

        try {
            // The app's own package is looked up to show its versionName in the header. For
            // example, a versionName of 2.3 becomes the menu_version text, a space, then 2.3.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            ((TextView) rootLayout.findViewById(R.id.menu_version_header)).setText(getString(R.string.menu_version) + " " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is only logged, so the version header keeps the text from the layout.
            e.printStackTrace();
        }

        // If the user is logged in, initialize profile views
        View profileContainer = rootLayout.findViewById(R.id.menu_profile_container);
        // The header is tinted even when it is about to be hidden, so its colour is right whenever
        // it is shown.
        profileContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), color));

        // Only a verified user gets a profile header; otherwise the whole container is removed
        // from the layout with GONE.
        if (PreferenceDataManager.isUserVerified(getActivity())) {
            String id = PreferenceDataManager.getUserID(getActivity());
            // The stored profile is looked up by the saved user id. The code below dereferences
            // its fields directly, so a Contact is expected here.
            final Contact contact = PreferenceDataManager.getUserInformation(getActivity(), id);
            final ImageView profileImageView = (ImageView) profileContainer.findViewById(R.id.menu_profile);
            if (!contact.mPhotoUrl.isEmpty()) {
                // A remote photo is scaled to 50 dp square, converted to pixels for the current
                // screen density, and then cropped to a circle before it is set on the image view.
                Picasso.with(getActivity()).load(contact.mPhotoUrl)
                        .resize(Utility.pxFromDp(getActivity(), 50), Utility.pxFromDp(getActivity(), 50))
                        .transform(new Transformation() {
                            @Override
                            public Bitmap transform(Bitmap source) {
                                Bitmap b = ImageManager.makeImageCircular(source);
                                // Once the circular copy exists, the original bitmap is recycled,
                                // because Picasso expects a transformation that returns a new
                                // bitmap to release its input.
                                source.recycle();
                                return b;
                            }

                            @Override
                            public String key() {
                                // Picasso uses this key to tell the transformed result apart in
                                // its cache, so every circular-cropped image shares the same
                                // transformation identity.
                                return "circle";
                            }
                        })
                        .into(profileImageView);
            } else {
                // With no photo URL, the placeholder is chosen from mGender: a value of 2 shows
                // userimagef, and any other value shows userimagem.
                if (contact.mGender == 2) {
                    profileImageView.setImageResource(R.drawable.userimagef);
                } else {
                    profileImageView.setImageResource(R.drawable.userimagem);
                }
            }

            ((TextView) profileContainer.findViewById(R.id.menu_username)).setText(contact.getName());
            ((TextView) profileContainer.findViewById(R.id.menu_phone)).setText(contact.mMobile);

            profileContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the profile is not handled by this fragment; its id is passed to the
                    // host activity.
                    mListener.onDrawerAction(R.id.menu_profile_container);
                }
            });
        } else {
            profileContainer.setVisibility(View.GONE);
        }

        PreferenceDataManager.getProviderId(getActivity());

        return rootLayout;
    }

    /**
     * Dispatches a row id to its action. Four ids open an activity, four run dialog or call
     * helpers, and any other id is passed to the host listener, but only while the fragment is
     * attached.
     */
    public void onButtonPressed(int buttonId) {
        switch (buttonId) {
            case R.id.menu_about:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;

            case R.id.menu_change_color:
                startActivity(new Intent(getActivity(), ChangeColorActivity.class));
                break;

            case R.id.menu_tab_order:
                startActivity(new Intent(getActivity(), TabOrderActivity.class));
                break;

            case R.id.menu_news:
                startActivity(new Intent(getActivity(), NewsActivity.class));
                break;

            case R.id.menu_sync_contacts:
                startSyncContactsDialog();
                break;
            case R.id.menu_voice_mail:
                handleVoiceMail();
                break;

            case R.id.menu_voice_mail_edit:
                startVoiceMailDialog();
                break;

            case R.id.menu_logout_btn:
                showLogoutDialog();
                break;
            default:
                if (mListener != null) {
                    mListener.onDrawerAction(buttonId);
                }
        }
    }

    private void registerGroup() {
        callIntent("tel:*101" + Uri.encode("#"));
    }

    private void unregisterGroup() {
        callIntent("tel:" + Uri.encode("#") + "101" + Uri.encode("#"));
    }

    private void statusUpdate() {
        callIntent("tel:*" + Uri.encode("#") + "101" + Uri.encode("#"));
    }

    private void activateMain() {
        callIntent("tel:*103" + Uri.encode("#"));
    }

    private void deactivateMain() {
        callIntent("tel:" + Uri.encode("#") + "103" + Uri.encode("#"));
    }

    @SuppressLint("MissingPermission")
    private void callIntent(String callId) {
        // ACTION_CALL dials immediately without opening the dialer first, which is why this method
        // carries a MissingPermission suppression.
        Intent i = new Intent(Intent.ACTION_CALL); // Action for what intent called for
        i.setData(Uri.parse(callId)); // Data with intent respected action
        getActivity().startActivity(i);
    }

    public void showLogoutDialog() {
        new MaterialDialog.Builder(getActivity())
                .content(R.string.logout_dialog_message)
                .negativeText(R.string.logout_dialog_cancel)
                .positiveText(R.string.logout_dialog_approve)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Logout clears the session preferences and resets the theme colour to
                        // purple before login is shown again. The services below run later, so
                        // they get the ended session's user and token with their intents.
                        String userID = PreferenceDataManager.getUserID(getActivity());
                        // The user id and token are read before the saves below clear them;
                        // otherwise the service intents would carry empty values.
                        String userToken = PreferenceDataManager.getUserToken(getActivity());
                        PreferenceDataManager.saveIsVerified(getActivity(), false);
                        PreferenceDataManager.saveIsLoggedIn(getActivity(), false);
                        PreferenceDataManager.saveUserToken(getActivity(), "");
                        PreferenceDataManager.saveUserID(getActivity(), "");
                        PreferenceDataManager.saveLoginHash(getActivity(), "");
                        PreferenceDataManager.saveCompanyName(getActivity(), "");
                        PreferenceDataManager.saveColor(getActivity(), R.color.purple);
                        PreferenceDataManager.saveIsUsingLocation(getActivity(), false);

                        // The application context is used for the alarm and the services, so that
                        // they are not tied to the activity that the login screen is about to
                        // replace.
                        AlarmReceiver.disableAlarm(getActivity().getApplicationContext());
                        Intent unregisterGcmIntent = new Intent(getActivity().getApplicationContext(), ServerCommunicationService.class);
                        // Two separate service starts, UNREGISTER_GCM and then REMOVE_LOCATION, each handled by
                        // ServerCommunicationService.
                        unregisterGcmIntent.putExtra(ServerCommunicationService.SAVE_TYPE_KEY, ServerCommunicationService.UNREGISTER_GCM);
                        unregisterGcmIntent.putExtra(ServerCommunicationService.USER_ID_KEY, userID);
                        unregisterGcmIntent.putExtra(ServerCommunicationService.DATA_KEY, userToken);
                        // ServerCommunicationService reads the request type from SAVE_TYPE_KEY,
                        // with the user id and token as the other two extras.
                        getActivity().startService(unregisterGcmIntent);

                        Intent removeLocationIntent = new Intent(getActivity().getApplicationContext(), ServerCommunicationService.class);
                        removeLocationIntent.putExtra(ServerCommunicationService.SAVE_TYPE_KEY, ServerCommunicationService.REMOVE_LOCATION);
                        removeLocationIntent.putExtra(ServerCommunicationService.USER_ID_KEY, userID);
                        removeLocationIntent.putExtra(ServerCommunicationService.DATA_KEY, userToken);
                        getActivity().startService(removeLocationIntent);

                        Intent i = new Intent(getActivity(), LoginActivity.class);
                        // NEW_TASK together with CLEAR_TASK clears the existing task, so pressing
                        // back from the login screen cannot return to screens from the ended
                        // session.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Do nothing
                    }
                })
                .show();
    }

    @SuppressLint("MissingPermission")
    private void handleVoiceMail() {
        // Handles the voice-mail row. With no saved number, it opens the editor dialog; without
        // CALL_PHONE permission, it shows a toast; otherwise it calls the saved number directly.
        String voiceMail = PreferenceDataManager.getVoiceMail(getActivity());
        if (voiceMail.isEmpty()) {
            startVoiceMailDialog();
        } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getActivity(), R.string.sorry_missing_permissions, Toast.LENGTH_LONG).show();
        } else {
            // The saved text is put after tel: exactly as typed. For example, a saved value of 555
            // 0100 becomes tel:555 0100.
            String phone = "tel:" + voiceMail;
            Intent i = new Intent(Intent.ACTION_CALL); // Action for what intent called for
            i.setData(Uri.parse(phone)); // Data with intent respected action
            getActivity().startActivity(i);
        }
    }

    // Interaction with main activity
    private OnDrawerActionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast checks at attach time that the host implements the callback interface. A
            // host that does not implement it fails here with a message naming the context, not
            // later on the first drawer click.
            mListener = (OnDrawerActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnDrawerActionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The reference is dropped so the fragment does not keep the old activity after detach.
        // onButtonPressed checks for null before using it.
        mListener = null;
    }

    /**
     * Request code for the contacts permission request, matched again in
     * onRequestPermissionsResult.
     */
    private static final int CONTACT_PERMISSION_REQUEST = 5;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTACT_PERMISSION_REQUEST:
                // The results follow the order of the request array: WRITE_CONTACTS, then
                // READ_CONTACTS. Both must be granted. A shorter array, such as an empty one from
                // a cancelled request, counts as denied.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    startSyncContactsDialog();
                } else {
                    // Permission Denied
                    Toast.makeText(getActivity(), R.string.sorry_unsupported, Toast.LENGTH_LONG).show();
                }
        }
    }

    /**
     * Opens the contact-sync dialog, or asks for the contacts permissions first. After a grant,
     * onRequestPermissionsResult calls this method again, and the permission check then passes.
     */
    private void startSyncContactsDialog() {
        int permissionWriteContacts = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CONTACTS);
        int permissionReadContacts = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
        // A request is made when either permission is missing; once both are granted, the sync
        // dialog opens directly.
        if (permissionWriteContacts != PackageManager.PERMISSION_GRANTED || permissionReadContacts != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_CONTACTS},
                    CONTACT_PERMISSION_REQUEST);
        } else {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.dialog_sync_title)
                    .content(R.string.dialog_sync_description)
                    .negativeText(R.string.dialog_sync_cancel)
                    .items(R.array.dialog_sync_list)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            // The index follows the order of R.array.dialog_sync_list. Position 0
                            // syncs every stored contact, and position 1 lets the user pick
                            // contacts.
                            switch (which) {
                                case 0: // All extensions
                                    syncAllContacts();
                                    break;
                                case 1: // Single contact
                                    Intent i = new Intent(getActivity(), PickUserActivity.class);
                                    // The picker is started from the activity, not the fragment,
                                    // so the result with PICK_USERS_SYNC goes to the activity's
                                    // onActivityResult.
                                    getActivity().startActivityForResult(i, InnerMainActivity.PICK_USERS_SYNC);
                                    break;
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * The dialog is built without being shown, so its custom view already exists and the field can
     * be looked up and filled before display.
     */
    private void startVoiceMailDialog() {
        MaterialDialog voiceMailDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.dialog_voice_mail_title)
                .positiveText(R.string.dialog_voice_mail_ok)
                .negativeText(R.string.dialog_voice_mail_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The text is saved as typed, with no check. Saving an empty value means
                        // the next voice-mail tap opens this dialog again instead of calling.
                        PreferenceDataManager.saveVoiceMail(getActivity(), mVoiceMailEdit.getText().toString());
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mVoiceMailEdit = null;
                    }
                })
                .customView(R.layout.dialog_voice_mail, true)
                .build();
        mVoiceMailEdit = (EditText) voiceMailDialog.getCustomView().findViewById(R.id.dialog_voice_mail_edit);
        // The field starts with the stored number, so editing changes the current value instead of
        // starting from blank.
        mVoiceMailEdit.setText(PreferenceDataManager.getVoiceMail(getActivity()));
        voiceMailDialog.show();
    }


    private void syncAllContacts() {
        // The contacts are stored as one JSON array string and turned back into Contact objects
        // with Gson.
        String contactsJson = PreferenceDataManager.getContacts(getActivity());
        Gson gson = new Gson();
        Contact[] contacts = gson.fromJson(contactsJson, Contact[].class);

        for (Contact contact : contacts) {
            // Each contact is synced one by one on the calling thread, in the stored order.
            contact.syncContact(getActivity());
        }
    }
}
