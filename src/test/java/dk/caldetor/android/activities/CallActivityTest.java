/*
 * Robolectric tests that drive the dial pad by clicking its key views and reading the ACTION_CALL
 * intent it starts. One test reaches the pad through the main screen's call view and checks the
 * call history. The other checks deleting, refusing an empty number, and how the typed keys turn
 * into the dialled number.
 */
package dk.caldetor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import dk.caldetor.android.Harness;
import dk.caldetor.android.R;
import dk.caldetor.android.utility.PreferenceDataManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    @Rule
    public final Harness harness = new Harness();

    /**
     * Each test assigns this before calling dial, which reads every view from it.
     */
    private CallActivity pad;

    /**
     * Clicks each key id in order, then the call button, and returns the scheme-specific part of
     * the started call's data. For example, data tel:1234567 gives 1234567. If no activity was
     * started, call is null and the helper throws.
     */
    private String dial(int... keys) {
        for (int key : keys) {
            pad.findViewById(key).performClick();
        }
        pad.findViewById(R.id.b_call).performClick();
        Intent call = shadowOf(pad).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getData().getSchemeSpecificPart();
    }

    @Test
    public void mainScreensCallButtonOpensThePadThatDialsTheTypedNumber() throws Exception {
        harness.verify("u1");
        InnerMainActivity main = Robolectric.buildActivity(InnerMainActivity.class).setup().get();
        main.findViewById(R.id.call_view).performClick();
        // The pad is built from the intent the main screen actually started, so it receives
        // whatever extras that screen put in it.
        pad = Robolectric.buildActivity(CallActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // Eight keys are typed (2, six 0s, 2), yet the asserted number carries a +45 prefix that
        // no key typed.
        assertEquals("+4520000002", dial(R.id.b2_layout, R.id.b0, R.id.b0, R.id.b0, R.id.b0, R.id.b0, R.id.b0, R.id.b2_layout));
        assertEquals("+4520000002", PreferenceDataManager.getCallHistory(pad).get(0).mLastCallNumber);
        // After the call is placed, the input field is empty again.
        assertEquals("", ((TextView) pad.findViewById(R.id.phone_number)).getText().toString());
    }

    @Test
    public void padEditsTheNumberAndRefusesAnEmptyOne() {
        pad = Robolectric.buildActivity(CallActivity.class).setup().get();
        View delete = pad.findViewById(R.id.delete_input);
        pad.findViewById(R.id.b9_layout).performClick();
        // The long click clears the one typed digit and hides the delete button, so the following
        // call click has nothing to send.
        delete.performLongClick();
        assertEquals(View.GONE, delete.getVisibility());
        pad.findViewById(R.id.b_call).performClick();
        assertEquals(pad.getString(R.string.error_empty_phone_number), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pad).getNextStartedActivity());

        // 0,0,4,6,1,*,3 is typed, and the final delete removes the 3. The two leading zeros come
        // back as +, giving +461*.
        assertEquals("+461*", dial(R.id.b0, R.id.b0, R.id.b4_layout, R.id.b6_layout, R.id.b1_layout, R.id.b_star, R.id.b3_layout, R.id.delete_input));
        // A seven-digit number comes back unchanged, unlike the eight-digit one in the first test.
        assertEquals("1234567", dial(R.id.b1_layout, R.id.b2_layout, R.id.b3_layout, R.id.b4_layout, R.id.b5_layout, R.id.b6_layout, R.id.b7_layout));
        // A code made of star, digits and hash passes through untouched.
        assertEquals("*21#", dial(R.id.b_star, R.id.b2_layout, R.id.b1_layout, R.id.b_hastag));
    }
}
