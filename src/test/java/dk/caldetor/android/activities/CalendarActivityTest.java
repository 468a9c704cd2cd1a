/*
 * Checks how the calendar screen lays out a contact's events. shown renders the expandable list as
 * text, with one header per day and one start|end|text|end-date row per event. The tests compare
 * that text with the stub server's events, or with status data edited and saved by hand.
 */
package dk.caldetor.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import dk.caldetor.android.Harness;
import dk.caldetor.android.R;
import dk.caldetor.android.utility.CommunicationManager;
import dk.caldetor.android.utility.PreferenceDataManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

    @Rule
    public final Harness harness = new Harness();

    private static String shown(String uid) {
        Intent intent = new Intent(Harness.app(), CalendarActivity.class).putExtra("user_id", uid);
        // The user_id extra picks whose events are shown; here the logged-in user is u2 and the
        // shown one is u1.
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
        ExpandableListView list = activity.findViewById(R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder text = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Views are made straight from the adapter, so groups need not be expanded on screen.
            text.append(text(adapter.getGroupView(g, true, null, list), R.id.header_title)).append('\n');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                text.append(text(row, R.id.calendar_start_time)).append('|').append(text(row, R.id.calendar_end_time))
                        .append('|').append(text(row, R.id.calendar_text)).append('|')
                        .append(text(row, R.id.calendar_right_end_date)).append('\n');
            }
        }
        return text.toString();
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A hidden field reads as "-" and an empty visible one as nothing, so "22:00||Trip" means
        // the end time is shown but blank.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    @Test
    public void eventsAreGroupedByDay() throws Exception {
        harness.verify("u2");
        assertEquals("Monday the 7 January\n"
                + "09:00|10:00|Sales meeting|-\n"
                + "13:00|14:30|Customer visit|-\n"
                + "Tuesday the 8 January\n"
                + "11:00|11:30|One-to-one|-\n", shown("u1"));
    }

    @Test
    public void eventsOverSeveralDaysGetStartAndEndRowsInDateOrder() throws Exception {
        harness.verify("u2");
        // Fetches the status JSON directly with the saved hash, adds events and saves it back, so
        // the screen reads the edited data.
        JSONObject status = new JSONObject(CommunicationManager.getDataWithHTTPGet(
                "http://api.portal.example/v5/status?u=examplecorp&h=" + PreferenceDataManager.getLoginHash(Harness.app())));
        JSONArray events = status.getJSONArray("contacts").getJSONObject(0).getJSONArray("events");
        events.put(new JSONObject("{start: '2030-01-09T08:00', end: '2030-01-10T12:00', subject: 'Fair'}"));
        // Trip is added after Fair, and within a day rows keep the array order rather than time
        // order: on 9 January, Fair's 08:00 start comes before Trip's 06:00 end.
        events.put(new JSONObject("{start: '2030-01-05T22:00', end: '2030-01-09T06:00', subject: 'Trip'}"));
        events.put(new JSONObject("{start: '2030-12-30T16:00', end: '2031-01-02T08:00', subject: 'Holiday'}"));
        // Holiday crosses the new year and Course spans a whole year, so their end rows fall after
        // every 2030 day.
        events.put(new JSONObject("{start: '2030-01-08T09:00', end: '2031-01-08T10:00', subject: 'Course'}"));
        PreferenceDataManager.saveStatusData(Harness.app(), status);

        // An event spanning days gets a start row on its first day, with a blank end time and
        // "Ends d/m/yy " on the right. It also gets an end row on its last day, with "Ends" as the
        // start time. Headers carry no year.
        assertEquals("Saturday the 5 January\n"
                + "22:00||Trip|Ends 9/1/30 \n"
                + "Monday the 7 January\n"
                + "09:00|10:00|Sales meeting|-\n"
                + "13:00|14:30|Customer visit|-\n"
                + "Tuesday the 8 January\n"
                + "11:00|11:30|One-to-one|-\n"
                + "09:00||Course|Ends 8/1/31 \n"
                + "Wednesday the 9 January\n"
                + "08:00||Fair|-\n"
                + "Ends|06:00|Trip|-\n"
                + "Thursday the 10 January\n"
                + "Ends|12:00|Fair|-\n"
                + "Monday the 30 December\n"
                + "16:00||Holiday|Ends 2/1/31 \n"
                + "Thursday the 2 January\n"
                + "Ends|08:00|Holiday|-\n"
                + "Wednesday the 8 January\n"
                + "Ends|10:00|Course|-\n", shown("u1"));
    }
}
