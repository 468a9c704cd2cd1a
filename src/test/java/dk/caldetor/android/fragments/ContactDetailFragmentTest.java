/*
 * Robolectric tests of ContactDetailActivity with its detail fragment, both for the user's own
 * profile and for a colleague's. harness.verify chooses the signed-in user, and open starts the
 * screen for a contact. The tests click its views or menu, then call Harness.runServices so that
 * queued requests reach the harness server. onServer then refreshes and reads the contact back, so
 * every check covers the round trip and not only the screen. The helpers set up what the screen
 * reads from the platform: locate sets the GPS position, handle gives the package manager an app
 * for send intents, and locationAlarm finds the repeating location alarm.
 */
package dk.caldetor.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import dk.caldetor.android.Harness;
import dk.caldetor.android.R;
import dk.caldetor.android.activities.CalendarActivity;
import dk.caldetor.android.activities.ChangeStatusActivity;
import dk.caldetor.android.activities.ContactDetailActivity;
import dk.caldetor.android.activities.MapFullScreen;
import dk.caldetor.android.activities.UserSetupActivity;
import dk.caldetor.android.data.Contact;
import dk.caldetor.android.utility.AlarmReceiver;
import dk.caldetor.android.utility.CommunicationManager;
import dk.caldetor.android.utility.PreferenceDataManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailFragmentTest {

    @Rule
    public final Harness harness = new Harness();

    /**
     * An empty uid puts an empty user_id extra, which is how the own profile is opened. Otherwise
     * the extra is the stored Contact serialised by Gson, so the contact must already be in
     * preferences, which holds after verify.
     */
    private static ContactDetailActivity open(String uid) {
        String json = uid.isEmpty() ? "" : new Gson().toJson(PreferenceDataManager.getUserInformation(Harness.app(), uid));
        Intent intent = new Intent(Harness.app(), ContactDetailActivity.class)
                .putExtra("user_id", json).putExtra("is_external", false);
        ContactDetailActivity activity = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
        Harness.idle();
        return activity;
    }

    /**
     * Refreshing first makes the returned contact reflect what the server holds now, not just what
     * the screen saved locally.
     */
    private static Contact onServer(String uid) {
        Harness.refresh();
        return PreferenceDataManager.getUserInformation(Harness.app(), uid);
    }

    /**
     * Looks through the scheduled alarms for the one whose PendingIntent targets AlarmReceiver. It
     * returns null when none is scheduled, which lets a test prove that switching location off
     * cancelled the alarm.
     */
    private static PendingIntent locationAlarm() {
        AlarmManager alarms = (AlarmManager) Harness.app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(AlarmReceiver.class.getName())) {
                return alarm.operation;
            }
        }
        return null;
    }

    /**
     * Sets the last known GPS location on the LocationManager shadow. It must run before whatever
     * reads the position, such as the switch click or the alarm.
     */
    private static void locate(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf((LocationManager) Harness.app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void ownNotesAreSentAndShown() throws Exception {
        harness.verify("u1");
        ContactDetailActivity activity = open("");

        activity.findViewById(R.id.contact_detail_notes_container).performClick();
        ((EditText) Harness.dialog().getCustomView().findViewById(R.id.dialog_notes_edit)).setText("Away & back");
        Harness.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Running services delivers the saved note to the server before it is read back.
        Harness.runServices();

        assertEquals("Away & back", ((TextView) activity.findViewById(R.id.contact_detail_text)).getText().toString());
        assertEquals("Away & back", onServer("u1").mNotes);
    }

    @Test
    public void locationSwitchSendsAndRemovesThePosition() throws Exception {
        harness.verify("u1");
        // The position is set before the switch is turned on, so the first send carries 55.5,
        // 12.25.
        locate(55.5, 12.25);
        ContactDetailActivity activity = open("");

        activity.findViewById(R.id.contact_detail_location_switch).performClick();
        Harness.runServices();
        Contact me = onServer("u1");
        assertEquals(55.5, me.getLatitude(), 0);
        assertEquals(12.25, me.getLongitude(), 0);
        assertTrue(PreferenceDataManager.isUsingLocation(activity));

        // Moving the device and then firing the alarm by hand shows that the repeating update
        // reads the new position (56.0) instead of resending the old one.
        locate(56.0, 10.5);
        locationAlarm().send();
        Harness.runServices();
        assertEquals(56.0, onServer("u1").getLatitude(), 0);

        activity.findViewById(R.id.contact_detail_location_switch).performClick();
        Harness.runServices();
        // Switching off sets the stored latitude back to 0 and cancels the alarm.
        assertEquals(0, onServer("u1").getLatitude(), 0);
        assertNull(locationAlarm());
    }

    @Test
    public void rowsCallSendAndOpenTheirScreens() throws Exception {
        harness.verify("u2");
        // The colleague's page is viewed by another signed-in user. It has four option rows: child
        // 1 dials the phone number and child 3 sends mail.
        ContactDetailActivity activity = open("u1");
        ViewGroup rows = activity.findViewById(R.id.inner_contact_options);
        assertEquals(4, rows.getChildCount());
        assertEquals("sales,accounts,contracts", ((TextView) activity.findViewById(R.id.contact_detail_keyword)).getText().toString());

        rows.getChildAt(1).performClick();
        assertEquals("tel:+4530000001", next().getDataString());

        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+4520000001"));
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:anna.jensen@example.com"));
        // Without an app that resolves these SENDTO intents, the screen would have no target for
        // them. Registering both first lets the message button and the mail row start them.
        handle(sms);
        handle(mail);
        activity.findViewById(R.id.contact_msg_btn).performClick();
        assertEquals(sms.getData(), next().getData());
        rows.getChildAt(3).performClick();
        assertEquals(mail.getData(), next().getData());

        activity.findViewById(R.id.contact_status_container).performClick();
        Intent status = next();
        assertEquals(ChangeStatusActivity.class.getName(), status.getComponent().getClassName());
        assertEquals("u1", status.getStringExtra("user_id"));
        // The status screen gets the contact's current status as init_status, 0 here, with -1 only
        // as the fallback when the extra is missing.
        assertEquals(0, status.getIntExtra("init_status", -1));

        activity.findViewById(R.id.contact_detail_calendar).performClick();
        Intent calendar = next();
        assertEquals(CalendarActivity.class.getName(), calendar.getComponent().getClassName());
        assertEquals("u1", calendar.getStringExtra("user_id"));
    }

    /**
     * Each call takes one intent off the application's started-activity queue, so the calls must
     * follow the order of the clicks.
     */
    private static Intent next() {
        return shadowOf(Harness.app()).getNextStartedActivity();
    }

    /**
     * Adds a ResolveInfo for an outside package that matches exactly this intent.
     */
    private static void handle(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Send";
        shadowOf(Harness.app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void waitingListSwitchSendsTheFlagsAndShowsThemAgain() throws Exception {
        harness.verify("u1");
        ContactDetailActivity activity = open("u2");

        // The wait switch and then the status container are clicked, each followed by services.
        // The server ends with pending and status flags at 1 and the user-status flag at 0.
        activity.findViewById(R.id.contact_option_wait_switch).performClick();
        Harness.runServices();
        activity.findViewById(R.id.contact_option_wait_status_container).performClick();
        Harness.runServices();
        Contact u2 = onServer("u2");
        assertEquals(1, u2.mIsPendingForNotification);
        assertEquals(1, u2.mIsNotificationStatus);
        assertEquals(0, u2.mIsNotificationUserStatus);

        // Reopening builds the screen from the stored contact, so the switch and checkmarks show
        // the flags as saved rather than as they were left on screen.
        activity = open("u2");
        assertTrue(((SwitchCompat) activity.findViewById(R.id.contact_option_wait_switch)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contact_option_wait_mobile_checkmark).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.contact_option_wait_status_checkmark).getVisibility());

        // Turning the switch off again clears the pending flag on the server.
        activity.findViewById(R.id.contact_option_wait_switch).performClick();
        Harness.runServices();
        assertEquals(0, onServer("u2").mIsPendingForNotification);
    }

    @Test
    public void favouriteAndFavouriteNumberFromTheMenu() throws Exception {
        harness.verify("u1");
        ContactDetailActivity activity = open("u3");
        Contact u3 = PreferenceDataManager.getUserInformation(activity, "u3");

        // The favourite dialog's choices are picked by index. Choice 3 marks the contact as a
        // favourite and swaps the menu item for the remove item.
        shadowOf(activity).clickMenuItem(R.id.action_contact_favourite);
        Harness.chooseItem(3);
        assertTrue(PreferenceDataManager.isContactFavourite(activity, u3));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_contact_favourite_remove));

        shadowOf(activity).clickMenuItem(R.id.action_contact_favourite_remove);
        // Choice 1 stores that contact's second number as the favourite number, and a star shows
        // on the matching option row.
        Harness.chooseItem(1);
        assertEquals("+4530000003", PreferenceDataManager.getFavouriteNumber(activity, u3));
        ViewGroup rows = activity.findViewById(R.id.inner_contact_options);
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.contact_options_star).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_contact_favourite_remove);
        // Choice 0 clears the favourite number to an empty string while keeping the contact a
        // favourite. Choice 3 then removes the favourite and brings the add item back.
        Harness.chooseItem(0);
        assertEquals("", PreferenceDataManager.getFavouriteNumber(activity, u3));
        shadowOf(activity).clickMenuItem(R.id.action_contact_favourite_remove);
        Harness.chooseItem(3);
        assertFalse(PreferenceDataManager.isContactFavourite(activity, u3));
        assertNotNull(toolbar.getMenu().findItem(R.id.action_contact_favourite));
    }

    @Test
    public void mapOfAContactWithAPositionOpensTheFullMap() throws Exception {
        harness.verify("u2");
        // The location is set directly on the server while signed in as the colleague, since the
        // update needs that user's token. verify then switches to the viewer before the screen is
        // opened.
        CommunicationManager.getDataWithHTTPGet("http://api.status-service.example/v5/updatelocation?uid=u2&utok="
                + PreferenceDataManager.getUserToken(Harness.app()) + "&lat=55.5&lng=12.25");
        harness.verify("u1");
        ContactDetailActivity activity = open("u2");
        Fragment detail = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        GoogleMap map = ((SupportMapFragment) detail.getChildFragmentManager()
                .findFragmentById(R.id.contact_detail_map_container)).getGoogleMap();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.contact_detail_map_container).getVisibility());
        assertEquals(1, map.getMarkers().size());
        assertEquals(new LatLng(55.5, 12.25), map.getMarkers().get(0).getPosition());
        assertEquals("Bo Nielsen", map.getMarkers().get(0).getTitle());
        // A click anywhere on the map, not only on the marker, opens the full map with the
        // contact's coordinates and name.
        map.performClick(new LatLng(1, 1));
        Intent full = next();
        assertEquals(MapFullScreen.class.getName(), full.getComponent().getClassName());
        assertEquals(55.5, full.getDoubleExtra("gpslatitude", 0), 0);
        assertEquals(12.25, full.getDoubleExtra("gpslongitude", 0), 0);
        assertEquals("Bo Nielsen", full.getStringExtra("user_name"));
    }

    @Test
    public void ownProfileBirthdayCalendarSharingAndEdit() throws Exception {
        harness.verify("u3");
        // The birthday is set to today's month and day in a past year, and Locale.US keeps the
        // digits ASCII. Refreshing before open loads it into the stored contact, so the balloons
        // show.
        CommunicationManager.getDataWithHTTPGet("http://api.status-service.example/v5/setbirthday?uid=u3&utok="
                + PreferenceDataManager.getUserToken(Harness.app()) + "&birthday=1979-"
                + new SimpleDateFormat("MM-dd", Locale.US).format(new Date()));
        Harness.refresh();
        ContactDetailActivity activity = open("");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bDay_balloons_image).getVisibility());

        // The calendar switch toggles mShareCalendar on the server from 1 back to 0. While
        // sharing, the calendar row is visible.
        activity.findViewById(R.id.contact_detail_calendar_switch).performClick();
        Harness.runServices();
        assertEquals(1, onServer("u3").mShareCalendar);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contact_detail_calendar).getVisibility());
        activity.findViewById(R.id.contact_detail_calendar_switch).performClick();
        Harness.runServices();
        assertEquals(0, onServer("u3").mShareCalendar);

        shadowOf(activity).clickMenuItem(R.id.action_user_edit);
        // The edit menu item on the own profile starts the profile setup screen.
        assertEquals(UserSetupActivity.class.getName(), next().getComponent().getClassName());
    }
}
