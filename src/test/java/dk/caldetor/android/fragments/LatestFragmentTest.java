/*
 * Fills the call history either by placing calls from the dial pad through CallUtility or by
 * writing JSON straight into the settings store, then reads the latest-calls list back. Rows are
 * grouped by day with today first. Each number appears once per day, and the local and +45 forms
 * of a number count as one.
 */
package dk.caldetor.android.fragments;

import static dk.caldetor.android.fragments.ContactsListFragmentTest.flat;
import static dk.caldetor.android.fragments.ContactsListFragmentTest.groups;
import static dk.caldetor.android.fragments.ContactsListFragmentTest.layout;
import static dk.caldetor.android.fragments.ContactsListFragmentTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.Gson;

import dk.caldetor.android.Harness;
import dk.caldetor.android.R;
import dk.caldetor.android.activities.CallActivity;
import dk.caldetor.android.data.LatestElement;
import dk.caldetor.android.utility.PreferenceDataManager;
import dk.caldetor.android.utility.callmanagement.CallUtility;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LatestFragmentTest {

    @Rule
    public final Harness harness = new Harness();

    private LatestFragment fragment;

    /**
     * Puts tab item 13 at position 1 before building page 1, so that page holds this fragment; the
     * list is then read from its view.
     */
    private ExpandableListView latest() {
        PreferenceDataManager.saveTabPosition(Harness.app(), 1, 13);
        fragment = page(LatestFragment.class, 1);
        return fragment.getView().findViewById(R.id.list);
    }

    /**
     * Joins a row's primary and secondary text, for example "Bo Nielsen | Mobile".
     */
    private static String row(ExpandableListView list, int group, int child) {
        TextView name = list.getChildAt(flat(list, group, child)).findViewById(R.id.contact_item_prim_text);
        TextView number = list.getChildAt(flat(list, group, child)).findViewById(R.id.contact_item_sec_text);
        return name.getText() + " | " + number.getText();
    }

    @Test
    public void callsFromThePadAreListedForTodayOncePerNumberUntilCleared() throws Exception {
        harness.verify("u1");
        CallActivity pad = Robolectric.buildActivity(CallActivity.class).setup().get();
        // Calls are ordered by time, so each gets its own millisecond.
        CallUtility.startCallIntent(pad, "20000002");
        Thread.sleep(2);
        CallUtility.startCallIntent(pad, "12345678");
        Thread.sleep(2);
        CallUtility.startCallIntent(pad, "+4520000002");

        ExpandableListView list = latest();
        // Three calls give two rows: the local and +45 forms of Bo's mobile merge into one row,
        // and 12345678 is shown with +45 added and no name.
        assertEquals(Arrays.asList("Today: Bo Nielsen "), groups(list));
        assertEquals("Bo Nielsen | Mobile", row(list, 0, 0));
        assertEquals("No name | +4512345678", row(list, 0, 1));

        // Clearing empties both the visible list and the stored history.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear));
        assertTrue(groups(list).isEmpty());
        assertTrue(PreferenceDataManager.getCallHistory(Harness.app()).isEmpty());
    }

    @Test
    public void eachDayListsItsOwnCallsOnePerNumber() throws Exception {
        harness.verify("u1");
        long now = System.currentTimeMillis();
        // 86400000 ms is one day, so three calls fall on yesterday (two of them to the same
        // number) and one falls on today.
        LatestElement[] calls = {call(now - 86400000L, "+4520000002"), call(now - 86400000L, "+4570000002"),
                call(now - 86400000L, "+4520000002"), call(now, "+4520000002")};
        // Writes the history straight to the call_history key in PREFS_SETTINGS as a JSON array of
        // LatestElement, bypassing the dial pad.
        Harness.app().getSharedPreferences(PreferenceDataManager.PREFS_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("call_history", new Gson().toJson(calls)).commit();

        ExpandableListView list = latest();
        assertEquals(2, groups(list).size());
        assertEquals("Today: Bo Nielsen", groups(list).get(0));
        // Group 1 is yesterday: its repeated mobile call appears once, followed by the landline.
        assertEquals("Bo Nielsen | Mobile", row(list, 1, 0));
        assertEquals("Bo Nielsen | Landline", row(list, 1, 1));
    }

    /**
     * Only the time and the number are set; every other field keeps its default.
     */
    private static LatestElement call(long time, String number) {
        LatestElement call = new LatestElement();
        call.mCallTime = time;
        call.mLastCallNumber = number;
        return call;
    }
}
