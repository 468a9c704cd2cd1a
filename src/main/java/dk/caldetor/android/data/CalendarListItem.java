/*
 * Plain holder for a row's times and subject as strings, with mType telling which kind of row it
 * is.
 */
package dk.caldetor.android.data;

/**
 * One row of the calendar list. An event over several days gives a start row and an end row.
 */
public class CalendarListItem {

    public enum CalItemType {
        REGULAR, LONG_START, LONG_END, TWO_DAY_START, TWO_DAY_END
    }

    public String mStartTime;
    public String mEndTime;
    public String mSubject;
    public CalItemType mType;
}
