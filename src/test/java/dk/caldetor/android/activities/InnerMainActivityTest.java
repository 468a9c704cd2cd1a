/*
 * Tests of the main screen and the screens it opens. Every secondary screen must finish on the up
 * arrow without starting server communication. The main screen registers for push, shows three
 * tabs and opens the call pad. A pending-forward popup dials the chosen number, and waiting-list
 * extras raise a call or info dialog once. Started services are drained between steps so each
 * check sees only new starts.
 */
package dk.caldetor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import dk.caldetor.android.Harness;
import dk.caldetor.android.R;
import dk.caldetor.android.utility.PreferenceDataManager;
import dk.caldetor.android.utility.GcmBroadcastReceiverTest;
import dk.caldetor.android.utility.ServerCommunicationService;
import dk.caldetor.android.utility.callmanagement.RestartService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InnerMainActivityTest {

    @Rule
    public final Harness harness = new Harness();

    /**
     * Pops every queued started-service intent from the application shadow and returns their class
     * names in order. This empties the queue, so a later call sees only services started after it.
     */
    private static List<String> takeStartedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(Harness.app()).getNextStartedService()) != null) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void upArrowLeavesEachScreen() throws Exception {
        harness.verify("u1");
        // Parallel to types below: intent i launches types[i]. ContactDetailActivity gets a whole
        // contact as Gson JSON under "user_id", while the others get a plain id, coordinates or
        // nothing.
        Intent[] screens = {
                new Intent().putExtra("user_id", new Gson().toJson(PreferenceDataManager.getUserInformation(Harness.app(), "u2"))),
                new Intent().putExtra("user_id", "u1"), new Intent(), new Intent(), new Intent(),
                new Intent().putExtra("user_id", "u2"),
                new Intent().putExtra("gpslatitude", 55.5).putExtra("gpslongitude", 12.25),
                new Intent(), new Intent()};
        Class<?>[] types = {ContactDetailActivity.class, ChangeStatusActivity.class, ChangeColorActivity.class,
                AboutActivity.class, NewsActivity.class, CalendarActivity.class, MapFullScreen.class,
                PickUserActivity.class, TabOrderActivity.class};
        for (int i = 0; i < types.length; i++) {
            // asSubclass turns the Class into an Activity type for buildActivity, and setClass
            // points each intent at its screen.
            Activity screen = Robolectric.buildActivity(types[i].asSubclass(Activity.class),
                    screens[i].setClass(Harness.app(), types[i])).setup().get();
            // Clicking android.R.id.home simulates the up arrow. The class name is the assertion
            // message, so a failure names the screen.
            assertTrue(types[i].getSimpleName(), shadowOf(screen).clickMenuItem(android.R.id.home));
            assertTrue(types[i].getSimpleName(), screen.isFinishing());
        }
        // None of the screens, opened and left, started the server communication service.
        assertFalse(takeStartedServices().contains(ServerCommunicationService.class.getName()));
    }

    @Test
    public void mainScreenShowsTabsRegistersForPushAndOpensTheCallPad() throws Exception {
        harness.verify("u1");
        InnerMainActivity activity = Robolectric.buildActivity(InnerMainActivity.class).setup().get();
        // Runs the queued services so push registration completes before the id is compared.
        Harness.runServices();

        // The stored registration id must equal what GCM returns for the same sender id string.
        assertEquals(GoogleCloudMessaging.getInstance(activity).register("734187566340"), GCMActivity.getRegistrationId(activity));
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Groups", pager.getAdapter().getPageTitle(2));
        // The tab strip's first child holds one view per tab, so child 2 is the third tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        // News is not among the three tabs, so asking for it leaves the page as it is.
        PreferenceDataManager.saveTabPosition(activity, 3, 15);
        // News is the saved item at position 3, beyond the three shown tabs, so the pager stays on
        // page 0.
        activity.onDrawerAction(R.id.menu_news);
        assertEquals(0, pager.getCurrentItem());
        strip.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        activity.findViewById(R.id.call_view).performClick();
        assertEquals(CallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pendingForwardPopupDialsTheChosenForward() throws Exception {
        harness.verify("u1");
        // Parallel to choice: item 0 dials 4, item 1 dials 2, item 2 dials 1.
        String[] numbers = {"4", "2", "1"};
        for (int choice = 0; choice < 3; choice++) {
            // The flag is set again on every pass because choices 0 and 2 clear it.
            PreferenceDataManager.savePopupPending(Harness.app(), true);
            Robolectric.buildActivity(InnerMainActivity.class).setup();
            Harness.idle();
            // Drains services started during setup so the check below sees only what the choice
            // started.
            takeStartedServices();
            Harness.chooseItem(choice);

            Intent call = shadowOf(Harness.app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:" + numbers[choice], call.getDataString());
            // Only choice 1 keeps the popup pending and starts RestartService.
            assertEquals(choice == 1, PreferenceDataManager.isPopupPending(Harness.app()));
            assertEquals(choice == 1, takeStartedServices().contains(RestartService.class.getName()));
        }
        PreferenceDataManager.savePopupPending(Harness.app(), true);
        Robolectric.buildActivity(InnerMainActivity.class).setup();
        Harness.idle();
        // The negative button places no call and clears the pending flag.
        Harness.dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        Harness.idle();
        assertFalse(PreferenceDataManager.isPopupPending(Harness.app()));
    }

    @Test
    public void waitingListExtrasShowACallDialogOrAnInfoDialog() throws Exception {
        harness.verify("u1");
        // With both extras the screen shows a dialog that calls the waiting number.
        Intent intent = new Intent(Harness.app(), InnerMainActivity.class)
                .putExtra("waiting_number", "+4520000002").putExtra("waiting_notification", "Bo Nielsen is free");
        ActivityController<InnerMainActivity> controller = Robolectric.buildActivity(InnerMainActivity.class, intent).setup();
        Harness.idle();
        GcmBroadcastReceiverTest.assertCallDialogDialsBo();
        int shown = ShadowDialog.getShownDialogs().size();
        // Pausing and resuming shows no new dialog, so the extras are handled once and not on
        // every resume.
        controller.pause().resume();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // With only the notification text, an info dialog appears whose positive button is hidden.
        intent = new Intent(Harness.app(), InnerMainActivity.class).putExtra("waiting_notification", "Bo Nielsen is free");
        Robolectric.buildActivity(InnerMainActivity.class, intent).setup();
        Harness.idle();
        assertEquals("Bo Nielsen is free", Harness.dialog().getContentView().getText().toString());
        assertTrue(Harness.dialog().isShowing());
        assertEquals(View.GONE, Harness.dialog().getActionButton(DialogAction.POSITIVE).getVisibility());
    }
}
