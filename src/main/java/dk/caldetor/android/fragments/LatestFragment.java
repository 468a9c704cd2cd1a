package dk.caldetor.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.Gson;

import dk.caldetor.android.R;
import dk.caldetor.android.data.Contact;
import dk.caldetor.android.data.ContactGroup;
import dk.caldetor.android.data.LatestElement;
import dk.caldetor.android.ui.ContactsAdapter;
import dk.caldetor.android.ui.OnContactsListActionListener;
import dk.caldetor.android.ui.OnListActionListener;
import dk.caldetor.android.utility.PreferenceDataManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Lists the latest calls, grouped by day
 */
public class LatestFragment extends Fragment implements OnListActionListener {

	/** Reference to callbacks to be fired on list item actions */
	private OnContactsListActionListener mListener;
	/** Reference to the listview */
	private ExpandableListView mList;
	/** Adapter for accessing the data in the listview */
	private ContactsAdapter mAdapter;

	/**
	 * Factory method for constructing the fragment
	 * 
	 * @return New instance
	 */
	public static LatestFragment newInstance() {
		return new LatestFragment();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// A host activity that does not implement OnContactsListActionListener fails at attach
			// time with a message naming the interface, not later at the first click.
			mListener = (OnContactsListActionListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnContactsListActionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called and the clear-history action appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_contacts_list, container, false);

		mList = (ExpandableListView) view.findViewById(R.id.list);
		// The adapter starts with empty lists; updateList fills it on every resume.
		mAdapter = new ContactsAdapter(getActivity(), new ArrayList<ContactGroup>(), new ArrayList<ContactGroup>(), this, ContactsAdapter.LATEST_SETUP);
		mList.setAdapter(mAdapter);
		TextView empty = (TextView) view.findViewById(R.id.when_empty);
		mList.setEmptyView(empty);
		mList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
				// Returning true consumes group clicks, so tapping a day header never collapses
				// it.
				return true;
			}
		});
		mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
				Contact contact = mAdapter.getClickedChild(groupPosition, childPosition);
				// Clicks on entries without an mUID are ignored.
				if (contact.mUID != null) {
					mListener.onListItemClicked(contact, mAdapter.isExternal());
				}
				return true;
			}
		});
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
		swipeRefreshLayout.setEnabled(false);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The list is rebuilt on every resume, so calls saved to history while the fragment was
		// paused appear.
		updateList();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		Activity activity = getActivity();
		// setUserVisibleHint can run before the fragment is attached, when there is no activity to
		// title.
		if (activity == null) return;
		if (isVisibleToUser) {
			activity.setTitle(R.string.toolbar_tab_latest);
		}
	}

	/**
	 * Will build up the entire data model and update the list accordingly
	 */
	private void updateList() {
		ArrayList<ContactGroup> items = createData();
		mAdapter.updateData(items, new ArrayList<ContactGroup>(), false);
		// Every group is expanded after each rebuild, because group clicks are consumed and the
		// user cannot expand them.
		for (int i = 0; i < mAdapter.getGroupCount(); i++) {
			mList.expandGroup(i);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_latest, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_clear) {
			PreferenceDataManager.clearCallHistory(getActivity());
			updateList();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onGroupActionButtonClicked(ContactGroup group) {
	}

	/**
	 * Find a match between a phone number and any of Contacts' 3 phone numbers
	 *
	 */
	private Contact findContactMatch(Contact[] contacts, String lastCallPhonenbr) {
		// Returns null when nothing matches. When several contacts share the number, the last one
		// in the array wins. Comparison ignores case.
		Contact retval = null;
		// A list that is not stored, or stored empty, parses to null and matches nothing.
		if (contacts == null) {
			return null;
		}

		for(Contact c: contacts) {
			if (c.mMobile.equalsIgnoreCase(lastCallPhonenbr) || c.mMobile2.equalsIgnoreCase(lastCallPhonenbr) || c.mPhone.equalsIgnoreCase(lastCallPhonenbr)) {
				retval = c;
			}
		}

		return retval;
	}

	/**
	 * Creates all the data for populating the list
	 *
	 * @return Arraylist of all data
	 */
	private ArrayList<ContactGroup> createData() {

		ArrayList<ContactGroup> list = new ArrayList<>();

		ArrayList<Contact> callList = new ArrayList<>();
		ArrayList<LatestElement> callListOld = PreferenceDataManager.getCallHistory(getActivity());

		String contactsJson = PreferenceDataManager.getContacts(getActivity());
		String externalContactsJson = PreferenceDataManager.getExternalContacts(getActivity());

		Gson gson = new Gson();
		Contact[] employees = gson.fromJson(contactsJson, Contact[].class);
		Contact[] externals = gson.fromJson(externalContactsJson, Contact[].class);

		for (LatestElement call : callListOld) {

			Contact contact = findContactMatch(employees, call.mLastCallNumber);
			// Employees are searched first, so an employee match takes precedence over an external
			// contact with the same number.
			if(contact == null) contact = findContactMatch(externals, call.mLastCallNumber);

			if (contact == null) {
				// Unknown numbers still get a row, as a blank Contact carrying only the number and
				// time.
				contact = new Contact();
			} else {
				// Each row keeps its own call's number and time, so it gets its own copy.
				contact = gson.fromJson(gson.toJson(contact), Contact.class);
			}

			contact.mLastCallNumber = call.mLastCallNumber;
			contact.mCallTime = call.mCallTime;

			callList.add(contact);
		}

		Calendar today = Calendar.getInstance();
		Calendar limit = Calendar.getInstance();
		// The limit is six days ago, so today plus the six days before it are labelled by weekday.
		limit.add(Calendar.DAY_OF_YEAR, -6);
		Calendar date = Calendar.getInstance();

		ContactGroup contactGroup;
		SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd/MM", Locale.getDefault());
		SimpleDateFormat fullDateFormat = new SimpleDateFormat("dd/MM-yyyy", Locale.getDefault());
		SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());

		// Sort by reverse date
		Collections.sort(callList, new Comparator<Contact>() {
			@Override
			public int compare(Contact contact1, Contact contact2) {
				return(Long.valueOf(contact2.mCallTime).compareTo(contact1.mCallTime));
			}
		});

		String department;

		for (Contact call : callList) {
			date.setTimeInMillis(call.mCallTime);
			// Labels: today; other year gives dd/MM-yyyy; earlier than the limit in the same year
			// gives dd/MM; otherwise the weekday. For example, on day 100 the limit is day 94, so
			// day 93 shows dd/MM and days 94 to 99 show a weekday. In early January the limit
			// falls in the previous year, so every earlier call this year gets a weekday.
			if (date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) && date.get(Calendar.YEAR) == today.get(Calendar.YEAR) ) {
				department = getString(R.string.latest_today);
			} else if (date.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
				department = fullDateFormat.format(date.getTime());
			} else if (limit.get(Calendar.YEAR) == date.get(Calendar.YEAR)
					&& date.get(Calendar.DAY_OF_YEAR) < limit.get(Calendar.DAY_OF_YEAR)) { // Before the 7 last days
				department = dayMonthFormat.format(date.getTime());
			} else { // One of the last week days
				department = weekdayFormat.format(date.getTime());
				// Upper-cases the first letter, because the locale may return weekday names in
				// lower case.
				department = department.substring(0, 1).toUpperCase() + department.substring(1);
			}

			// Groups are keyed by their label, compared ignoring case.
			if ((contactGroup = getGroup(list, department)) != null) {
				contactGroup.mPeople.add(call);
			} else { // New department
				contactGroup = new ContactGroup();
				contactGroup.mDepartment = department;
				contactGroup.mPeople.add(call);
				list.add(contactGroup);
			}
		}

		return handleDuplicates(list);
	}

	/**
	 * This will clean up each days list of entries (groups) to contain no duplicate numbers. Only the first entry
	 * of each number survives, and it counts how many duplicates there were.
	 *
	 * @param groups Arraylist containing sub-lists
	 * @return The cleaned up version of the same list
	 */
	private ArrayList<ContactGroup> handleDuplicates(ArrayList<ContactGroup> groups) {
		// Calls arrive newest first, so the surviving entry per number is the newest call of that
		// day, and later matches raise its day count.
		ArrayList<ContactGroup> returnList = new ArrayList<>();

		// Iterate days
		for (ContactGroup group : groups) {
			ContactGroup slimmedGroup = new ContactGroup();
			slimmedGroup.mDepartment = group.mDepartment;
			// The group is added before filling, so it stays in the list even if every call in it
			// was already marked and it ends up empty.
			returnList.add(slimmedGroup);

			// Iterate calls on this day
			for (Contact call : group.mPeople) {
				// Marks live on the Contact objects, so an instance seen once is not counted again
				// in any later group.
				if (call.isMarked()) {
					continue; // Already processed
				}

				boolean addCall = true;

				// Iterate all items in the returnlist
				for (Contact added : slimmedGroup.mPeople) {
					// Duplicates are matched by dialled number, ignoring case, not by contact
					// identity.
					if (added.mLastCallNumber.equalsIgnoreCase(call.mLastCallNumber)) {
						added.incrementDayCalls();
						addCall = false;
					}
				}
				call.setMark(true); // Marked so as to avoid comparison again
				if (addCall) {
					slimmedGroup.mPeople.add(call);
				}
			}
		}

		return returnList;
	}

	/**
	 * Check the list (Array) of current "days" if parameter department matches any of the items. If not, return null
	 *
	 * @param groups List containing all "days"
	 * @param department Department-name, aka, day, month, etc
	 * @return ContactGroup matching department
	 */
	private ContactGroup getGroup(ArrayList<ContactGroup> groups, String department) {
		for (ContactGroup group : groups) {
			if (group.mDepartment.equalsIgnoreCase(department)) return group;
		}
		return null;
	}
}
