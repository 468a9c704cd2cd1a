/*
 * Lists the company's contacts in a ContactsListFragment and reacts to its callbacks. Picking a
 * contact opens VerificationCodeActivity with that contact's uid. The footer button marks the user
 * as logged in and opens the main screen in a fresh task. The status refresh is requested before
 * the fragment is added, so the list can fill in when the refresh answers.
 */
package dk.caldetor.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;

import dk.caldetor.android.R;
import dk.caldetor.android.data.ColorFlags;
import dk.caldetor.android.data.Contact;
import dk.caldetor.android.data.ContactGroup;
import dk.caldetor.android.fragments.ContactsListFragment;
import dk.caldetor.android.ui.OnContactsListActionListener;
import dk.caldetor.android.utility.CommunicationManager;
import dk.caldetor.android.utility.PreferenceDataManager;

/**
 * Second login step: the user picks himself from the company's contacts and goes on to
 * verification, or skips it with the list's footer button.
 */
public class InfoLoginActivity extends BroadcastDialogActivity implements OnContactsListActionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        ColorFlags.setTheme(this);
        setContentView(R.layout.activity_fragment_host);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Unlike the other screens here, no up button is enabled on this login step.
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
        setTitle(R.string.toolbar_info_login);

        // The list fills in when the "status_update" broadcast of this refresh arrives.
        CommunicationManager.getStatusData(this);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, ContactsListFragment.newInstance(true))
                .commit();
    }

    @Override
    public void onListItemClicked(Contact contact, boolean isExternal) {
        // isExternal is ignored; any picked contact goes on to verification.
        Intent intent = new Intent(this, VerificationCodeActivity.class);
        intent.putExtra(VerificationCodeActivity.UID_KEY, contact.mUID);
        startActivity(intent);
    }

    /**
     * Continues without verification: logged in, not verified.
     */
    @Override
    public void onFooterButtonClicked() {
        PreferenceDataManager.saveIsLoggedIn(this, true);
        Intent intent = new Intent(this, InnerMainActivity.class);
        // Clearing the task removes the login screens, so back from the main screen leaves the app
        // instead of returning here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onGroupAction(ContactGroup group) {
    }
}
