/*
 * Shows the signed-in user's profile (photo, gender, birthday, location sharing and notes) from
 * locally stored preferences and lets the user edit it. onCreate reads the IS_VERIFICATION_KEY
 * extra, and that flag then chooses the visible layout section, the menu, and whether notes are
 * sent. Edits stay in view text and in the fields mDate, mPhotoBitmap and mClearImage until
 * saveUpdates reads them. saveUpdates sends each field to ServerCommunicationService as its own
 * service intent. Saving is triggered by the save menu item or, in verification mode, by the
 * accept button, which then restarts InnerMainActivity as a new task.
 */
package dk.caldetor.android.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import dk.caldetor.android.R;
import dk.caldetor.android.data.ColorFlags;
import dk.caldetor.android.data.Contact;
import dk.caldetor.android.utility.AlarmReceiver;
import dk.caldetor.android.utility.ImageManager;
import dk.caldetor.android.utility.PositionService;
import dk.caldetor.android.utility.PreferenceDataManager;
import dk.caldetor.android.utility.ServerCommunicationService;
import dk.caldetor.android.utility.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * This activity displays user information coming from the server to the application.
 * If this activity is used as a verification setup the user can be directed to complete
 * his profile after a successful verification.
 */
public class UserSetupActivity extends BroadcastDialogActivity {

    /**
     * Intent extra key; when true, the screen is shown as the step that follows a successful
     * verification.
     */
    public static final String IS_VERIFICATION_KEY = "is_verification";

    /**
     * Read once in onCreate from the starting intent; it is false when the extra is absent, which
     * gives the normal user-setup mode.
     */
    private boolean mIsVerification;
    /**
     * Profile loaded from preferences for the stored user ID. Its photo URL, gender, birthday and
     * notes seed the views, and onCreate calls isEmpty on mPhotoUrl and mBirthday, so both must be
     * non-null.
     */
    private Contact mContact;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
     * gallery pick (1) from a camera capture (2).
     */
    private static int RESULT_LOAD_IMAGE = 1;
    private static int RESULT_TAKE_PICTURE = 2;

    private ImageView mAddPhotoView;
    private TextView mGenderValue;
    private TextView mBirthdayValue;
    /**
     * Set only by the date picker. Null means the birthday was not picked this session or was
     * removed with the remove button.
     */
    private Calendar mDate;
    /**
     * True when the user chose to delete a photo already on the server. It is reset whenever a new
     * image is picked or taken, so saveUpdates sends either a removal or an upload, never both.
     */
    private boolean mClearImage = false;
    /**
     * 300x300 thumbnail of a newly picked or captured image, written to a file and uploaded on
     * save; null when there is no new image.
     */
    private Bitmap mPhotoBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null instead of savedInstanceState, so the superclass restores no saved state and
        // the screen is always rebuilt from stored preferences.
        super.onCreate(null);

        // The theme is applied before setContentView so that the inflated layout picks it up.
        ColorFlags.setTheme(this);

        setContentView(R.layout.activity_user_setup);

