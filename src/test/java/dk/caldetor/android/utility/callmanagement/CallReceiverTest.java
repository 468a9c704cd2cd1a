/*
 * Follows an incoming call: a ringing broadcast records the caller, and a contact detail screen
 * then offers to pass the call on. That action starts CallForwardService, places a call and later
 * reopens the main screen with a popup pending. An idle broadcast clears the recorded caller.
 */
package dk.caldetor.android.utility.callmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import dk.caldetor.android.Harness;
import dk.caldetor.android.R;
import dk.caldetor.android.activities.ContactDetailActivity;
import dk.caldetor.android.activities.InnerMainActivity;
import dk.caldetor.android.utility.PreferenceDataManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

    @Rule
    public final Harness harness = new Harness();

    /**
     * Sends a phone-state broadcast with the state and an incoming_number extra, which may be
     * null, and idles so the receiver runs.
     */
    private static void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra("incoming_number", number);
        Harness.app().sendBroadcast(intent);
        Harness.idle();
    }

    private static Intent nextActivity() {
        return shadowOf(Harness.app()).getNextStartedActivity();
    }

    @Test
    public void aCallInOffersTransferAndReopensTheAppAfterTheCall() throws Exception {
        harness.verify("u1");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+4511111111");
        assertEquals("+4511111111", PreferenceDataManager.getCallIn(Harness.app()));

        // The detail screen takes its contact as Gson JSON in user_id; u3 is used here.
        Intent intent = new Intent(Harness.app(), ContactDetailActivity.class).putExtra("user_id",
                new Gson().toJson(PreferenceDataManager.getUserInformation(Harness.app(), "u3")));
        ContactDetailActivity activity = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
        // Clearing here means the next started service is the one that the click starts.
        shadowOf(Harness.app()).clearStartedServices();
        View row = ((ViewGroup) activity.findViewById(R.id.inner_contact_options)).getChildAt(0);

        // The icon on the first option row starts CallForwardService and places a call to the
        // contact's number.
        row.findViewById(R.id.contact_options_image_generic).performClick();
        assertEquals(CallForwardService.class.getName(), shadowOf(Harness.app()).getNextStartedService().getComponent().getClassName());
        Intent call = nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+4520000003", call.getDataString());

        row.performClick();
        assertEquals("tel:+4520000003", nextActivity().getDataString());
        // Once the services run, a popup is marked pending and InnerMainActivity is started.
        Harness.runServices();
        assertTrue(PreferenceDataManager.isPopupPending(Harness.app()));
        assertEquals(InnerMainActivity.class.getName(), nextActivity().getComponent().getClassName());

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(PreferenceDataManager.getCallIn(Harness.app()));
        // Ringing without a number still stores a value: the fixed string "secret", not null.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        assertEquals("secret", PreferenceDataManager.getCallIn(Harness.app()));
    }
}
