/*
 * Hosts the main screen: a tabbed contacts fragment, a navigation drawer and a floating call
 * button, and it receives the callbacks those fragments raise. Drawer and list callbacks switch
 * tabs, open ContactDetailActivity or start SMS and email intents. A favourites pick goes out to
 * PickUserActivity through startActivityForResult and comes back in onActivityResult, which also
 * handles results for the sync request code. mFavouritesFragment and mFavGroupPosition carry the
 * pick target across that round trip. onResume shows a pending popup and waiting-list dialogs, and
 * removes the intent extras so each waiting dialog appears only once.
 */
package dk.caldetor.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import dk.caldetor.android.R;
import dk.caldetor.android.data.ColorFlags;
import dk.caldetor.android.data.Contact;
import dk.caldetor.android.data.ContactGroup;
import dk.caldetor.android.fragments.CustomSlidingTabsColorsFragment;
import dk.caldetor.android.fragments.DrawerFragment;
import dk.caldetor.android.fragments.FavouritesFragment;
import dk.caldetor.android.fragments.PopupFragmentDialog;
import dk.caldetor.android.ui.OnContactsListActionListener;
import dk.caldetor.android.ui.OnDrawerActionListener;
import dk.caldetor.android.ui.OnFavouritesPickListener;
import dk.caldetor.android.ui.OnFragmentVisibleChangedListener;
import dk.caldetor.android.utility.PreferenceDataManager;
import dk.caldetor.android.utility.callmanagement.CallUtility;

import java.util.ArrayList;

/**
 * Main activity
 */