        //check if this activity should be used as a verification setup
        Intent currentIntent = getIntent();
        mIsVerification = currentIntent.getBooleanExtra(IS_VERIFICATION_KEY,false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));

        //if this activity is used as a verification setup the toolbar should display a specific text
        if(mIsVerification){
            setTitle(R.string.toolbar_user_login);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // The stored user ID selects which saved contact record is shown and edited.
        mContact = PreferenceDataManager.getUserInformation(this, PreferenceDataManager.getUserID(this));

        //setup profile image display
        mAddPhotoView = (ImageView) findViewById(R.id.add_picture_imageview);
        mAddPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhotoDialog();
            }
        });

        // The colored placeholder is shown first. If a photo URL exists, the placeholder is
        // cleared and Picasso fills the view once loading finishes.
        colorizeAddPhoto();

        String photoUrl = mContact.mPhotoUrl;

        //if the user has an image it should be displayed here as a circular image using Picasso
        if (!photoUrl.isEmpty()) {
            mAddPhotoView.setImageBitmap(null);

            // Picasso resizes the image to a 100dp square, then the transformation crops it to a
            // circle. The source bitmap is recycled because the transform returns a new one, and
            // the key "circle" keeps this cached result apart from other loads of the same URL.
            Picasso.with(this).load(photoUrl).resize(Utility.pxFromDp(this, 100.0F), Utility.pxFromDp(this, 100.0F))
                    .transform(new Transformation() {
                        @Override
                        public Bitmap transform(Bitmap bitmap) {

                            Bitmap output = ImageManager.makeImageCircular(bitmap);
                            bitmap.recycle();

                            return output;
                        }

                        @Override
                        public String key() {
                            return "circle";
                        }
                    }).into(mAddPhotoView);
        }

        //setup of the birthday section
        TextView birthdayText = (TextView) findViewById(R.id.birthday_text);

        // Label colors come from the color resource the user chose, which is stored in
        // preferences.
        birthdayText.setTextColor(ContextCompat.getColor(this, PreferenceDataManager.getColor(getApplication())));

        mBirthdayValue = (TextView) findViewById(R.id.birthday_value);
        mBirthdayValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remove button is revealed as soon as the picker opens, even if the picker is
                // then dismissed without a date.
                showDatePicker();
                enableBirthdayRemove();
            }
        });

        //setup of the gender section
        TextView genderText = (TextView) findViewById(R.id.gender_text);
        genderText.setTextColor(ContextCompat.getColor(this, PreferenceDataManager.getColor(getApplication())));

        mGenderValue = (TextView) findViewById(R.id.gender_value);
        mGenderValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGenderDialog();
            }
        });

        // Mode-specific setup runs before the shared gender and birthday values are filled in.
        if(mIsVerification){
            setupVerificationSetup();
        }else{
            setupUserSetup();
        }

        // Server gender codes are 1 for male and 2 for female. Any other value keeps the layout's
        // default text, which saveUpdates then does not send.
        if (mContact.mGender == 1) {
            mGenderValue.setText(getString(R.string.dialog_gender_male));
        } else if (mContact.mGender == 2) {
            mGenderValue.setText(getString(R.string.dialog_gender_female));
        }

        //add server format birthday to DD/MM/YYYY by split the string and adding slashes
        String birthday = mContact.mBirthday;
        if (!birthday.isEmpty()) {
            // The server date is year-month-day. For example, "1990-04-23" splits into
            // ["1990","04","23"] and is shown as "23/04/1990".
            String[] birthdaySplit = birthday.split("-");
            String birthdayFixed = birthdaySplit[2] + "/" + birthdaySplit[1] + "/" + birthdaySplit[0];

            mBirthdayValue.setText(birthdayFixed);
        }

        TextView notesText = (TextView) findViewById(R.id.notes_text);
        notesText.setTextColor(ContextCompat.getColor(this, PreferenceDataManager.getColor(this)));

    }

    /**
     * Setup a birth date removal button
     */
    private void enableBirthdayRemove() {
        // Each call attaches a fresh listener. Pressing the button sets the empty-birthday text
        // and clears mDate, and saveUpdates reads that pair as a request to remove the birthday on
        // the server.
        final View removeBtn = findViewById(R.id.birthday_remove);

        removeBtn.setVisibility(View.VISIBLE);
        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBirthdayValue.setText(getText(R.string.user_birthday_empty));

                mDate = null;

                removeBtn.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(mIsVerification) {
            // The menu resource follows the mode read in onCreate.
            getMenuInflater().inflate(R.menu.menu_user_login, menu);
        }else{
            getMenuInflater().inflate(R.menu.menu_setup, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //save new updates and close the activity
        if (item.getItemId() == R.id.action_save) {
            // saveUpdates only starts service intents, so the activity can finish without waiting
            // for any server reply.
            saveUpdates();
            finish();

            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Setup this activity as a user setup
     */
    private void setupUserSetup(){
        // Setup custom parts
        findViewById(R.id.user_custom).setVisibility(View.VISIBLE);
        // user_custom and verification_custom are alternative layout sections, and exactly one is
        // visible in each mode.
        findViewById(R.id.verification_custom).setVisibility(View.GONE);

        SwitchCompat locationSwitch = (SwitchCompat) findViewById(R.id.location_switch);
        // The switch and notes start from stored values, so saving an untouched screen resends the
        // same notes and location setting.
        locationSwitch.setChecked(PreferenceDataManager.isUsingLocation(this));

        EditText notesEdit = (EditText) findViewById(R.id.notes_edit);
        notesEdit.setText(mContact.mNotes);
    }

    /**
     * Setup the set up as a verification screen
     */
    private void setupVerificationSetup() {
        //setup of the activity as verification
        final SwitchCompat locationSwitch = (SwitchCompat) findViewById(R.id.location_switch);
        // Unlike user mode, the switch is only ever turned on here; when location is off, it keeps
        // the layout's default state.
        if (PreferenceDataManager.isUsingLocation(this)) {
            locationSwitch.setChecked(true);
        }

        // Setup custom parts
        findViewById(R.id.user_custom).setVisibility(View.GONE);
        findViewById(R.id.verification_custom).setVisibility(View.VISIBLE);

        Button cancelBtn = (Button) findViewById(R.id.button_cancel);
        cancelBtn.setTextColor(ContextCompat.getColor(this, PreferenceDataManager.getColor(getApplication())));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel skips saving and opens InnerMainActivity. CLEAR_TASK together with
                // NEW_TASK drops this screen and any earlier ones from the back stack.
                Intent intent = new Intent(getApplicationContext(), InnerMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        Button okBtn = (Button) findViewById(R.id.button_accept);

        int colorId = PreferenceDataManager.getColor(getApplication());
        // The accept button background matches the chosen theme color; a color not listed here
        // keeps the layout's own background.
        if(colorId == R.color.purple){
            okBtn.setBackgroundResource(R.drawable.colored_btn_background);
        }else if(colorId == R.color.green){
            okBtn.setBackgroundResource(R.drawable.colored_btn_background_green);
        }else if(colorId == R.color.orange){
            okBtn.setBackgroundResource(R.drawable.colored_btn_background_orange);
        }else if(colorId == R.color.blue){
            okBtn.setBackgroundResource(R.drawable.colored_btn_background_blue);
        }else if(colorId == R.color.blackish){
            okBtn.setBackgroundResource(R.drawable.colored_btn_background_black);
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same navigation as cancel, but the edits are saved first so their service
                // intents are started before the task is cleared.
                saveUpdates();
                Intent intent = new Intent(getApplicationContext(), InnerMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Saves the currently displayed data to the app and server
     */
    private void saveUpdates() {
        SwitchCompat locationSwitch = (SwitchCompat) findViewById(R.id.location_switch);

        /*save switch status and enable the location alarms and service if it's
        checked
         */
        PreferenceDataManager.saveIsUsingLocation(getApplicationContext(), locationSwitch.isChecked());
        // When the switch is on, alarms and PositionService are started. When it is off, alarms
        // are stopped and the server is told to remove the user's location.
        if (locationSwitch.isChecked()) {
            AlarmReceiver.enableAlarm(getApplicationContext());

            startService(new Intent(this, PositionService.class));
        } else {
            AlarmReceiver.disableAlarm(getApplicationContext());

            // An update is sent to the server that the user is not sharing locations
            Intent serverIntent = new Intent(getApplicationContext(), ServerCommunicationService.class);
            serverIntent.putExtra(ServerCommunicationService.SAVE_TYPE_KEY, ServerCommunicationService.REMOVE_LOCATION);
            startService(serverIntent);
        }

        //update the gender to the server
        String gender = "";

        // Gender is recovered by comparing the displayed text with the localized labels, ignoring
        // case. When neither label matches, no gender is sent, so nothing here can clear a gender.
        if (mGenderValue.getText().toString().equalsIgnoreCase(getString(R.string.dialog_gender_male))) {
            gender = "1";
        } else if (mGenderValue.getText().toString().equalsIgnoreCase(getString(R.string.dialog_gender_female))) {
            gender = "2";
        }

        if(!gender.isEmpty()){
            Intent serverIntent = new Intent(getApplicationContext(), ServerCommunicationService.class);
            serverIntent.putExtra(ServerCommunicationService.SAVE_TYPE_KEY, ServerCommunicationService.SAVE_GENDER);
            serverIntent.putExtra(ServerCommunicationService.DATA_KEY, gender);
            startService(serverIntent);
        }

        //update birth date to server
        if (mDate != null) {
            // Locale.US keeps the digits ASCII, and the pattern matches the year-month-day form
            // parsed on load; for example, 23 April 1990 is sent as "1990-04-23".
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String formattedDate = format.format(mDate.getTime());

            Intent serverIntent = new Intent(getApplicationContext(), ServerCommunicationService.class);
            serverIntent.putExtra(ServerCommunicationService.SAVE_TYPE_KEY, ServerCommunicationService.SAVE_BIRTHDAY);
            serverIntent.putExtra(ServerCommunicationService.DATA_KEY, formattedDate);
            startService(serverIntent);
        }

        //if the current displayed text is the date empty string clear birthday
        String birthdayText = mBirthdayValue.getText().toString();

        // Removal needs both no picked date and the empty-birthday text. An untouched existing
        // birthday has mDate null but shows a date, so it is left alone.
        if (mDate == null && birthdayText.equalsIgnoreCase((String) getText(R.string.user_birthday_empty))) {
            Intent serverIntent = new Intent(getApplicationContext(), ServerCommunicationService.class);
            serverIntent.putExtra(ServerCommunicationService.SAVE_TYPE_KEY, ServerCommunicationService.REMOVE_BIRTHDAY);
            startService(serverIntent);
        }

        //start remove or save photo on the server depending on the set flags and separate saved local files
        if (mClearImage) {
            Intent serverIntent = new Intent(getApplicationContext(), ServerCommunicationService.class);
            serverIntent.putExtra(ServerCommunicationService.SAVE_TYPE_KEY, ServerCommunicationService.REMOVE_PHOTO);
            startService(serverIntent);
        } else if (mPhotoBitmap != null) {
            // The bitmap is written to a fixed file name, which each save overwrites, and only the
            // file's absolute path travels in the intent.
            File internalFile = ImageManager.saveImageLocally(getApplicationContext(), "tmpsave.jpeg", mPhotoBitmap);

            Intent serverIntent = new Intent(getApplicationContext(), ServerCommunicationService.class);
            serverIntent.putExtra(ServerCommunicationService.SAVE_TYPE_KEY, ServerCommunicationService.SAVE_PHOTO);
            serverIntent.putExtra(ServerCommunicationService.DATA_KEY, internalFile.getAbsolutePath());
            startService(serverIntent);
        }

        // In user mode the notes are always sent, even if unchanged, because the notes field is
        // only visible in that mode.
        if (!mIsVerification) {
            // Save notes if displaying as user setup
            EditText notesEdit = (EditText) findViewById(R.id.notes_edit);

            Intent serverIntent = new Intent(getApplicationContext(), ServerCommunicationService.class);
            serverIntent.putExtra(ServerCommunicationService.SAVE_TYPE_KEY, ServerCommunicationService.SAVE_NOTES);
            serverIntent.putExtra(ServerCommunicationService.DATA_KEY, notesEdit.getText().toString());
            startService(serverIntent);
        }
    }

    /**
     * The dialog where a profile picture can be taken, selected from storage or cancelled
     */
    private void startPhotoDialog() {

        // Item positions must follow the order of dialog_user_image_options: 0 deletes, 1 picks
        // from the gallery, 2 opens the camera.
        new MaterialDialog.Builder(this)
                .items(R.array.dialog_user_image_options)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        switch (position) {
                            //Delete photo button chosen
                            case 0:

                                // Delete restores the placeholder and drops any pending bitmap.
                                // mClearImage is set only when a server photo exists, so deleting
                                // an image that was never saved sends nothing.
                                colorizeAddPhoto();
                                mPhotoBitmap = null;

                                if (!mContact.mPhotoUrl.isEmpty()) {
                                    mClearImage = true;
                                }

                                break;
                            //Select photo from storage button chosen
                            case 1:
                                // The gallery result returns to onActivityResult as
                                // RESULT_LOAD_IMAGE with a content URI in the intent data.
                                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                                startActivityForResult(photoPickerIntent, RESULT_LOAD_IMAGE);

                                break;
                            //Open camera to take a photo button chosen
                            case 2:
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // resolveActivity returns null when no installed app can handle
                                // image capture; in that case a toast is shown instead of
                                // launching.
                                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                                    startActivityForResult(takePictureIntent, RESULT_TAKE_PICTURE);
                                } else {
                                    Toast.makeText(UserSetupActivity.this, R.string.take_picture_error, Toast.LENGTH_LONG).show();
                                }

                                break;
                        }
                    }
                })
                .negativeText(R.string.dialog_user_image_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    // An empty callback: cancel only dismisses the dialog and leaves all photo
                    // state as it was.
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                })
                .show();
    }

    /**
     * Dialog that presents gender options and processes the chosen item
     */
    private void showGenderDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.dialog_gender_title)
                .items(R.array.dialog_gender_options)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // Positions 0 and 1 must follow the order of dialog_gender_options. The
                        // text set here is exactly what saveUpdates maps back to "1" or "2".
                        switch (position) {
                            //Male option chosen
                            case 0:
                                mGenderValue.setText(R.string.dialog_gender_male);
                                break;
                            //Female option chosen
                            case 1:
                                mGenderValue.setText(R.string.dialog_gender_female);
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Dialog presenting the Android date picker
     */
    private void showDatePicker() {
        // The picker opens on today's date, not on the stored birthday.
        Calendar date = Calendar.getInstance();
        DatePickerDialog datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // month is zero-based, as Calendar expects, so it passes straight to set. The time
                // of day stays at the current time, which the yyyy-MM-dd save format ignores.
                final Calendar cDate = Calendar.getInstance();
                cDate.set(year, month, day);

                // Picked dates are shown with dashes, e.g. "23-04-1990", while loaded birthdays
                // use slashes. Only mDate, not this text, is sent to the server.
                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

                mDate = cDate;

                mBirthdayValue.setText(format.format(cDate.getTime()));
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        datePicker.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        //new image selected, display it and store it
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && intent != null) {
            // Gallery result: the stream is opened from the content URI, decoded at full size and
            // closed, then center-cropped to 300x300 by extractThumbnail.
            Uri photoURI = intent.getData();
            InputStream inputStream = null;

            try {
                inputStream = getContentResolver().openInputStream(photoURI);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // If the URI cannot be opened, the earlier image, mPhotoBitmap and mClearImage
                // stay as they were.
                return;
            }

            Bitmap primaryBitmap = BitmapFactory.decodeStream(inputStream);
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            final Bitmap bitmap = ThumbnailUtils.extractThumbnail(primaryBitmap, 300, 300);

            mPhotoBitmap = bitmap;
            mClearImage = false;

            mAddPhotoView.setImageBitmap(ImageManager.makeImageCircular(bitmap));
        } else if (requestCode == RESULT_TAKE_PICTURE && resultCode == RESULT_OK) { //new image taken, display and store it
            // A capture intent with no output URI returns only a small preview bitmap in the
            // "data" extra, which is cropped to 300x300 the same way as a gallery image.
            Bundle extras = intent.getExtras();
            Bitmap photoBitmap = (Bitmap) extras.get("data");

            Bitmap bitmap = ThumbnailUtils.extractThumbnail(photoBitmap, 300, 300);

            mPhotoBitmap = bitmap;
            mClearImage = false;

            mAddPhotoView.setImageBitmap(ImageManager.makeImageCircular(bitmap));
        }
    }

    /**
     * Change the add photo image color to the correct corresponding color
     */
    private void colorizeAddPhoto(){
        // Purple uses the drawable without a color suffix. A color with no case here leaves the
        // current image unchanged.
        switch (PreferenceDataManager.getColor(getApplication())) {
            case R.color.blackish:
                mAddPhotoView.setImageResource(R.drawable.contact_add_photo_black);
                break;
            case R.color.blue:
                mAddPhotoView.setImageResource(R.drawable.contact_add_photo_blue);
                break;
            case R.color.green:
                mAddPhotoView.setImageResource(R.drawable.contact_add_photo_green);
                break;
            case R.color.orange:
                mAddPhotoView.setImageResource(R.drawable.contact_add_photo_orange);
                break;
            case R.color.purple:
                mAddPhotoView.setImageResource(R.drawable.contact_add_photo);
        }
    }
}
