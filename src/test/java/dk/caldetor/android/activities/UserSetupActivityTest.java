/*
 * Tests the profile screen in its normal and verification modes. Photo, gender, notes, birthday
 * and location choices are saved through the save menu or the accept button. The saved contact is
 * checked after running services and refreshing from the server. Photos come from a gallery pick
 * via a registered content stream or a camera result bitmap. Across repeated choices only the last
 * one in a session is saved.
 */
package dk.caldetor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import dk.caldetor.android.Harness;
import dk.caldetor.android.R;
import dk.caldetor.android.data.Contact;
import dk.caldetor.android.utility.CommunicationManager;
import dk.caldetor.android.utility.PreferenceDataManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserSetupActivityTest {

    @Rule
    public final Harness harness = new Harness();

    /**
     * IS_VERIFICATION_KEY true opens the verification mode, which has no toolbar menu and
     * continues through button_accept.
     */
    private static UserSetupActivity open(boolean verification) {
        Intent intent = new Intent(Harness.app(), UserSetupActivity.class);
        intent.putExtra(UserSetupActivity.IS_VERIFICATION_KEY, verification);
        return Robolectric.buildActivity(UserSetupActivity.class, intent).setup().get();
    }

    /**
     * A small blank 40x30 bitmap stands as the photo in both gallery and camera paths.
     */
    private static Bitmap bitmap() {
        return Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    }

    /**
     * Clicks save, runs the upload services, refreshes from the server and returns the stored
     * contact for u1.
     */
    private static Contact save(UserSetupActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_save);
        Harness.runServices();
        Harness.refresh();
        return PreferenceDataManager.getUserInformation(Harness.app(), "u1");
    }

    /**
     * Opens the photo menu and chooses item. Item 0 removes the photo and starts nothing, so null
     * is returned. Items 1 (pick) and 2 (camera) return the intent started for a result.
     */
    private static Intent photoChoice(UserSetupActivity activity, int item) {
        activity.findViewById(R.id.add_picture_imageview).performClick();
        Harness.chooseItem(item);
        return item == 0 ? null : shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Registers a PNG of the bitmap as the content stream behind the URI, so the activity can read
     * it when it receives the RESULT_OK pick result.
     */
    private static void pickPhoto(UserSetupActivity activity) {
        Intent pick = photoChoice(activity, 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void savedProfileChangesReachTheServer() throws Exception {
        harness.verify("u1");
        // The stored location preference shows up as a checked switch.
        PreferenceDataManager.saveIsUsingLocation(Harness.app(), true);
        UserSetupActivity activity = open(false);
        assertTrue(((SwitchCompat) activity.findViewById(R.id.location_switch)).isChecked());

        pickPhoto(activity);
        activity.findViewById(R.id.gender_value).performClick();
        // Item 0 of the gender list is stored as gender 1.
        Harness.chooseItem(0);
        ((EditText) activity.findViewById(R.id.notes_edit)).setText("Back at nine");
        Contact me = save(activity);

        assertEquals(1, me.mGender);
        assertEquals("Back at nine", me.mNotes);
        assertTrue(me.mPhotoUrl.startsWith("http://"));
        // The uploaded photo URL can be fetched back.
        assertNotNull(CommunicationManager.getDataWithHTTPGet(me.mPhotoUrl));
        assertTrue(activity.isFinishing());
        assertTrue(PreferenceDataManager.isUsingLocation(activity));
    }

    @Test
    public void unsetGenderStaysUnset() throws Exception {
        harness.verify("u1");
        // Sets gender 0 on the server directly with the user token, bypassing the screen.
        CommunicationManager.getDataWithHTTPGet("http://api.status-service.example/v5/setgender?uid=u1&utok="
                + PreferenceDataManager.getUserToken(Harness.app()) + "&gender=0");
        Harness.refresh();
        UserSetupActivity activity = open(false);
        // Gender 0 shows an empty label and is saved again as 0.
        assertEquals("", ((TextView) activity.findViewById(R.id.gender_value)).getText().toString());
        assertEquals(0, save(activity).mGender);
    }

    @Test
    public void verificationSetupGoesOnOnlyByItsButtonSavingBirthdayAndLocation() throws Exception {
        harness.verify("u1");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.5);
        here.setLongitude(12.5);
        LocationManager locations = (LocationManager) Harness.app().getSystemService(Context.LOCATION_SERVICE);
        // The last known GPS location supplies the 55.5 latitude that is saved on accept.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        UserSetupActivity activity = open(true);
        assertEquals(0, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size());

        activity.findViewById(R.id.birthday_value).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 4 is zero-based May, so the birthday is saved as 1986-05-20.
        picker.updateDate(1986, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        ((SwitchCompat) activity.findViewById(R.id.location_switch)).setChecked(true);
        // Accept starts the main screen and saves birthday and location in the background.
        activity.findViewById(R.id.button_accept).performClick();

        assertEquals(InnerMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PreferenceDataManager.isUsingLocation(activity));
        Harness.runServices();
        Harness.refresh();
        Contact me = PreferenceDataManager.getUserInformation(Harness.app(), "u1");
        assertEquals("1986-05-20", me.mBirthday);
        assertEquals(55.5, me.getLatitude(), 0.001);
    }

    @Test
    public void photoAndBirthdayFollowTheLastChoiceOfTheSession() throws Exception {
        harness.verify("u1");
        UserSetupActivity activity = open(false);
        pickPhoto(activity);
        // Removing after a pick clears the photo, so the saved URL is empty.
        photoChoice(activity, 0);
        assertEquals("", save(activity).mPhotoUrl);

        activity = open(false);
        activity.findViewById(R.id.add_picture_imageview).performClick();
        // With no camera app to resolve, item 2 shows an error toast and starts nothing.
        Harness.chooseItem(2);
        assertEquals(activity.getString(R.string.take_picture_error), ShadowToast.getTextOfLatestToast());
        // Registering a handler for ACTION_IMAGE_CAPTURE lets the second camera attempt start an
        // activity.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.example";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Intent take = photoChoice(activity, 2);
        // The camera result carries the bitmap under the "data" extra.
        shadowOf(activity).receiveResult(take, Activity.RESULT_OK, new Intent().putExtra("data", bitmap()));
        String taken = save(activity).mPhotoUrl;
        assertTrue(taken.startsWith("http://"));

        activity = open(false);
        photoChoice(activity, 0);
        // Remove and then pick: the pick is the last choice, so a new URL is saved, different from
        // the camera one.
        pickPhoto(activity);
        String picked = save(activity).mPhotoUrl;
        assertTrue(picked.startsWith("http://") && !picked.equals(taken));

        activity = open(false);
        photoChoice(activity, 0);
        activity.findViewById(R.id.birthday_value).performClick();
        // Cancelling the date dialog changes nothing; the remove button then clears the birthday,
        // which is saved as an empty string.
        ShadowDialog.getLatestDialog().cancel();
        activity.findViewById(R.id.birthday_remove).performClick();
        Contact me = save(activity);
        assertEquals("", me.mPhotoUrl);
        assertEquals("", me.mBirthday);
    }
}
