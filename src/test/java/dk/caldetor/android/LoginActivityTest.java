package dk.caldetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import dk.caldetor.android.activities.InfoLoginActivity;
import dk.caldetor.android.utility.PreferenceDataManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public final Harness harness = new Harness();

    @Test
    public void rightPasswordSavesTheLoginAndOpensTheContactPicker() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_user_field)).setText(Harness.COMPANY);
        ((EditText) activity.findViewById(R.id.login_pass_field)).setText(Harness.PASSWORD);
        activity.findViewById(R.id.login_btn).performClick();
        Harness.idle();

        assertEquals(Harness.COMPANY, PreferenceDataManager.getCompanyName(activity));
        assertEquals(LoginActivity.getMD5EncryptedString(Harness.PASSWORD), PreferenceDataManager.getLoginHash(activity));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoLoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
