/*
 * Follows the refresh chain: opening LoginActivity starts RefreshAlarmService, and a run pulls
 * fresh user data and schedules an alarm for RefreshAlarmReceiver 15 seconds later. The alarm
 * takes a wake lock and starts the service again. Stopping the activity breaks the chain.
 */
package dk.caldetor.android.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import dk.caldetor.android.Harness;
import dk.caldetor.android.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class RefreshAlarmServiceTest {

    @Rule
    public final Harness harness = new Harness();

    @Test
    public void refreshesOnAnAlarmChainUntilTheAppIsClosed() throws Exception {
        harness.verify("u1");
        // Clears the services started during verification, so the next one is the one that
        // LoginActivity starts.
        shadowOf(Harness.app()).clearStartedServices();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        AlarmManager alarms = (AlarmManager) Harness.app().getSystemService(Context.ALARM_SERVICE);

        Intent refresh = shadowOf(Harness.app()).getNextStartedService();
        assertEquals(RefreshAlarmService.class.getName(), refresh.getComponent().getClassName());
        String token = PreferenceDataManager.getUserToken(Harness.app());
        // Changes u1's notes on the status service, so the refresh can be seen to pull new data.
        CommunicationManager.getDataWithHTTPGet("http://api.status-service.example/v5/setnotes?uid=u1&utok=" + token + "&notes=Moved");
        // before and after bracket the run, so the alarm must land 15000 ms after some moment
        // inside it.
        long before = System.currentTimeMillis();
        Harness.runService(refresh);
        long after = System.currentTimeMillis();
        Harness.runServices();
        assertEquals("Moved", PreferenceDataManager.getUserInformation(Harness.app(), "u1").mNotes);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(RefreshAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(alarm.triggerAtTime >= before + 15000 && alarm.triggerAtTime <= after + 15000);
        alarm.operation.send();
        Harness.idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // peek leaves the restarted service queued, so it can be run after the activity stops.
        assertEquals(RefreshAlarmService.class.getName(), shadowOf(Harness.app()).peekNextStartedService().getComponent().getClassName());

        login.pause().stop();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Run after the activity has stopped, the queued service schedules no alarm, starts
        // nothing more and releases the wake lock.
        Harness.runService(shadowOf(Harness.app()).getNextStartedService());
        assertNull(shadowOf(Harness.app()).peekNextStartedService());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
