/*
 * Collects a verification code and checks it with the server for the user ID passed in the
 * starting intent. onCreate immediately runs one VerifiedDataTask without a code, and each button
 * press runs another with the typed code. Every task builds a GET URL from stored preferences,
 * fetches it on a background thread, and parses the JSON reply on the main thread. A reply with
 * success 1 and a non-empty token stores the login state and opens UserSetupActivity in
 * verification mode with a cleared back stack. Other replies show a toast.
 */
package dk.caldetor.android.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import dk.caldetor.android.R;
import dk.caldetor.android.utility.CommunicationManager;
import dk.caldetor.android.utility.PreferenceDataManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is part of the verification flow. It contains the edit text of the
 * verification code and sends the code to the server for validation.
 */
public class VerificationCodeActivity extends BroadcastDialogActivity {

    /**
     * Intent extra key for the user ID. onCreate reads it through getExtras, so the starting
     * intent must carry extras.
     */
    public static final String UID_KEY = "user_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null so no saved state is restored; the initial request runs again on every
        // creation.
        super.onCreate(null);

        setContentView(R.layout.activity_verification_code);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));

        Intent currentIntent = getIntent();
        Bundle extras = currentIntent.getExtras();

        // uid is captured once and reused by the initial request and by every later button press.
        final String uid = extras.getString(UID_KEY);

        //initial request without a verification code
        new VerifiedDataTask(this, uid, null).execute("http://api.example/v5/validate");

        final EditText editField = (EditText) findViewById(R.id.verification_code_edittext);
        // The keyboard is forced visible only when the code field actually takes focus.
        if (editField.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        Button verificationButton = (Button) findViewById(R.id.verification_code_btn);
        verificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = editField.getText().toString();

                // Each press starts a new task, and earlier tasks are not cancelled. The
                // application context passed here is what the task uses for preferences and
                // toasts.
                new VerifiedDataTask(getApplicationContext(), uid, code).execute("http://api.example/v5/validate");
            }
        });
    }

    /**
     * This task send the verified data to the server in the next connection step and validates if
     * the user is verified
     */
    private class VerifiedDataTask extends AsyncTask<String, String, String> {

        /**
         * Context for preference reads and toasts; mCode stays null for the initial request, so
         * that request carries no code parameter.
         */
        private final Context mContext;
        private String mUID;
        private String mCode;

        private VerifiedDataTask(Context context, String uid, String code) {
            mContext = context;
            mUID = uid;
            mCode = code;
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the base validation URL given to execute.
            return getWebData(params[0]);
        }

        /**
         * The needed data is retrieved from the server via the CommunicationManager
         * and is returned to processing in onPostExecute below
         *
         * @param param the web site url for the location of our web server
         * @return the server response
         */
        private String getWebData(String param) {
            // Company name and code are URL-encoded, while the hash and uid are appended
            // unchanged. For example, uid 42 with code 1234 ends in "&uid=42&code=1234".
            String url = param + "?u=" + Uri.encode(PreferenceDataManager.getCompanyName(mContext)) + "&h=" +
                    PreferenceDataManager.getLoginHash(mContext) + "&uid=" + mUID;

            if (mCode != null) {
                url += "&code=" + Uri.encode(mCode);
            }

            // The returned text may be null, and onPostExecute turns that into the generic error
            // toast.
            return CommunicationManager.getDataWithHTTPGet(url);
        }

        /**
         * The retrieved JSON text from the server is put in a JSONObject.
         * If the text contains success information and the user is verified
         * it proceeds or else it shows the error.
         *
         * @param jsonText the text retrieved from the server
         */
        @Override
        protected void onPostExecute(String jsonText) {
            // Runs on the main thread; a null reply means nothing usable came back.
            if (jsonText == null) {
                Toast.makeText(mContext, R.string.login_error_no_data_dialog_content, Toast.LENGTH_LONG).show();
                return;
            }

            try {
                //putting the returned data in to a JSONObject
                final JSONObject jsonObject = new JSONObject(jsonText);
                // getInt throws JSONException when "success" is missing, which leads to the same
                // generic toast in the catch block.
                int success = jsonObject.getInt("success");

                //check if the success is true and then continue processing
                if (success == 1) {
                    // optString gives an empty string for absent keys, so a success reply with no
                    // token saves nothing and shows nothing.
                    String utok = jsonObject.optString("utok");
                    String uid = jsonObject.optString("uid");

                    //if there is some data to process
                    if (!utok.isEmpty()) {
                        //Saves user token, user id, sets the status to logged in and save is verified
                        PreferenceDataManager.saveUserToken(mContext, utok);
                        PreferenceDataManager.saveUserID(mContext, uid);
                        PreferenceDataManager.saveIsLoggedIn(mContext, true);
                        PreferenceDataManager.saveIsVerified(mContext, true);

                        //continue to the user setup as verification
                        Intent intent = new Intent(getApplicationContext(), UserSetupActivity.class);
                        // Clearing the task means back cannot return to code entry; the extra
                        // starts UserSetupActivity in verification mode.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(UserSetupActivity.IS_VERIFICATION_KEY,true);
                        startActivity(intent);
                    }
                } else {
                    // The server's own error text is logged and shown; a missing "error" key
                    // throws and falls through to the generic toast.
                    String error = jsonObject.getString("error");
                    Log.d("MMOB", error);
                    Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(mContext, R.string.login_error_no_data_dialog_content, Toast.LENGTH_LONG).show();
            }
        }
    }
}
