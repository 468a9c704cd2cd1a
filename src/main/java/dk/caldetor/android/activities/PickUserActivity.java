package dk.caldetor.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.gson.Gson;

import dk.caldetor.android.R;
import dk.caldetor.android.data.ColorFlags;
import dk.caldetor.android.data.Contact;
import dk.caldetor.android.data.ContactGroup;
import dk.caldetor.android.ui.PickUserAdapter;
import dk.caldetor.android.utility.PreferenceDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Activity for picking users for the fub list
 */

public class PickUserActivity
        extends BroadcastDialogActivity {

    //UI
    private PickUserAdapter mAdapter;

    //Data
    private ArrayList<ContactGroup> mContactGroups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null); //Saved state is not passed on

        ColorFlags.setTheme(this);
        setContentView(R.layout.activity_pick_user);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ExpandableListView listView = (ExpandableListView) findViewById(R.id.list);

        //Get all contacts
        String userJson = PreferenceDataManager.getContacts(this);
        mContactGroups = createGroupArray(userJson);

        //Make adapter
        mAdapter = new PickUserAdapter(this, mContactGroups);

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            /**
             * Overriding, consuming group clicks so groups stay expanded
             *
             * @param parent      The parent view
             * @param v           The current view
             * @param groupPosition The position of the group
             * @param id          The group id
             * @return Always true
             */
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Consuming the click stops the default collapse, so the groups expanded in
                // onCreate stay open.
                return true; //Groups cannot be collapsed
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            /**
             * Toggles the mark of the clicked contact
             *
             * @param parent        The parent
             * @param v             The current view
             * @param groupPosition The position of the group
             * @param childPosition The position of the child
             * @param id            The child id
             * @return If handled
             */
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // Marks live on the Contact objects held in mContactGroups, where
                // onOptionsItemSelected reads them back. notifyDataSetChanged redraws the toggled
                // row.
                Contact contact = (Contact) mAdapter.getChild(groupPosition, childPosition);

                if (contact.isMarked()) {
                    contact.setMark(false);
                } else {
                    contact.setMark(true);
                }

                mAdapter.notifyDataSetChanged();

                return true;
            }
        });

        //Change adapter
        listView.setAdapter(mAdapter);

        //Expand all groups
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            // expandGroup needs the adapter, so this loop has to run after setAdapter.
            listView.expandGroup(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pick_user, menu);
        return true;
    }

    /**
     * Overriding, finishing activity and returning result
     *
     * @param item Menu button that was selected
     * @return If action was taken
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_pick) {
            ArrayList<String> marked = new ArrayList<>();
            for (ContactGroup group : mContactGroups) {
                for (Contact contact : group.mPeople) {

                    if (contact.isMarked()) {
                        marked.add(contact.mUID);
                    }
                }
            }
            // The result is the list of marked uids, possibly empty. Leaving without this action
            // sets no result, so the caller receives RESULT_CANCELED.
            Intent intent = new Intent();
            intent.putStringArrayListExtra(InnerMainActivity.PICKED_USERS_KEY, marked);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Making modifiable group array for the group listing
     *
     * @param userJson The json string from which to reconstruct the single contacts
     * @return The array of groups
     */
    private ArrayList<ContactGroup> createGroupArray(String userJson) {
        // An empty JSON array gives no contacts and therefore an empty group list.
        Contact[] contactArray = new Gson().fromJson(userJson, Contact[].class);

        //Make modifiable array
        ArrayList<ContactGroup> groupedContacts = new ArrayList<>();

        for (Contact contact : contactArray) {
            String ownGroup = null;
            for (ContactGroup group : groupedContacts) {

                //If match
                if (contact.getGroup().equalsIgnoreCase(group.mDepartment)) {
                    group.mPeople.add(contact);
                    ownGroup = contact.getGroup();
                }
            }

            //If no match
            if (ownGroup == null) {
                ContactGroup group = new ContactGroup();
                group.mDepartment = contact.getGroup();
                group.mPeople.add(contact);
                groupedContacts.add(group);
            }
        }

        Collections.sort(groupedContacts, new Comparator<ContactGroup>() {

            /**
             * Overriding, sorting by department name
             *
             * @param lhs The first group
             * @param rhs The second group
             * @return The comparison result
             */
            @Override
            public int compare(ContactGroup lhs, ContactGroup rhs) {
                // compareTo is case-sensitive, so uppercase names sort before lowercase ones:
                // "Zeta" comes before "alpha".
                return lhs.mDepartment.compareTo(rhs.mDepartment);
            }
        });

        for (ContactGroup group : groupedContacts) {
            Collections.sort(group.mPeople, new Comparator<Contact>() {

                /**
                 * Overriding, sorting by names
                 * @param lhs The first contact
                 * @param rhs The second contact
                 * @return The comparison result
                 */
                @Override
                public int compare(Contact lhs, Contact rhs) {
                    // Contact names are ordered case-sensitively too, so uppercase initials come
                    // before lowercase ones within a group.
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
        }

        return groupedContacts;
    }
}
