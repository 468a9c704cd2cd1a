/*
 * Plain Gson target. The times stay strings, so any date arithmetic must parse them first.
 */
package dk.caldetor.android.data;

import com.google.gson.annotations.SerializedName;

/**
 * A calendar event of a contact; times are "yyyy-MM-ddTHH:mm".
 */
public class CalendarEvent {
    @SerializedName("start")
    public String mStartTime;
    @SerializedName("end")
    public String mEndTime;
    @SerializedName("subject")
    public String mSubject;
}
