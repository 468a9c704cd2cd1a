/*
 * Shows one user's calendar events as an expandable list grouped by day, on top of the
 * broadcast-dialog behavior it inherits. onCreate builds the groups through createCalendarData,
 * which reads the user id from the launching intent and turns each event into one or two items.
 * addToGroup files each item under a day key made by generateGroupKey, collecting them in
 * mListGroupHashMap. The groups are then sorted by timestamp, handed to CalendarAdapter, and all
 * expanded. Clicks on groups and children are consumed, so the list stays fully open.
 */
package dk.caldetor.android.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import dk.caldetor.android.R;
import dk.caldetor.android.data.CalendarEvent;
import dk.caldetor.android.data.CalendarListGroup;
import dk.caldetor.android.data.CalendarListItem;
import dk.caldetor.android.data.ColorFlags;
import dk.caldetor.android.ui.CalendarAdapter;
import dk.caldetor.android.utility.PreferenceDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class CalendarActivity extends BroadcastDialogActivity {
    /**
     * Intent extra naming the user whose events are listed; it is passed straight to
     * PreferenceDataManager.getUserInformation.
     */
    public static final String USER_ID_KEY = "user_id";

    /**
     * Day groups keyed by their display header text; the map is recreated on each
     * createCalendarData call.
     */
    private HashMap<String, CalendarListGroup> mListGroupHashMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up.
        ColorFlags.setTheme(this);
        setContentView(R.layout.activity_calendar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(R.string.toolbar_calendar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));

        ExpandableListView calendarList = (ExpandableListView) findViewById(R.id.list);
        TextView emptyView = (TextView) findViewById(R.id.when_empty);
        calendarList.setEmptyView(emptyView);

        ArrayList<CalendarListGroup> data = createCalendarData();
        CalendarAdapter calendarAdapter = new CalendarAdapter(this, data);

        // Returning true consumes the click, which stops the list from collapsing the groups
        // expanded below.
        calendarList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                // Do nothing.
                return true;
            }
        });

        calendarList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // Do nothing.
                return true;
            }
        });

        calendarList.setAdapter(calendarAdapter);
        // Expansion happens after setAdapter because the group count comes from the adapter.
        for (int i = 0; i < calendarAdapter.getGroupCount(); i++) {
            calendarList.expandGroup(i);
        }
    }


    /**
     * The method creates the data, saved in mListGroupHashMap, as a structured way to be shown
     * in the ListView.
     *
     * @return List with two level data, where the first level is used to determine the ListView
     * groups, and the second level the individual items.
     */
    private ArrayList<CalendarListGroup> createCalendarData() {
        mListGroupHashMap = new HashMap<>();

        String userId = getIntent().getStringExtra(USER_ID_KEY);

        // Event time strings are read by position: year at 0-4, month at 5-7, day at 8-10, and
        // hours and minutes at 11-16, so any shorter string throws.
        for (CalendarEvent event : PreferenceDataManager.getUserInformation(this, userId).mEvents) {
            DateTime startDateTime = createDateTime(event.mStartTime);
            DateTime endDateTime = createDateTime(event.mEndTime);
            // The same date gives one REGULAR item. At least two days later gives a LONG_START
            // item with the end date plus a LONG_END item on the end day. Ending the next day
            // gives TWO_DAY items, with no end text on the first.
            int days = Days.daysBetween(startDateTime.toLocalDate(), endDateTime.toLocalDate()).getDays();
            if (days == 0) {
                CalendarListItem item = new CalendarListItem();
                item.mStartTime = event.mStartTime.substring(11, 16);
                item.mEndTime = event.mEndTime.substring(11, 16);
                item.mSubject = event.mSubject;
                item.mType = CalendarListItem.CalItemType.REGULAR;
                addToGroup(startDateTime, item);
            } else if (days > 1) {
                // More than two days.
                CalendarListItem startItem = new CalendarListItem();
                startItem.mStartTime = event.mStartTime.substring(11, 16);
                // The end falls two or more days later, so the start item names the end date
                // instead of an end time.
                startItem.mEndTime = generateLongEndText(endDateTime);
                startItem.mSubject = event.mSubject;
                startItem.mType = CalendarListItem.CalItemType.LONG_START;
                addToGroup(startDateTime, startItem);

                CalendarListItem endItem = new CalendarListItem();
                endItem.mStartTime = getString(R.string.calendar_ends);
                endItem.mEndTime = event.mEndTime.substring(11, 16);
                endItem.mSubject = event.mSubject;
                endItem.mType = CalendarListItem.CalItemType.LONG_END;
                // The end item goes into the end day's group, so one event can appear under two
                // days; any days in between get no item.
                addToGroup(endDateTime, endItem);
            } else {
                // Only two days.
                CalendarListItem startItem = new CalendarListItem();
                startItem.mStartTime = event.mStartTime.substring(11, 16);
                // Left empty because the next day's group shows the TWO_DAY_END item with the end
                // time.
                startItem.mEndTime = "";
                startItem.mSubject = event.mSubject;
                startItem.mType = CalendarListItem.CalItemType.TWO_DAY_START;
                addToGroup(startDateTime, startItem);

                CalendarListItem endItem = new CalendarListItem();
                endItem.mStartTime = getString(R.string.calendar_ends);
                endItem.mEndTime = event.mEndTime.substring(11, 16);
                endItem.mSubject = event.mSubject;
                endItem.mType = CalendarListItem.CalItemType.TWO_DAY_END;
                addToGroup(endDateTime, endItem);
            }
        }

        // HashMap values come back in no fixed order, so the groups are sorted by mDate to put the
        // days in date order.
        ArrayList<CalendarListGroup> groups = new ArrayList<>(mListGroupHashMap.values());
        Collections.sort(groups, new Comparator<CalendarListGroup>() {
            @Override
            public int compare(CalendarListGroup o1, CalendarListGroup o2) {
                return Long.valueOf(o1.mDate).compareTo(o2.mDate);
            }
        });
        return groups;
    }

    private DateTime createDateTime(String dateTimeString) {
        // Malformed digits throw NumberFormatException, and strings shorter than ten characters
        // throw StringIndexOutOfBoundsException.
        int year = Integer.parseInt(dateTimeString.substring(0, 4));
        int month = Integer.parseInt(dateTimeString.substring(5, 7));
        int day = Integer.parseInt(dateTimeString.substring(8, 10));
        // Only the date fields are replaced on the current instant, so every group carries the
        // same time of day and sorting by millis orders by day.
        return new DateTime().withYear(year).withMonthOfYear(month).withDayOfMonth(day);
    }

    private void addToGroup(DateTime dateTime, CalendarListItem item) {
        String mapKey = generateGroupKey(dateTime);
        // The first item for a day creates the group and fixes its mDate; later items are appended
        // in the order the events are read.
        if (!mListGroupHashMap.containsKey(mapKey)) {
            CalendarListGroup listGroup = new CalendarListGroup();
            listGroup.mDisplayDate = mapKey;
            listGroup.mDate = dateTime.getMillis();
            listGroup.mCalendarItems.add(item);
            mListGroupHashMap.put(mapKey, listGroup);
        } else {
            mListGroupHashMap.get(mapKey).mCalendarItems.add(item);
        }
    }

    private String generateLongEndText(DateTime endDateTime) {
        String endText = getString(R.string.calendar_ends);
        // The ends text is followed by the end date as day, month and two-digit year, without
        // leading zeros, padded with spaces.
        return endText + uppercaseFirstLetter(endDateTime.toString(" d/M/YY ", Locale.getDefault()));
    }

    private String generateGroupKey(DateTime dateTime) {
        // The weekday name, the localized joining word and the localized date pattern form the
        // header text; equal days give equal text, so it also works as the grouping key.
        return uppercaseFirstLetter(dateTime.toString("EEEE", Locale.getDefault()))
                + getString(R.string.calendar_the)
                + dateTime.toString(getString(R.string.calendar_date_pattern), Locale.getDefault());
    }

    /**
     * Used to make sure that the first letter of the supplied string is uppercase.
     *
     * @param text The text to alter, so it starts with an uppercase
     * @return The text with fixed first letter.
     */
    private String uppercaseFirstLetter(String text) {
        // The text must be non-empty or substring throws; uppercasing uses the default locale.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
