/*
 * Shows the user's favourite contacts, grouped, in an expandable list, and lets the user edit
 * those groups. Groups are loaded from PreferenceDataManager into mContactData and handed to
 * FavouritesAdapter. Each edit (create, delete, move, add members) changes mContactData in place,
 * refreshes the adapter and saves the whole list back. An ActionMode marks edit mode: starting it
 * appends a placeholder row to every group, and destroying it strips them again. A "status_update"
 * local broadcast triggers a reload; the receiver is registered while the fragment is resumed or
 * visible.
 */
package dk.caldetor.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import dk.caldetor.android.R;
import dk.caldetor.android.data.Contact;
import dk.caldetor.android.data.ContactGroup;
import dk.caldetor.android.ui.FavouritesAdapter;
import dk.caldetor.android.ui.OnContactsListActionListener;
import dk.caldetor.android.ui.OnFavouritesPickListener;
import dk.caldetor.android.ui.OnListActionListener;
import dk.caldetor.android.utility.CommunicationManager;
import dk.caldetor.android.utility.PreferenceDataManager;
import dk.caldetor.android.utility.callmanagement.CallUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Favourites screen. While the action mode is active, every group ends with one placeholder
 * Contact whose mEmail is FavouritesAdapter.FOOTER_NAME. Edit code relies on that placeholder being the last
 * entry of mPeople.
 */
