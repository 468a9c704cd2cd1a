/*
 * Shows stored contacts in an expandable list, grouped either by each contact's group field or by
 * the first letter of its name. The mode is fixed at creation: a verification list with a loading
 * view and a footer button, or the normal contacts list with an optional header for switching data
 * sets and filtering, plus long-press favourites. Contact data arrives as JSON strings from
 * PreferenceDataManager, and updateList parses both stored lists into sorted groups for the
 * adapter. updateList runs on resume, when the page becomes visible, and on each "status_update"
 * local broadcast, which is listened for only while resumed or visible. Clicks, footer taps and
 * group actions are passed to the host activity's listener.
 */
package dk.caldetor.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.google.gson.Gson;

import dk.caldetor.android.R;
import dk.caldetor.android.data.Contact;
import dk.caldetor.android.data.ContactGroup;
import dk.caldetor.android.ui.ContactsAdapter;
import dk.caldetor.android.ui.OnContactsListActionListener;
import dk.caldetor.android.ui.OnListActionListener;
import dk.caldetor.android.utility.CommunicationManager;
import dk.caldetor.android.utility.PreferenceDataManager;
import dk.caldetor.android.utility.callmanagement.CallUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContactsListFragment extends Fragment implements OnListActionListener {

    /**
     * The host activity, cast in onAttach and cleared in onDetach; every callback that uses it
     * assumes the fragment is still attached.
     */
    private OnContactsListActionListener mListener;
    private ContactsAdapter mAdapter;
    /**
     * A color resource id read from preferences, not a resolved color, so it goes through
     * ContextCompat each time it is applied to the header buttons.
     */
    private int mSavedColor;
    private ExpandableListView mList;

    /**
     * Adapter setup constant chosen in onCreateView; updateList checks it to decide whether the
     * stored sort option applies.
     */
    private int mSetup;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private static final String IS_VERIFICATION_KEY = "is_verification";

    /**
     * Reloads the list from preferences on every "status_update" local broadcast.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateList();
        }
    };

    /**
     * The mode goes into the arguments bundle, which the fragment framework keeps across
     * recreation, so isVerification reads the same value after a restart.
     */
    public static ContactsListFragment newInstance(boolean isVerification) {
        Bundle args = new Bundle();
        args.putBoolean(IS_VERIFICATION_KEY, isVerification);
        ContactsListFragment fragment = new ContactsListFragment();
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts_list, container, false);

        mList = (ExpandableListView) view.findViewById(R.id.list);
        mSavedColor = PreferenceDataManager.getColor(getActivity());

        // Adapter setup: 1 = verification list, 2 = normal contacts list
        if (isVerification()) {
            mSetup = ContactsAdapter.VERIFICATION_SETUP;
            // In verification mode this spinner view is shown in place of the list while the
            // adapter has no rows.
            View v = view.findViewById(R.id.empty_spinner);
            mList.setEmptyView(v);
        } else {
            mSetup = ContactsAdapter.GROUP_SETUP;
        }

        // Starts with two empty group lists; real data arrives only through updateList.
        mAdapter = new ContactsAdapter(getActivity(), new ArrayList<ContactGroup>(), new ArrayList<ContactGroup>(), this, mSetup);


        if (!isVerification()) {
            // The header with the two data-set buttons and the search field is added only when
            // external contacts are enabled in preferences.
            if (PreferenceDataManager.isExternalEnabled(getActivity())) {
                View header = inflater.inflate(R.layout.list_header_contacts, mList, false);

                final Button leftTopHeader = (Button) header.findViewById(R.id.left_top_header);
                final Button rightTopHeader = (Button) header.findViewById(R.id.right_top_header);

                // The left button starts highlighted; text colors keep their layout values until a
                // button is tapped.
                leftTopHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), mSavedColor));

                leftTopHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The left button passes false and the right button passes true to the
                        // adapter, and updateButtonLayout moves the highlight to whichever was
                        // tapped.
                        mAdapter.setSelectedData(false);
                        updateButtonLayout(leftTopHeader, rightTopHeader);
                    }
                });

                rightTopHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAdapter.setSelectedData(true);
                        updateButtonLayout(rightTopHeader, leftTopHeader);
                    }
                });

                final EditText inputSearch = (EditText) header.findViewById(R.id.list_search_input);
                inputSearch.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // On press down the field takes focus and asks the input method to show
                        // the keyboard; returning true consumes every touch, so the field gets no
                        // default touch handling.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            inputSearch.requestFocus();
                            InputMethodManager imm = (InputMethodManager)
                                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(inputSearch, 0);
                        }
                        return true;
                    }
                });


                inputSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Filters on each change using the whole current text, not just the
                        // changed range.
                        mAdapter.filterData(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                mList.addHeaderView(header);
            }

            mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The long-click position counts flat rows including any header, so it is
                    // converted to a packed position first; only child rows open the favourite
                    // dialog, and returning false leaves header and group rows to default
                    // handling.
                    long packedPosition = mList.getExpandableListPosition(position);
                    if (ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                        int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
                        Contact contact = (Contact) mAdapter.getChild(groupPosition, childPosition);
                        CallUtility.startFavDialog(getActivity(), contact);
                        return true;
                    }
                    return false;
                }
            });
        } else {
            // Verification mode gets a footer button instead of the header, and its taps go
            // straight to the host listener.
            View footer = inflater.inflate(R.layout.list_footer_contacts, mList, false);

            Button footerButton = (Button) footer.findViewById(R.id.footer_btn);

            mList.addFooterView(footer);

            footerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onFooterButtonClicked();
                }
            });

        }

        mList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Reporting every group click as handled stops the list's default expand and
                // collapse on tap.
                return true;
            }
        });

        mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // In verification mode the tapped contact is marked and the adapter notified so
                // the row redraws; in both modes the host also learns whether the adapter
                // currently shows external data.
                Contact contact = mAdapter.getClickedChild(groupPosition, childPosition);

                if (isVerification()) {
                    contact.setMark(true);
                    mAdapter.notifyDataSetChanged();
                }

                mListener.onListItemClicked(contact, mAdapter.isExternal());
                return true;
            }
        });

        mList.setAdapter(mAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);

        // The spinner color is resolved once from the theme preference when the view is created.
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), PreferenceDataManager.getColor(getActivity())));

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull only requests new status data; the spinner keeps turning until updateList
                // next finishes and calls setRefreshing(false).
                CommunicationManager.getStatusData(getActivity());
            }
        });

        return view;
    }

    /**
     * The selected button gets the theme color with white text, the other a white background with
     * dark grey text.
     */
    private void updateButtonLayout(Button selected, Button notSelected) {
        selected.setBackgroundColor(ContextCompat.getColor(getActivity(), mSavedColor));
        notSelected.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        selected.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        notSelected.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_grey));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails at attach time, with a message naming the context, when the host does not
            // implement the listener interface.
            mListener = (OnContactsListActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnContactsListActionListener");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        Activity activity = getActivity();
        // The pager can call this before the fragment is attached, when there is no activity;
        // nothing is done then.
        if(activity == null) {
            return;
        }

        if (isVisibleToUser) {
            // Becoming visible reloads and starts listening, becoming hidden stops listening; the
            // toolbar title is set only in normal mode.
            updateList();
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("status_update"));
            if (!isVerification()) {
                activity.setTitle(R.string.toolbar_tab_contacts);
            }

        } else {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on resume and listens for status broadcasts until onPause unregisters the same
        // receiver.
        updateList();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("status_update"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public boolean isVerification() {
        // Defaults to false when the key is absent from the arguments.
        return getArguments().getBoolean(IS_VERIFICATION_KEY, false);
    }

    @Override
    public void onGroupActionButtonClicked(ContactGroup contactGroup) {
        // Group action buttons in the adapter are forwarded unchanged to the host.
        mListener.onGroupAction(contactGroup);
    }

    public void updateList() {
        // Does nothing unless the fragment is resumed, so broadcasts or visibility changes that
        // arrive earlier have no effect; onResume calls it again.
        if(!isResumed()) return;

        boolean isInternal;
        String contacts = PreferenceDataManager.getContacts(getActivity());
        String external = PreferenceDataManager.getExternalContacts(getActivity());

        // Without stored contacts nothing is updated and any running refresh spinner stays on; a
        // missing external list is allowed and yields no groups.
        if (contacts == null) {
            return;
        }

        // Verification setup always groups by the group field; normal setup reads the stored sort
        // option, where true groups by group field and false by first letter.
        if (mSetup != ContactsAdapter.GROUP_SETUP) {
            isInternal = true;
        } else {
            isInternal = PreferenceDataManager.getSortOption(getActivity());
        }

        ArrayList<ContactGroup> contactArray = createGroupArray(contacts, isInternal);
        ArrayList<ContactGroup> externalArray = createGroupArray(external, isInternal);

        mAdapter.updateData(contactArray, externalArray, isInternal);

        // Ends any pull-to-refresh that triggered this reload.
        mSwipeRefreshLayout.setRefreshing(false);

    }

    /**
     * Reloading is enough after a sort change, because updateList reads the sort option anew each
     * time.
     */
    public void updateSortingWithList() {
        updateList();
    }

    /**
     * Groups contacts in one pass: each contact joins every existing group whose name matches its
     * key ignoring case, and a new group is made only when none matched. The key is the group
     * field when isInternal and that field is non-null, otherwise the name's first character.
     * Example by letter: "anna", "Bo", "Anders" give group "a" holding anna and Anders, then group
     * "B" holding Bo.
     */
    private ArrayList<ContactGroup> createGroupArray(String json, boolean isInternal) {
        Gson gson = new Gson();
        Contact[] data = gson.fromJson(json, Contact[].class);
        ArrayList<ContactGroup> array = new ArrayList<>();
        // A list that is not stored, or stored empty, parses to null and gives no groups.
        if (data == null) {
            return array;
        }
        for (Contact contact : data) {
            // The first contact always opens the first group, since there is nothing yet to match.
            if (array.isEmpty()) {
                ContactGroup group = new ContactGroup();
                if (isInternal && contact.getGroup() != null) {
                    group.mDepartment = contact.getGroup();
                } else {
                    group.mDepartment = contact.getName().substring(0,1);
                }

                group.mPeople.add(contact);
                array.add(group);
            } else {
                String department = null;
                for (ContactGroup item : array) {
                    if (isInternal) {
                        if (contact.getGroup() != null && contact.getGroup().equalsIgnoreCase(item.mDepartment)) {
                            item.mPeople.add(contact);
                            // Any non-null value here records that the contact found at least one
                            // group.
                            department = contact.getGroup();
                        }
                    } else {
                        if (contact.getName().substring(0,1).equalsIgnoreCase(item.mDepartment)) {
                            item.mPeople.add(contact);
                            department = item.mDepartment;
                        }
                    }
                }

                if (department == null) {
                    ContactGroup group = new ContactGroup();
                    if (isInternal && contact.getGroup() != null) {
                        group.mDepartment = contact.getGroup();
                    } else {
                        group.mDepartment = contact.getName().substring(0,1);
                    }
                    group.mPeople.add(contact);
                    array.add(group);
                }
            }
        }

        // Sort data
        Collections.sort(array, new Comparator<ContactGroup>() {
            @Override
            public int compare(ContactGroup lhs, ContactGroup rhs) {
                return lhs.mDepartment.compareTo(rhs.mDepartment);
            }
        });


        for (ContactGroup item : array) {
            // Contacts inside each group are ordered by name with the same case-sensitive
            // comparison.
            Collections.sort(item.mPeople, new Comparator<Contact>() {
                @Override
                public int compare(Contact lhs, Contact rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
        }

        return array;
    }
}
