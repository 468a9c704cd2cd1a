/*
 * Robolectric tests of the step after login in which the user picks himself from the contact list
 * and confirms with a code. contactList fills and lays out the list on InfoLoginActivity. pick
 * clicks a row by its name and returns the intent that the click started. enterCode runs
 * VerificationCodeActivity with that intent and submits a code, which is either given or taken
 * from harness.server for the intent's UID. Each test then checks the session stored by
 * PreferenceDataManager and the next activity recorded by the application shadow. The Harness rule
 * is a field, so every test starts with its own harness and server.
 */
package dk.caldetor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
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
public class VerificationTest {

    @Rule
    public final Harness harness = new Harness();

    /**
     * Logs in, starts the screen and runs services so the list holds contacts. It then measures
     * and lays the list out at 1000 by 5000 by hand, because only rows that have been laid out
     * exist as child views for pick and the footer lookup to scan.
     */
    private static ExpandableListView contactList() {
        Harness.logIn();
        InfoLoginActivity activity = Robolectric.buildActivity(InfoLoginActivity.class).setup().get();
        Harness.runServices();
        ExpandableListView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    private static Intent pick(String name) {
        ExpandableListView list = contactList();
        // Only laid-out children are scanned, so a contact whose row falls below the laid-out
        // height ends in the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.contact_item_prim_text);
            // The null check skips rows without a primary text, such as the footer row. startsWith
            // also matches text that carries more after the name.
            if (text != null && text.getText().toString().startsWith(name)) {
                int position = list.getPositionForView(row);
                // The position comes from the row view and the id from the list, so the item click
                // listener gets the same arguments as it would from a tap.
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return shadowOf(Harness.app()).getNextStartedActivity();
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /**
     * A null code means "use the right one": it is fetched from the server for the UID extra that
     * pick's intent carries.
     */
    private void enterCode(Intent intent, String code) {
        VerificationCodeActivity activity = Robolectric.buildActivity(VerificationCodeActivity.class, intent).setup().get();
        // Letting queued work run before typing means the screen is fully set up when the code is
        // entered.
        Harness.idle();
        if (code == null) {
            code = harness.server.codeFor(intent.getStringExtra(VerificationCodeActivity.UID_KEY));
        }
        ((EditText) activity.findViewById(R.id.verification_code_edittext)).setText(code);
        activity.findViewById(R.id.verification_code_btn).performClick();
        // Idling after the click lets the answer to the submitted code be handled before the
        // caller asserts on preferences or started activities.
        Harness.idle();
    }

    @Test
    public void pickingYourselfAndTypingTheCodeVerifiesAndOpensTheProfileSetup() {
        Intent intent = pick("Anna Jensen");
        assertEquals(VerificationCodeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("u1", intent.getStringExtra(VerificationCodeActivity.UID_KEY));

        enterCode(intent, null);

        assertEquals("u1", PreferenceDataManager.getUserID(Harness.app()));
        assertFalse(PreferenceDataManager.getUserToken(Harness.app()).isEmpty());
        assertTrue(PreferenceDataManager.isUserLoggedIn(Harness.app()));
        assertTrue(PreferenceDataManager.isUserVerified(Harness.app()));
        Intent next = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(UserSetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(UserSetupActivity.IS_VERIFICATION_KEY, false));
    }

    @Test
    public void wrongCodeOrNoAnswerIsRefused() {
        Intent intent = pick("Bo Nielsen");
        // The first attempt sends a wrong code to a running server. The second attempt, after
        // stop, gets no answer, so the toast checked below is the one from that second attempt.
        enterCode(intent, "0000");
        harness.server.stop();
        enterCode(intent, "0000");
        assertEquals(Harness.app().getString(R.string.login_error_no_data_dialog_content), ShadowToast.getTextOfLatestToast());

        // After both refusals nothing of the session is stored and no activity was started, unlike
        // the first test, where a token and the user ID are saved.
        assertNull(PreferenceDataManager.getUserToken(Harness.app()));
        assertNull(PreferenceDataManager.getUserID(Harness.app()));
        assertFalse(PreferenceDataManager.isUserVerified(Harness.app()));
        assertNull(shadowOf(Harness.app()).getNextStartedActivity());
    }

    @Test
    public void footerButtonSkipsVerification() {
        ExpandableListView list = contactList();
        // The footer is taken from the last laid-out child, so it relies on contactList's layout
        // tall enough to reach the end of the list.
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.footer_btn).performClick();

        assertTrue(PreferenceDataManager.isUserLoggedIn(Harness.app()));
        assertFalse(PreferenceDataManager.isUserVerified(Harness.app()));
        Intent next = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(InnerMainActivity.class.getName(), next.getComponent().getClassName());
    }
}