public class FavouritesFragment extends Fragment implements OnListActionListener {
    private OnContactsListActionListener mListener;
    private OnFavouritesPickListener mFavListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ExpandableListView mList;
    /**
     * Holds every group in display order; updateList replaces the list with a freshly loaded one,
     * so it must not be cached elsewhere across reloads.
     */
    private ArrayList<ContactGroup> mContactData = new ArrayList<>();
    private FavouritesAdapter mAdapter;
    /**
     * Non-null only while edit mode is active; many handlers check it to choose between edit
     * behaviour and normal behaviour.
     */
    private ActionMode mActionMode;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateList();
        }
    };

    public FavouritesFragment() {
        // Required empty public constructor
    }


    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment FavouritesFragment.
     */
    public static FavouritesFragment newInstance() {
        return new FavouritesFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnContactsListActionListener) context;
            mFavListener = (OnFavouritesPickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement all listeners");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);

        setHasOptionsMenu(true);

        mList = (ExpandableListView) view.findViewById(R.id.group_list_view);
        RelativeLayout emptyLayout = (RelativeLayout)view.findViewById(R.id.initial_view);
        mList.setEmptyView(emptyLayout);
        mList.setGroupIndicator(null);

        TextView addContact = (TextView) emptyLayout.findViewById(R.id.add_contact_image);
        // The stored theme colour picks a matching round button background; if the colour matches
        // none of the five cases, the layout's own background stays.
        int color = PreferenceDataManager.getColor(getActivity());
        if (color == R.color.purple){
            addContact.setBackgroundResource(R.drawable.selector_ripple_button_round);
        } else if (color == R.color.green){
            addContact.setBackgroundResource(R.drawable.selector_ripple_button_round_green);
        } else if (color == R.color.orange){
            addContact.setBackgroundResource(R.drawable.selector_ripple_button_round_orange);
        } else if (color == R.color.blue){
            addContact.setBackgroundResource(R.drawable.selector_ripple_button_round_blue);
        } else if (color == R.color.blackish){
            addContact.setBackgroundResource(R.drawable.selector_ripple_button_round_black);
        }



        addContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty-state button opens the new-group dialog and also enters edit mode, so
                // the new group gets its placeholder row.
                showCreateGroupDialog();
                if (mActionMode == null){
                startActionMode();
                }
            }
        });

        mList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes group header clicks, so the list does not collapse or
                // expand groups on tap.
                return true;
            }
        });
        mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // A child tap has three outcomes: the placeholder row opens the contact picker for
                // that group, a contact in edit mode toggles its mark, and otherwise the contact
                // is opened.
                final Contact person = (Contact) mAdapter.getChild(groupPosition, childPosition);
                if (person.mEmail != null && person.mEmail.equalsIgnoreCase(FavouritesAdapter.FOOTER_NAME)) {
                    mFavListener.onFavouritesPick(getFavouritesFragment(), groupPosition);
                } else if (mActionMode != null) {
                    if (person.isMarked()){
                        person.setMark(false);
                    } else {
                        person.setMark(true);
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    mListener.onListItemClicked(person, false);
                }
                return true;
            }
        });

        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View itemView,
                                           int index, long id) {
                // The long-click index is a flat list position; it is converted to a packed
                // group/child position so that only contact rows open the favourite dialog and
                // group headers fall through unconsumed.
                long flatPosition = mList.getExpandableListPosition(index);

                int itemType = ExpandableListView.getPackedPositionType(flatPosition);
                if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(flatPosition);
                    int childPosition = ExpandableListView.getPackedPositionChild(flatPosition);
                    Contact person = (Contact) mAdapter.getChild(groupPosition, childPosition);
                    CallUtility.startFavDialog(getActivity(), person);
                    return true; // true if we consumed the click, false if not
                } else {
                    return false;
                }
            }
        });

        // The adapter receives this fragment as its OnListActionListener, so group action buttons
        // call onGroupActionButtonClicked.
        mAdapter = new FavouritesAdapter(getActivity(), mContactData, this);
        mList.setAdapter(mAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), PreferenceDataManager.getColor(getActivity())));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Status is requested only when favourites exist. The spinner is stopped in
                // updateList once the status broadcast comes back, or at once without favourites.
                if (!mContactData.isEmpty()) {
                    CommunicationManager.getStatusData(getActivity());
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });


        return view;
    }

    private void updateList() {
        // Skips reloads while the fragment is not resumed, for example when a broadcast or
        // visibility change arrives early.
        if (!isResumed()) return;

        mContactData = PreferenceDataManager.getFavouritesGroups(getActivity());
        // Reloaded groups get a placeholder appended so the edit-mode layout, with the placeholder
        // last, still holds after a reload during editing.
        if (mActionMode != null){
            updateGroupsEdit();
        }
        mAdapter.updateData(mContactData);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        final Activity activity = getActivity();
        // Before the fragment is attached, getActivity() is null, so visibility changes are
        // ignored.
        if(activity == null) {
            return;
        }

        // Leaving the page while editing finishes the action mode, which runs onDestroyActionMode
        // and strips the placeholders.
        if (!isVisibleToUser && mActionMode != null){
            mActionMode.finish();
        }

        if(isVisibleToUser) {
            activity.setTitle(R.string.toolbar_tab_favorittes);
            updateList();
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("status_update"));
        } else {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        }

    }

    @Override
    public void onResume() {
        // Reloads on every resume and listens for status broadcasts only between onResume and
        // onPause.
        super.onResume();
        updateList();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("status_update"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_favourites, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_favourites_edit:
                if (mActionMode == null) {
                    startActionMode();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void startActionMode() {
        // Placeholders are appended before the adapter switches to edit mode and receives the
        // data, so the first edit-mode render already shows them; mActionMode is set last by the
        // activity.
        updateGroupsEdit();
        mAdapter.setIsEditEnabled(true);
        mAdapter.updateData(mContactData);
        mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
    }

    private void showDeleteDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.dialog_favourites_delete_title)
                .positiveText(R.string.dialog_favourites_delete_positive)
                .negativeText(R.string.dialog_favourites_delete_negative)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        deleteSelectedContacts();
                    }
                })
                .show();
    }

    private void showMoveDialog() {
        // Dialog item i is the department of group i, so the index picked by the user is used
        // directly as the target group index.
        String[] arrayDepartments = new String[mContactData.size()];
        for (int i = 0; i < mContactData.size(); i++){
            arrayDepartments[i] = mContactData.get(i).mDepartment;
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.dialog_favourites_move_title)
                .negativeText(R.string.dialog_favourites_move_negative)
                .items(arrayDepartments)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        moveSelectedContacts(position);
                    }
                })
                .show();

    }


    private void moveSelectedContacts(int position){
        // For each group, marked contacts are first collected and then removed, because removing
        // inside the for-each over mPeople would throw ConcurrentModificationException. Each
        // removed contact is unmarked and added to moveGroup unless a contact with the same mUID
        // (ignoring case) is already there, in which case it is dropped. Example: moving marked B
        // into a group holding [A, C, placeholder] gives [A, B, C, placeholder].
        ContactGroup moveGroup = mContactData.get(position);

        for (ContactGroup group : mContactData){
            ArrayList<Contact> deletedList = new ArrayList<>();
            for (Contact deleteContact : group.mPeople){
                if (deleteContact.isMarked()){
                    deletedList.add(deleteContact);
                }
            }
            for (Contact finDeletedContact : deletedList){
                group.mPeople.remove(finDeletedContact);
                finDeletedContact.setMark(false);
            }

            //Transfer
            Contact emptyContact = moveGroup.mPeople.get(moveGroup.mPeople.size()-1);
            // The placeholder is taken out before sorting and put back afterwards, so it stays the
            // last entry; this relies on edit mode being active.
            moveGroup.mPeople.remove(emptyContact);
            for (Contact swapContact: deletedList){
                for (Contact existContact: moveGroup.mPeople){
                    if (existContact.mUID.equalsIgnoreCase(swapContact.mUID)){
                        swapContact = null;
                        break;
                    }
                }
                if (swapContact != null){
                    moveGroup.mPeople.add(swapContact);
                }
            }

            // Sorts by getName() with String.compareTo, so ordering is case-sensitive.
            Collections.sort(moveGroup.mPeople, new Comparator<Contact>() {
                @Override
                public int compare(Contact o1, Contact o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });

            moveGroup.mPeople.add(emptyContact);
        }


        mAdapter.updateData(mContactData);
        // The full group list is saved after each edit, in the same state the adapter shows.
        PreferenceDataManager.saveFavouritesGroups(getActivity(), mContactData);
    }

    private void deleteSelectedContacts(){
        // Removes every marked contact from every group, collecting them first for the same
        // iteration reason as in moveSelectedContacts.
        for (ContactGroup group : mContactData){
            ArrayList<Contact> deletedList = new ArrayList<>();
            for (Contact deleteContact : group.mPeople){
                if (deleteContact.isMarked()){
                    deletedList.add(deleteContact);
                }
            }
            for (Contact finDeletedContact : deletedList){
                group.mPeople.remove(finDeletedContact);
            }
        }
        mAdapter.updateData(mContactData);
        PreferenceDataManager.saveFavouritesGroups(getActivity(), mContactData);
    }


    public ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_favourites_action, menu);
            return true;

        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_favourites_delete:
                    showDeleteDialog();
                    return true;
                case R.id.action_favourites_add:
                    showCreateGroupDialog();
                    return true;
                case R.id.action_favourites_move:
                    showMoveDialog();
                    return true;
                case R.id.action_favourites_done:
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs for every way the mode ends (Done, back navigation or finish() from
            // setUserVisibleHint), so placeholders are always removed and edit mode reset before
            // mActionMode is cleared.
            updateGroupsRegular();
            mAdapter.setIsEditEnabled(false);
            mAdapter.updateData(mContactData);
            mActionMode = null;
        }
    };


    private void showCreateGroupDialog(){
        new MaterialDialog.Builder(getActivity())
                .title(R.string.dialog_favourite_title)
                .negativeText(R.string.dialog_favourite_negative_btn)
                .positiveText(R.string.dialog_favourite_positive_btn)
                .customView(R.layout.dialog_favourites_create, true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The name is read from the custom dialog layout only when the positive
                        // button is pressed.
                        EditText name = (EditText)dialog.findViewById(R.id.new_group_name);
                        createNewGroup(name.getText().toString());
                    }
                })
                .show();
    }

    private void showSimpleGroupDialog(int title, int neutralText){
        new MaterialDialog.Builder(getActivity())
                .title(title)
                .neutralText(neutralText)
                .show();
    }

    @Override
    public void onGroupActionButtonClicked(final ContactGroup group) {
        // Outside edit mode the group button is forwarded to the host activity; in edit mode it
        // asks for confirmation before deleting the group.
        if (mActionMode == null){
            mListener.onGroupAction(group);
        } else {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.dialog_favourite_delete_title)
                    .negativeText(R.string.dialog_favourite_delete_negative_btn)
                    .positiveText(R.string.dialog_favourite_delete_positive_btn)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            deleteGroup(group);
                        }
                    })
                    .show();
        }
    }


    private void createNewGroup(String groupName){
        //Validation
        if (groupName.isEmpty()){
            showSimpleGroupDialog(R.string.dialog_favourite_empty_title, R.string.dialog_favourite_empty_neutral_btn);
            return;
        }
        for (ContactGroup group : mContactData){
            if (groupName.equalsIgnoreCase(group.mDepartment)){
                showSimpleGroupDialog(R.string.dialog_favourite_duplicate_title, R.string.dialog_favourite_duplicate_neutral_btn);
                return;
            }
        }

        //Create group
        ContactGroup contactGroup = new ContactGroup();
        contactGroup.mDepartment = groupName;

        // A group created in edit mode gets its placeholder at once, so code that treats the last
        // entry as the placeholder also works for it.
        if (mActionMode != null){
            Contact contact = new Contact();
            contact.mEmail = FavouritesAdapter.FOOTER_NAME;
            contactGroup.mPeople.add(contact);
        }

        mContactData.add(contactGroup);

        //save
        mAdapter.updateData(mContactData);
        PreferenceDataManager.saveFavouritesGroups(getActivity(), mContactData);
    }


    private void deleteGroup(ContactGroup group){

        mContactData.remove(group);
        mAdapter.updateData(mContactData);
        PreferenceDataManager.saveFavouritesGroups(getActivity(), mContactData);
    }

    private void updateGroupsEdit(){
        // Adds one placeholder to every group per call, so it is called only when groups have
        // none.
        for (ContactGroup group : mContactData){
            Contact contact = new Contact();
            contact.mEmail = FavouritesAdapter.FOOTER_NAME;
            group.mPeople.add(contact);
        }
    }

    private void updateGroupsRegular(){
        Contact placeholder = null;
        for (ContactGroup group : mContactData){
            // Remembers the last row in the group whose mEmail matches the footer name, ignoring
            // case, and removes at most that one row.
            for (Contact contact : group.mPeople){
                if (contact.mEmail != null && contact.mEmail.equalsIgnoreCase(FavouritesAdapter.FOOTER_NAME)){
                    placeholder = contact;
                }
            }
            if (placeholder != null){
                group.mPeople.remove(placeholder);
            }
        }
    }

    public void addUsersToGroup(int position, ArrayList<String> ids){
        // Expects edit mode: the last entry is taken to be the placeholder, removed and
        // re-appended after the new members are sorted in.
        ContactGroup usedGroup = mContactData.get(position);
        Contact emptyContact = usedGroup.mPeople.get(usedGroup.mPeople.size()-1);
        usedGroup.mPeople.remove(emptyContact);

        // Candidates come from the stored contacts JSON; an id with no matching mUID in it is
        // skipped.
        String contacts = PreferenceDataManager.getContacts(getActivity());

        Gson gson = new Gson();
        Contact[] contactsArray = gson.fromJson(contacts, Contact[].class);

        ArrayList<String> removes = new ArrayList<>();

        // Ids already in the group are dropped from the caller's ids list itself, so the caller
        // sees that list shortened. Example: group [A, B, placeholder] with ids [b, c] drops b,
        // looks up c and gives [A, B, C, placeholder].
        for (String nID : ids){
            boolean isAdded = false;
           for (Contact existingContact : usedGroup.mPeople){
               if (nID.equalsIgnoreCase(existingContact.mUID)){
                   isAdded = true;
                   break;
               }
           }
            if (isAdded){
                removes.add(nID);
            }
        }

        for (String deleteID : removes){
            ids.remove(deleteID);
        }

        for (String nID : ids){
            for (Contact contact : contactsArray){
                if (nID.equalsIgnoreCase(contact.mUID)){
                    usedGroup.mPeople.add(contact);
                    break;
                }
            }
        }

        Collections.sort(usedGroup.mPeople, new Comparator<Contact>() {
            @Override
            public int compare(Contact o1, Contact o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        usedGroup.mPeople.add(emptyContact);
        mAdapter.updateData(mContactData);
        PreferenceDataManager.saveFavouritesGroups(getActivity(), mContactData);
    }

    private FavouritesFragment getFavouritesFragment(){
        // Needed inside the anonymous click listener, where this refers to the listener rather
        // than the fragment.
        return this;
    }

}
