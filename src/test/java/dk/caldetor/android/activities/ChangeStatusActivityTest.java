/*
 * Exercises the status picker opened with init_status, user_id and init_end_date extras. Clicking
 * a list row sends the status through a background service and closes the screen. The end date can
 * be set through a DatePickerDialog or cleared with the remove button, and it is hidden when the
 * user is someone else. Results are checked by pulling server state back into preferences and
 * reading the stored contact.
 */
package dk.caldetor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import dk.caldetor.android.Harness;
import dk.caldetor.android.R;
import dk.caldetor.android.data.Contact;
import dk.caldetor.android.utility.PreferenceDataManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChangeStatusActivityTest {

    @Rule
    public final Harness harness = new Harness();

    /**
     * Sets the three extras the activity reads: the initial status index, the user id and the
     * initial end date string.
     */
    private static ChangeStatusActivity open(String uid, int status, String endDate) {
        Intent intent = new Intent(Harness.app(), ChangeStatusActivity.class)
                .putExtra("init_status", status).putExtra("user_id", uid).putExtra("init_end_date", endDate);
        return Robolectric.buildActivity(ChangeStatusActivity.class, intent).setup().get();
    }

    /**
     * Clicks a row, then runs the queued services, so the server update has happened before any
     * assertion.
     */
    private static void pick(ChangeStatusActivity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        shadowOf(list).performItemClick(position);
        Harness.runServices();
    }

    /**
     * refresh pulls current server data into preferences first. Reading the contact without it
     * would return the state from before the pick.
     */
    private static Contact onServer(String uid) {
        Harness.refresh();
        return PreferenceDataManager.getUserInformation(Harness.app(), uid);
    }

    @Test
    public void pickingOwnStatusSendsItWithTheEndDate() throws Exception {
        harness.verify("u1");
        ChangeStatusActivity activity = open("u1", 0, "2030-02-01");
        ListView list = activity.findViewById(R.id.list);
        assertEquals(4, list.getCount());
        // The checked row follows init_status, 0 here.
        assertEquals(0, list.getCheckedItemPosition());

        // Row 2 is stored as status 2 with the text "Away", and the end date from the intent goes
        // along with it.
        pick(activity, 2);

        assertTrue(activity.isFinishing());
        Contact me = onServer("u1");
        assertEquals(2, me.mUserStatus);
        assertEquals("Away", me.mUserStatusText);
        assertEquals("2030-02-01", me.mStatusExpires);
    }

    @Test
    public void endDateCanBePickedOrClearedAndAnotherUsersStatusHasNone() throws Exception {
        harness.verify("u1");
        ChangeStatusActivity activity = open("u1", 0, "2030-02-01");
        activity.findViewById(R.id.status_end_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based: 11 is December, shown as 2031-12-24.
        picker.updateDate(2031, 11, 24);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets posted callbacks run so the label shows the chosen date before it is read.
        Harness.idle();
        assertEquals("2031-12-24", ((TextView) activity.findViewById(R.id.status_end_date)).getText().toString());
        pick(activity, 1);
        assertEquals("2031-12-24", onServer("u1").mStatusExpires);

        activity = open("u1", 1, "2031-12-24");
        // Removing the end date makes the next pick send an empty expiry.
        activity.findViewById(R.id.status_end_date_remove).performClick();
        pick(activity, 3);
        assertEquals("", onServer("u1").mStatusExpires);

        // For another user (u4) the end-date container is hidden, yet the chosen status is still
        // sent for that user.
        activity = open("u4", 0, "");
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.status_end_date_container).getVisibility());
        pick(activity, 3);
        assertEquals(3, onServer("u4").mUserStatus);
    }
}
