/*
 * Simulates a push message that carries a waiting number and notification text. It checks that the
 * app ends up showing a dialog offering to call that number, both when a screen is open and when
 * the app is marked closed.
 */
package dk.caldetor.android.utility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;

import dk.caldetor.android.Harness;
import dk.caldetor.android.activities.ChangeColorActivity;
import dk.caldetor.android.activities.InnerMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {

    @Rule
    public final Harness harness = new Harness();

    /**
     * The broadcast uses the C2DM RECEIVE action with the app's package as its category; idling
     * lets the receiver handle it before the test checks anything.
     */
    private static void push() {
        Harness.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("dk.caldetor.android")
                .putExtra("waiting_number", "+4520000002").putExtra("waiting_notification", "Bo Nielsen is free"));
        Harness.idle();
    }

    /**
     * Shared check: the dialog shows the notification text, and its positive button starts
     * ACTION_CALL to the pushed number.
     */
    public static void assertCallDialogDialsBo() {
        assertEquals("Bo Nielsen is free", Harness.dialog().getContentView().getText().toString());
        Harness.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Harness.idle();
        Intent call = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+4520000002", call.getDataString());
    }

    @Test
    public void pushWhileTheAppIsOpenAsksOnTheOpenScreenToCall() throws Exception {
        harness.verify("u1");
        Robolectric.buildActivity(ChangeColorActivity.class).setup();

        push();
        assertCallDialogDialsBo();
    }

    @Test
    public void pushWhileTheAppIsClosedOpensTheMainScreenWhichAsksToCall() throws Exception {
        harness.verify("u1");
        // When the app is marked closed, the receiver starts InnerMainActivity; the test builds
        // that activity from the started intent so that the dialog appears there.
        PreferenceDataManager.setApplicationClosed(Harness.app(), true);

        push();
        Intent main = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(InnerMainActivity.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(InnerMainActivity.class, main).setup();
        Harness.idle();
        assertCallDialogDialsBo();
    }
}
