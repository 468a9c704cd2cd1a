/*
 * Drives LoginActivity against the stub server. A right login saves company and hash and moves on,
 * while a refused or unanswered one shows a dialog and saves nothing. Denied permissions close the
 * screen, and a stored login skips the form, fetching status data again when none is saved.
 */
package dk.caldetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;

import dk.caldetor.android.activities.InfoLoginActivity;
import dk.caldetor.android.activities.InnerMainActivity;
import dk.caldetor.android.utility.PreferenceDataManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public final Harness harness = new Harness();

    private static LoginActivity logIn(String company, String password) {
        // setup takes the activity through create, start and resume, so the form is showing.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_user_field)).setText(company);
        ((EditText) activity.findViewById(R.id.login_pass_field)).setText(password);
        activity.findViewById(R.id.login_btn).performClick();
        // Lets the login request's result reach the main thread, where dialogs are shown and the
        // next activity is started.
        Harness.idle();
        return activity;
    }

    private static String next(LoginActivity activity) {
        // Removes and returns the next started activity, so each call sees a new one; null when
        // none was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void rightPasswordSavesTheLoginAndOpensTheContactPicker() {
        LoginActivity activity = logIn(Harness.COMPANY, Harness.PASSWORD);

        assertEquals(Harness.COMPANY, PreferenceDataManager.getCompanyName(activity));
        assertEquals(LoginActivity.getMD5EncryptedString(Harness.PASSWORD), PreferenceDataManager.getLoginHash(activity));
        assertEquals(InfoLoginActivity.class.getName(), next(activity));
    }

    @Test
    public void refusedOrUnansweredLoginShowsADialogAndSavesNothing() {
        LoginActivity activity = logIn(Harness.COMPANY, "wrong");
        assertEquals("Wrong company or password", Harness.dialog().getContentView().getText().toString());
        assertNull(PreferenceDataManager.getCompanyName(activity));
        assertNull(next(activity));

        // With the server stopped the request gets no answer, which brings up the no-data dialog
        // instead.
        harness.server.stop();
        activity = logIn(Harness.COMPANY, Harness.PASSWORD);
        assertEquals(activity.getString(R.string.login_error_no_data_dialog_title), Harness.dialog().getTitleView().getText().toString());
        // The positive button keeps the screen open and empties the company field.
        Harness.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Harness.idle();
        assertEquals("", ((EditText) activity.findViewById(R.id.login_user_field)).getText().toString());
        assertNull(PreferenceDataManager.getCompanyName(activity));

        // The server is still down, so the retry shows the same dialog, and its negative button
        // closes the screen.
        activity.findViewById(R.id.login_btn).performClick();
        Harness.idle();
        Harness.dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        Harness.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void companyAndPasswordReachTheServerWhole() {
        // Pins the hash of a non-ASCII password, so the bytes it hashes from the text must stay
        // the same.
        assertEquals("f394b87d8ad72310cc21f7c1c83986f4", LoginActivity.getMD5EncryptedString("æblegrød"));
        // The password is right, so a refusal shows that the server got the whole company name
        // rather than a name cut at the ampersand.
        logIn("examplecorp&co", Harness.PASSWORD);
        assertEquals("Wrong company or password", Harness.dialog().getContentView().getText().toString());
    }

    @Test
    public void deniedPermissionsShowAToastAndClose() {
        // Denied before the activity starts and asks for its permissions.
        shadowOf(Harness.app()).denyPermissions(Manifest.permission.CALL_PHONE);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.CALL_PHONE));

        // The results mirror the real grant state, so only CALL_PHONE comes back denied and the
        // rest come back granted. Robolectric does not call the callback itself.
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            results[i] = activity.checkSelfPermission(asked[i]);
        }
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, results);

        assertEquals(activity.getString(R.string.sorry_missing_permissions), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedLoginGoesStraightToTheMainScreen() throws Exception {
        Harness.logIn();
        // A saved company, hash and logged-in flag are enough to skip the form.
        PreferenceDataManager.saveIsLoggedIn(Harness.app(), true);
        assertEquals(InnerMainActivity.class.getName(), next(Robolectric.buildActivity(LoginActivity.class).setup().get()));

        harness.verify("u1");
        assertEquals(InnerMainActivity.class.getName(), next(Robolectric.buildActivity(LoginActivity.class).setup().get()));
        // Clearing the status preferences makes the next start fetch status data again; after
        // idle, the user information for u1 is back.
        Harness.app().getSharedPreferences(PreferenceDataManager.PREFS_STATUS, Context.MODE_PRIVATE).edit().clear().commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Harness.idle();
        assertNotNull(PreferenceDataManager.getUserInformation(activity, "u1"));
        assertEquals(InnerMainActivity.class.getName(), next(activity));

        // A refused status request leaves no data, so the main screen is not opened.
        Harness.app().getSharedPreferences(PreferenceDataManager.PREFS_STATUS, Context.MODE_PRIVATE).edit().clear().commit();
        // A wrong saved hash makes the server refuse the status request.
        PreferenceDataManager.saveLoginHash(Harness.app(), LoginActivity.getMD5EncryptedString("wrong"));
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Harness.idle();
        assertEquals(activity.getString(R.string.login_error_no_data_dialog_title), Harness.dialog().getTitleView().getText().toString());
        assertNull(next(activity));
    }
}
