/*
 * Plain holder. mCalendarItems starts empty, so a new day group never has a null item list.
 */
package dk.caldetor.android.data;

import java.util.ArrayList;

/**
 * One day of the calendar list: its shown date, its sort key in millis and its items.
 */
public class CalendarListGroup {
    public String mDisplayDate;
    public long mDate;
    public ArrayList<CalendarListItem> mCalendarItems = new ArrayList<>();
}
