/*
 * Gives subclasses a registerForGcm call. When no registration id is stored, it asks Google Cloud
 * Messaging for one on a background thread and passes the result to ServerCommunicationService.
 * The id is kept in the shared settings preferences under its own key, read by getRegistrationId
 * and written by storeRegistrationId.
 */
package dk.caldetor.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import dk.caldetor.android.utility.PreferenceDataManager;
import dk.caldetor.android.utility.ServerCommunicationService;

import java.io.IOException;

/**
 * Base for screens that register the device for push messages. The registration id is stored only
 * once the server has accepted it (ServerCommunicationService.REGISTER_GCM).
 */
public class GCMActivity extends BroadcastDialogActivity {

    private static final String SENDER_ID = "734187566340";
    private static final String REGISTRATION_ID_KEY = "gcm_registration_id";

    /**
     * Gets a registration id off the main thread when none is stored, and sends it to the server.
     */
    protected void registerForGcm() {
        // An empty stored id means not yet registered. Once an id is stored, later calls do
        // nothing.
        if (getRegistrationId(this).isEmpty()) {
            // Uses the application context so the task, which can outlive this screen, holds no
            // reference to the activity.
            new RegisterTask(getApplicationContext()).execute();
        }
    }

    public static void storeRegistrationId(Context context, String registrationId) {
        SharedPreferences pref = context.getSharedPreferences(PreferenceDataManager.PREFS_SETTINGS, Context.MODE_PRIVATE);
        // apply writes to disk in the background, but the new value is readable at once through
        // the same preferences.
        pref.edit().putString(REGISTRATION_ID_KEY, registrationId).apply();
    }

    /**
     * @return the stored registration id, or "" when there is none
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PreferenceDataManager.PREFS_SETTINGS, Context.MODE_PRIVATE);
        return pref.getString(REGISTRATION_ID_KEY, "");
    }

    private static class RegisterTask extends AsyncTask<Void, Void, String> {

        private final Context mContext;

        private RegisterTask(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // register blocks on the network, which is why it runs in doInBackground.
                return GoogleCloudMessaging.getInstance(mContext).register(SENDER_ID);
            } catch (IOException e) {
                e.printStackTrace();
                // null tells onPostExecute that registration failed. Nothing is stored, so a later
                // registerForGcm tries again.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String registrationId) {
            // Runs on the main thread, and only a successful id is handed to the service.
            if (registrationId != null) {
                Intent intent = new Intent(mContext, ServerCommunicationService.class);
                intent.putExtra(ServerCommunicationService.SAVE_TYPE_KEY, ServerCommunicationService.REGISTER_GCM);
                intent.putExtra(ServerCommunicationService.DATA_KEY, registrationId);
                mContext.startService(intent);
            }
        }
    }
}
