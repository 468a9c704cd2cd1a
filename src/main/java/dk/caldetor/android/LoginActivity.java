/*
 * Login screen that checks device permissions, sends the user's name and a salted MD5 hex hash to
 * the login endpoint, and routes to the next screen. onCreate builds the permission list and wires
 * the login button. Once every permission is granted, init uses stored preferences to either go
 * straight to InnerMainActivity or first fetch status data with StatusUpdateTask. LoginDataTask
 * and StatusUpdateTask do their HTTP GETs off the main thread. Their onPostExecute runs on the
 * main thread, hides the shared spinner and saves results through PreferenceDataManager, then
 * starts the next activity or shows an error dialog.
 */
package dk.caldetor.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import dk.caldetor.android.activities.InfoLoginActivity;
import dk.caldetor.android.activities.InnerMainActivity;
import dk.caldetor.android.utility.CommunicationManager;
import dk.caldetor.android.utility.PreferenceDataManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult; results for other codes skip the denial
     * check.
     */
    private static final int MAJOR_PERMISSION_REQUEST = 2;
    private ProgressBar mSpinner;
    /**
     * Permissions that must all be granted before init runs; set once in onCreate.
     */
    private String[] mPermissions;
    private EditText mUserField;
    private EditText mPassField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is not passed on, so the base class restores nothing from it.
        super.onCreate(null);
        setContentView(R.layout.activity_login);
        // READ_EXTERNAL_STORAGE exists only from API 16 (Jelly Bean), so older devices request six
        // permissions and newer ones seven.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mPermissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_PHONE_STATE,
                    android.Manifest.permission.CALL_PHONE,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.GET_ACCOUNTS};
        } else {
            mPermissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_PHONE_STATE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.CALL_PHONE,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.GET_ACCOUNTS};
        }
        mSpinner = (ProgressBar) findViewById(R.id.spinner);
        // SRC_IN tints the indeterminate animation white while keeping its shape.
        mSpinner.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        mSpinner.setVisibility(View.GONE);

        mUserField = (EditText) findViewById(R.id.login_user_field);
        mPassField = (EditText) findViewById(R.id.login_pass_field);

        Button loginBtn = (Button) findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String username = mUserField.getText().toString().trim();
                // Only the hash is sent; it is always 32 hex characters, so the trim leaves it
                // unchanged.
                String password = getMD5EncryptedString(mPassField.getText().toString()).trim();
                // Runs the request off the main thread; the spinner shown next is hidden again in
                // onPostExecute.
                new LoginDataTask(username, password).execute("http://api.portal.example/v5/login");
                mSpinner.setVisibility(View.VISIBLE);
            }
        });

        // The form stays usable while permissions are pending; init only runs after every one is
        // granted.
        if (hasPermissions()) {
            init();
        } else {
            requestPermissions();
        }

    }

    /**
     * Routes by stored login state. A verified user with cached user information goes to
     * InnerMainActivity, and a verified user without it first fetches status. A user who is logged
     * in but unverified goes straight to InnerMainActivity; otherwise the login form stays open.
     * finish removes this screen so Back does not return to it.
     */
    private void init() {
        if (PreferenceDataManager.isUserVerified(this)) {
            //If we have logged in w/ user id & token but no data refresh data
            if(PreferenceDataManager.getUserInformation(this, PreferenceDataManager.getUserID(this)) == null) {
                String url = "http://api.portal.example/v5/status";
                new StatusUpdateTask().execute(url);
                mSpinner.setVisibility(View.VISIBLE);
            }
            else {
                Intent intent = new Intent(getApplication(), InnerMainActivity.class);
                startActivity(intent);
                finish();
            }
        } else if (PreferenceDataManager.isUserLoggedIn(this)) {
            Intent intent = new Intent(getApplication(), InnerMainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, mPermissions, MAJOR_PERMISSION_REQUEST);
    }

    /**
     * Stops at the first permission not granted; returns true only when every entry in
     * mPermissions is granted.
     */
    private boolean hasPermissions() {
        for (String permission : mPermissions) {
            int res = ContextCompat.checkSelfPermission(this, permission);
            if (res != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MAJOR_PERMISSION_REQUEST: {
                // A single denial shows a toast and closes the activity. An empty result array, as
                // when the request is cancelled, skips the loop and falls through to init, as do
                // other request codes.
                for (int result : grantResults) {
                    boolean permitted = result == PackageManager.PERMISSION_GRANTED;
                    if (!permitted) {
                        Toast.makeText(this, R.string.sorry_missing_permissions, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                }
            }
        }
        init();
    }


    /**
     * Prepends a fixed salt, hashes the UTF-8 bytes with MD5 and returns lowercase hex padded to
     * 32 characters.
     */
    public static String getMD5EncryptedString(String encTarget) {
        int hexLength = 32;
        final String salt = "letmein";
        encTarget = salt + encTarget;
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
        } // Encryption algorithm
        mdEnc.update(encTarget.getBytes(Charset.forName("UTF-8")));
        // Signum 1 reads the 16 digest bytes as a non-negative number even when the first byte's
        // top bit is set. toString(16) drops leading zeros, so a digest starting with byte 0x0a
        // yields 31 characters and the loop adds one '0'.
        String retVal = new BigInteger(1, mdEnc.digest()).toString(16);
        while (retVal.length() < hexLength) {
            retVal = "0" + retVal;
        }

        return retVal;
    }


    /**
     * Sends the entered name and password hash to the login endpoint as query parameters and, on
     * success, stores both and opens InfoLoginActivity.
     */
    private class LoginDataTask extends AsyncTask<String, String, String> {

        private final String mUserName;
        private final String mPassHash;

        private LoginDataTask(String user, String pass) {
            this.mUserName = user;
            this.mPassHash = pass;
        }


        @Override
        protected String doInBackground(String... params) {
            // params[0] is the endpoint url; the credentials come from the fields set in the
            // constructor.
            return getWebData(params[0]);
        }

        private String getWebData(String urlString) {
            String content = null;
            HttpURLConnection connection = null;

            // The name is percent-encoded; the hash needs no encoding because it holds only hex
            // digits.
            String urlParameters = "?u=" + Uri.encode(mUserName) + "&h=" + mPassHash;
            try {
                URL url = new URL(urlString + urlParameters);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setUseCaches(false);
                connection.connect();
                // getInputStream throws IOException for error statuses of 400 and above, and the
                // catch turns that into a null result, so the 200 check below only filters the
                // remaining codes.
                BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                int rc = connection.getResponseCode();
                //Other codes exist but we are only interested in 200.
                if (rc == HttpURLConnection.HTTP_OK) {
                    content = readStream(in);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return content;
        }

        /**
         * Joins lines without their line breaks; the reader decodes with the platform default
         * charset.
         */
        private String readStream(InputStream is) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            for (String line = null; (line = reader.readLine()) != null; ) {
                sb.append(line);
            }

            return sb.toString();

        }

        /**
         * A null result means no 200 answer was read. The dialog's positive button clears both
         * fields for another try, and its negative button closes the screen.
         */
        @Override
        protected void onPostExecute(String result) {
            mSpinner.setVisibility(View.GONE);
            if (result == null) {
                new MaterialDialog.Builder(LoginActivity.this)
                        .title(R.string.login_error_no_data_dialog_title)
                        .content(R.string.login_error_no_data_dialog_content)
                        .negativeText(R.string.login_error_no_data_dialog_negative)
                        .positiveText(R.string.login_error_no_data_dialog_positive)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                mPassField.setText("");
                                mUserField.setText("");
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                finish();
                            }
                        })
                        .show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                // getInt throws JSONException when "success" is missing or not numeric, as
                // getString does when "error" is missing, and the catch routes both to the no-data
                // dialog. Any value other than 1 shows the server's error text.
                if (jsonObject.getInt("success") == 1) {
                    // The entered name is stored as the company name and the hash as the login
                    // hash; StatusUpdateTask later reads both back to build its request.
                    PreferenceDataManager.saveCompanyName(getApplicationContext(), mUserName);
                    PreferenceDataManager.saveLoginHash(getApplicationContext(), mPassHash);
                    Intent intent = new Intent(getApplication(), InfoLoginActivity.class);
                    // Unlike the other routes, this screen is not finished here, so Back returns
                    // to it.
                    startActivity(intent);
                } else {
                    String errorMessage = jsonObject.getString("error");
                    new MaterialDialog.Builder(LoginActivity.this)
                            .title(R.string.login_error_dialog_title)
                            .content(errorMessage)
                            .neutralText(android.R.string.ok)
                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    mPassField.setText("");
                                    mUserField.setText("");
                                }
                            })
                            .show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // An answer that cannot be read is handled like no answer.
                onPostExecute(null);
            }
        }
    }

    /**
     * Fetches status data with the stored credentials and, on success, saves it and opens
     * InnerMainActivity.
     */
    private class StatusUpdateTask extends AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(String... urls) {
            return refreshData();
        }

        /**
         * Returns a marker string on success. It returns an empty string when there is no
         * response, the JSON cannot be parsed or success is not 1, and onPostExecute only tests
         * for emptiness.
         */
        public String refreshData() {

            String company = PreferenceDataManager.getCompanyName(getApplicationContext());
            String companyHash = PreferenceDataManager.getLoginHash(getApplicationContext());
            String userId = PreferenceDataManager.getUserID(getApplicationContext());
            String userToken = PreferenceDataManager.getUserToken(getApplicationContext());
            // Company name and login hash are the values LoginDataTask saved; user id and token
            // are added only when stored, appended as they are.
            String url = "http://api.portal.example/v5/status?u=" + Uri.encode(company) + "&h=" + companyHash;
            if (userId != null) {
                url += "&uid=" + userId;
            }
            if (userToken != null) {
                url += "&utok=" + userToken;
            }

            // CommunicationManager performs the GET; a null return is treated as no data.
            String result = CommunicationManager.getDataWithHTTPGet(url);

            try {
                if (result == null) {
                    return "";
                }
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getInt("success") == 1) {
                    PreferenceDataManager.saveStatusData(getApplicationContext(), jsonObject);
                    return "status update";
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            mSpinner.setVisibility(View.GONE);
            // Same dialog as a failed login: positive clears the fields, negative closes the
            // screen.
            if (result == null || result.isEmpty()) {
                new MaterialDialog.Builder(LoginActivity.this)
                        .title(R.string.login_error_no_data_dialog_title)
                        .content(R.string.login_error_no_data_dialog_content)
                        .negativeText(R.string.login_error_no_data_dialog_negative)
                        .positiveText(R.string.login_error_no_data_dialog_positive)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                mPassField.setText("");
                                mUserField.setText("");
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                               finish();
                            }
                        })
                        .show();
                return;
            }
            // Reached only after saveStatusData ran, since every failure path returned an empty
            // string.
            Intent intent = new Intent(getApplication(), InnerMainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