public class InnerMainActivity
        extends GCMActivity
        implements
        OnDrawerActionListener,
        OnContactsListActionListener,
        OnFavouritesPickListener,
        OnFragmentVisibleChangedListener
{
    //Keys
    public static final String PICKED_USERS_KEY = "picked_users_string_array";

    //Codes
    public static final int PICK_USERS_FAVORITES = 5;
    /**
     * onActivityResult switches on these codes; a result under this one syncs every picked contact
     * that matches a stored contact.
     */
    public static final int PICK_USERS_SYNC = 7;

    //State keys
    private static final String TABS_TAG = "tabs_fragment";
    /**
     * onResume looks the popup up by this tag so that a popup already showing is not stacked a
     * second time.
     */
    private static final String FORWARD_FRAGMENT_TAG = "popup_tag";

    //UI
    private DrawerLayout mDrawerLayout;
    /**
     * Ties the drawer to the toolbar's home button; it needs the menu, configuration and
     * post-create calls forwarded below to stay in step.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    //Data
    private CustomSlidingTabsColorsFragment mTabsFragment; //Needed for navigation drawer
    /**
     * Set in onFavouritesPick and read when the PickUserActivity result arrives; while it is null
     * a favourites result is dropped.
     */
    private FavouritesFragment mFavouritesFragment;
    /**
     * Index of the group the picked users are added to, paired with mFavouritesFragment.
     */
    private int mFavGroupPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null means the framework restores no fragments, so the transaction below always
        // installs a new tabs fragment and drawer fragment. mTabsFragment therefore always refers
        // to the instance actually added.
        super.onCreate(null); //Saved state is not passed on

        // The theme is applied before setContentView so that the inflated views pick it up.
        ColorFlags.setTheme(this);
        setContentView(R.layout.activity_inner_main);
        registerForGcm();

        /*
        Setup toolbar
         */

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only because setSupportActionBar ran just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        /*
         * Setup navigation drawer
         */
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The open and close hooks are overridden with empty bodies; registering the toggle as a
        // drawer listener below still lets it follow the drawer as it slides.
        mDrawerToggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, R.string.accessibility_open_drawer, R.string.accessibility_close_drawer
        ) {

            /**
             * Overriding, nothing needs to happen when the drawer is closed
             *
             * @param drawerView The view that was closed
             */
            @Override
            public void onDrawerClosed(View drawerView) {
                //Do nothing
            }

            /**
             * Overriding, nothing needs to happen when the drawer is opened
             *
             * @param drawerView The view that was opened
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                //Do nothing
            }
        };
        //Show drawer indicator
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        /*
        Load Fragments
         */

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        mTabsFragment = new CustomSlidingTabsColorsFragment();
        // The tag lets onDrawerSortChanged find this fragment through the fragment manager.
        transaction.replace(R.id.fragment_container, mTabsFragment, TABS_TAG);

        //Drawer
        transaction.replace(R.id.drawer_container, new DrawerFragment());
        // commit is asynchronous, so mTabsFragment is set at once but is attached to the activity
        // only later.
        transaction.commit();


        /*
        Call button
         */
        FloatingActionButton callButton = (FloatingActionButton) findViewById(R.id.call_view);
        callButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Overriding, on call button clicked, start activity
             *
             * @param v The view that was clicked
             */
            @Override
            public void onClick(View v) {
                // The application context serves as the package context for this explicit intent
                // to CallActivity.
                Intent intent = new Intent(getApplication(), CallActivity.class);
                startActivity(intent);
            }
        });
        // A ColorStateList with a single empty state set matches every state, so the button gets
        // one tint; getColor returns a color resource id, which ContextCompat resolves to the
        // actual color.
        callButton.setBackgroundTintList(new ColorStateList(new int[][]{new int[0]},new int[]{ContextCompat.getColor(this,PreferenceDataManager.getColor(this))}));
    }


    /**
     * Overriding, letting the drawer toggle handle the menu button first
     *
     * @param item The menu button that was selected
     * @return If the selection was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home button to open or close the drawer; any other item
        // falls through to super.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Overriding, showing a pending popup and waiting list notifications
     */
    @Override
    protected void onResume() {
        super.onResume();

        //Check for forwarding
        boolean forward = PreferenceDataManager.isPopupPending(this);
        DialogFragment forwardFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(FORWARD_FRAGMENT_TAG);
        // A popup is shown only when the preference marks one as pending and no popup with this
        // tag is already showing.
        if (forward && forwardFragment == null) {
            PopupFragmentDialog newFragment = new PopupFragmentDialog();
            newFragment.show(getSupportFragmentManager(), FORWARD_FRAGMENT_TAG);
        }

        /*
        Check for waiting list notification
         */
        final String waitingNumber = getIntent().getStringExtra(WAITING_NUMBER);
        final String waitingNotification = getIntent().getStringExtra(WAITING_NOTIFICATION);
        // Three cases: only a notification text gives an information dialog with one button; a
        // number gives a dialog with a call button; neither shows nothing.
        if (waitingNumber == null && waitingNotification != null) {
            new MaterialDialog.Builder(this)
                    .title(R.string.dialog_wait_done_title)
                    .content(waitingNotification)
                    .neutralText(R.string.dialog_birthday_done)
                    .show();
            // getIntent returns the same intent on every resume, so the extras are removed to keep
            // the dialog from reappearing.
            getIntent().removeExtra(WAITING_NUMBER);
            getIntent().removeExtra(WAITING_NOTIFICATION);
        } else if (waitingNumber != null){
            // Inside the callback, this would refer to the callback object, so the activity is
            // captured here.
            final Context context = this;
            new MaterialDialog.Builder(this)
                    .title(R.string.dialog_wait_done_title)
                    .content(waitingNotification)
                    .negativeText(R.string.dialog_wait_done_cancel)
                    .positiveText(R.string.dialog_wait_done_call)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            CallUtility.startCallIntent(context,waitingNumber);
                        }
                    })
                    .show();
            // Removed for the same reason as in the first branch.
            getIntent().removeExtra(WAITING_NUMBER);
            getIntent().removeExtra(WAITING_NOTIFICATION);
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the indicator with the drawer's state once the layout is restored.
        mDrawerToggle.syncState();
    }

    /**
     * Overriding, passing the config
     *
     * @param newConfig The new configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle refresh its indicator after a configuration change.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Overriding, closing the drawer if it is open, rather than the app
     */
    @Override
    public void onBackPressed() {
        // Back closes an open start-side drawer first; only with the drawer closed does it leave
        // the activity.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called when a drawer action has been made
     *
     * @param actionId The id of the action
     */
    @Override
    public void onDrawerAction(int actionId) {

        // The drawer closes for every action, even when the tabs fragment is missing and nothing
        // else happens.
        mDrawerLayout.closeDrawers();

        if (mTabsFragment == null) {
            return;
        }

        switch (actionId) {
            case R.id.menu_news:
                mTabsFragment.switchTab(15);
                break;

            case R.id.menu_about:
                mTabsFragment.switchTab(12);
                break;

            case R.id.menu_profile_container:
                Intent intent = new Intent(this, ContactDetailActivity.class);
                // The profile entry passes an empty user_id and is_external false, whereas
                // onListItemClicked passes a whole contact serialized as JSON under the same key.
                intent.putExtra("user_id", "");
                intent.putExtra("is_external", false);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onDrawerSortChanged(boolean sorted) {

        // Looks the fragment up by TABS_TAG and skips the update when it is not found.
        CustomSlidingTabsColorsFragment fragment = (CustomSlidingTabsColorsFragment) getSupportFragmentManager().findFragmentByTag(TABS_TAG);

        if (fragment != null) {
            fragment.updateContactSorting();
        }
    }

    @Override
    public void onListItemClicked(Contact contact, boolean isExternal) {
        Gson gson = new Gson();

        // The detail screen receives the full contact as a JSON string in the "user_id" extra.
        String userJson = gson.toJson(contact);

        Intent intent = new Intent(this, ContactDetailActivity.class);
        intent.putExtra("user_id", userJson);
        intent.putExtra("is_external", isExternal);
        startActivity(intent);
    }

    @Override
    public void onGroupAction(final ContactGroup group) {

        // The item positions follow the order in R.array.dialog_send_all_options: position 0 sends
        // an SMS to the group, position 1 an email.
        new MaterialDialog.Builder(this)
                .negativeText(R.string.dialog_send_all_cancel)
                .items(R.array.dialog_send_all_options)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        switch (position) {
                            case 0:
                                // Each mobile number is followed by "; ", so numbers 111 and 222
                                // give "smsto:111; 222; ".
                                StringBuilder builder = new StringBuilder();
                                for (Contact contact : group.mPeople) {
                                    builder.append(contact.mMobile).append("; ");
                                }

                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                intent.setData(Uri.parse("smsto:" + builder.toString()));
                                // resolveActivity returns null when no installed app handles the
                                // intent, and then nothing is started instead of throwing
                                // ActivityNotFoundException.
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(intent);
                                }
                                break;
                            case 1:
                                builder = new StringBuilder();
                                for (Contact contact : group.mPeople) {
                                    // A contact without an email adds only the separator, so
                                    // addresses a, none and b give "a; ; b; ".
                                    if (contact.mEmail != null && !contact.mEmail.isEmpty())
                                        builder.append(contact.mEmail);
                                    builder.append("; ");
                                }

                                intent = new Intent(Intent.ACTION_SENDTO);
                                intent.setData(Uri.parse("mailto:" + builder));
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(intent);
                                }
                                break;
                        }
                    }
                }).show();
    }

    /**
     * Implementing, saving fub group after selection
     *
     * @param fragment  The fragment that triggered the action
     * @param groupPosition The position of the fub group
     */
    @Override
    public void onFavouritesPick(FavouritesFragment fragment, int groupPosition) {
        mFavouritesFragment = fragment;
        mFavGroupPosition = groupPosition;
        // The request code tells onActivityResult to route the result to the stored favourites
        // fragment.
        startActivityForResult(new Intent(this, PickUserActivity.class), PICK_USERS_FAVORITES);
    }

    /**
     * Implementing, getting result from either manual sync or fub group select
     *
     * @param requestCode The request code
     * @param resultCode  The result code
     * @param data        The associated data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case PICK_USERS_FAVORITES:
                // A cancelled pick, for example one left with back, returns a code other than
                // RESULT_OK and changes nothing.
                if (resultCode == RESULT_OK && mFavouritesFragment != null) {
                    ArrayList<String> savedArray = data.getStringArrayListExtra(PICKED_USERS_KEY);
                    mFavouritesFragment.addUsersToGroup(mFavGroupPosition, savedArray);
                }
                break;
            case PICK_USERS_SYNC:
                if (resultCode == RESULT_OK) {
                    /*
                    Get all contacts
                     */
                    String contactsJson = PreferenceDataManager.getContacts(this);
                    // The contacts are parsed again from preferences so that the picked ids can be
                    // matched to full Contact objects.
                    Contact[] contactArray = new Gson().fromJson(contactsJson, Contact[].class);

                    ArrayList<String> uids = data.getStringArrayListExtra(PICKED_USERS_KEY);
                    // Each picked id syncs the first contact whose mUID matches it ignoring case;
                    // an id with no match is skipped, and the cost is ids times contacts.
                    for (String uid : uids) {
                        for (Contact contact : contactArray) {
                            if (uid.equalsIgnoreCase(contact.mUID)) {
                                contact.syncContact(this);
                                break;
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Implementing, hiding the call button while the about tab is visible
     *
     * @param isVisible Denoting whether or not the about tab is currently visible
     */
    @Override
    public void onAboutVisibleChanged(boolean isVisible) {
        View callFabView = findViewById(R.id.call_view);
        if (isVisible) {
            // GONE also removes the button from layout, not just from view.
            callFabView.setVisibility(View.GONE);
        } else {
            callFabView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Implementing, nothing happens here
     */
    @Override
    public void onFooterButtonClicked() {
    }
}
