/*
 * Sends the user's changes to the status server and refreshes the locally stored status, one
 * request at a time. The integer under SAVE_TYPE_KEY picks the request, and the other extras carry
 * its arguments. Each request reads the user ID and token from PreferenceDataManager, builds a
 * query string and passes it to CommunicationManager, which returns the response as a string. Most
 * requests then call refreshData, which stores the fetched status and broadcasts "status_update"
 * so screens redraw. Push registration instead stores the id through GCMActivity, and only when
 * the server answers OK.
 */
package dk.caldetor.android.utility;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import dk.caldetor.android.activities.GCMActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerCommunicationService extends IntentService {

    /**
     * These are the values for SAVE_TYPE_KEY and must stay distinct, since onHandleIntent switches
     * on them. An intent without that extra reads 0, which matches no case, so nothing is sent.
     */
    public static final int SAVE_STATUS_OTHER = 1;
    public static final int SAVE_GENDER = 2;
    public static final int SAVE_BIRTHDAY = 3;
    public static final int REMOVE_PHOTO = 4;
    public static final int SAVE_PHOTO = 5;
    public static final int SAVE_NOTES = 6;
    public static final int SAVE_STATUS_SELF = 7;
    public static final int REGISTER_GCM = 8;
    public static final int UNREGISTER_GCM = 9;
    public static final int REGISTER_WAIT = 10;
    public static final int REMOVE_BIRTHDAY = 11;
    public static final int UPDATE_DATA = 12;
    public static final int UPDATE_LOCATION = 13;
    public static final int REMOVE_LOCATION = 14;
    public static final int SHARE_CALENDAR = 15;

    /**
     * The type under DATA_KEY depends on the save type. It is a string for gender, notes or photo,
     * booleans for REGISTER_WAIT, a double latitude for UPDATE_LOCATION and an int for
     * SHARE_CALENDAR.
     */
    public static final String STATUS_KEY = "status_number";
    public static final String DATA_KEY = "generic_data";
    public static final String DATA_KEY_2 = "generic_data_v2";
    public static final String DATA_KEY_3 = "generic_data_v3";
    public static final String USER_ID_KEY = "user_id";
    public static final String SAVE_TYPE_KEY = "save_type";

    public static final String STATUS_UPDATE_URL =  "http://api.status-service.example/v5/status";
    private static final String GENDER_URL = "http://api.status-service.example/v5/setgender";
    private static final String STATUS_URL = "http://api.status-service.example/v5/setstatus";
    private static final String BIRTHDAY_URL = "http://api.status-service.example/v5/setbirthday";
    private static final String REMOVE_LOCATION_URL = "http://api.status-service.example/v5/removelocation";
    private static final String SHARE_CALENDAR_URL = "http://api.status-service.example/v5/sharecalendar";
    private static final String REMOVE_PHOTO_URL = "http://api.status-service.example/v5/removephoto";
    private static final String UPDATE_LOCATION_URL = "http://api.status-service.example/v5/updatelocation";
    private static final String SAVE_PHOTO_URL = "http://api.status-service.example/v5/setphoto";
    private static final String PUSH_URL = "http://api.status-service.example/v5/push";
    private static final String SAVE_NOTES_URL = "http://api.status-service.example/v5/setnotes";
    private static final String STATUS_SELF_URL = "http://api.status-service.example/v5/setmystatus";
    private static final String WAIT_REGISTER_URL = "http://api.status-service.example/v5/availablenotification";
    private static final String REMOVE_BIRTHDAY_URL = "http://api.status-service.example/v5/removebirthday";

    public ServerCommunicationService() {
        super("ServerCommunicationService");
    }

    /**
     * IntentService calls this on one worker thread for each queued intent in turn, so a refresh
     * that follows a change always runs after that change's request has returned.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        String response;
        int status;
        String externalUserID;
        String userID;
        int saveType = intent.getIntExtra(SAVE_TYPE_KEY, 0);
        double latitude;
        double longitude;
        String phoneNumber;
        boolean statusActive;
        boolean userStatusActive;
        String gcmId;
        int enable;
        switch (saveType) {
            case SAVE_STATUS_OTHER:
                status = intent.getIntExtra(STATUS_KEY, 0);
                externalUserID = intent.getStringExtra(USER_ID_KEY);
                response = updateStatus(status, externalUserID);
                // The refresh runs whatever the server answered to the change, so the stored
                // status and its observers always show the server's view afterwards, even when the
                // change was refused.
                refreshData();
                break;
            case SAVE_GENDER:
                response = updateGender(intent.getStringExtra(DATA_KEY));
                refreshData();
                break;
            case SAVE_BIRTHDAY:
                response = updateBirthday(intent.getStringExtra(DATA_KEY));
                refreshData();
                break;
            case REMOVE_PHOTO:
                response = removePhoto();
                refreshData();
                break;
            case SAVE_PHOTO:
                response = savePhoto(intent.getStringExtra(DATA_KEY));
                refreshData();
                break;
            case SAVE_NOTES:
                response = saveNotes(intent.getStringExtra(DATA_KEY));
                refreshData();
                break;
            case SAVE_STATUS_SELF:
                status = intent.getIntExtra(STATUS_KEY, 0);
                response = updateStatusSelf(status, intent.getStringExtra(DATA_KEY));
                refreshData();
                break;
            case REGISTER_GCM:
                gcmId = intent.getStringExtra(DATA_KEY);
                response = registerGCM(gcmId);
                // The id is stored only after a case-insensitive "OK", so a failed registration
                // keeps the id stored before it.
                storeRegistrationIdOnSuccess(response, gcmId);
                break;
            case UNREGISTER_GCM:
                response = unregisterGCM(intent.getStringExtra(USER_ID_KEY), intent.getStringExtra(DATA_KEY));
                // Once the server has dropped the id, none is stored, so the next login registers.
                storeRegistrationIdOnSuccess(response, "");
                break;
            case REGISTER_WAIT:
                // A missing boolean extra reads false and a missing string reads null, so a bare
                // REGISTER_WAIT intent takes the disable branch of registerWait.
                statusActive = intent.getBooleanExtra(DATA_KEY, false);
                userStatusActive = intent.getBooleanExtra(DATA_KEY_2, false);
                phoneNumber = intent.getStringExtra(DATA_KEY_3);
                userID = intent.getStringExtra(USER_ID_KEY);
                response = registerWait(statusActive, userStatusActive, userID, phoneNumber);
                refreshData();
                break;
            case REMOVE_BIRTHDAY:
                response = removeBirthday();
                refreshData();
                break;
            case UPDATE_DATA:
                response = refreshData();
                break;
            case UPDATE_LOCATION:
                latitude = intent.getDoubleExtra(DATA_KEY, 0);
                longitude = intent.getDoubleExtra(DATA_KEY_2, 0);
                // When location use is off in preferences, nothing is sent and no refresh happens.
                // When it is on, the refresh's return value replaces the location response.
                if (PreferenceDataManager.isUsingLocation(this)) {
                    response = updateLocation(latitude, longitude);
                    response = refreshData();
                }
                break;
            case REMOVE_LOCATION:
                // This is the only change that is not followed by a refresh. A missing USER_ID_KEY
                // makes removeLocation fall back to the signed-in credentials.
                response = removeLocation(intent.getStringExtra(USER_ID_KEY), intent.getStringExtra(DATA_KEY));
                break;
            case SHARE_CALENDAR:
                // A missing extra reads 0, so the request is sent with enable=0.
                enable = intent.getIntExtra(DATA_KEY, 0);
                response = shareCalendar(enable);
                refreshData();
                break;
        }
    }

    /**
     * A logout passes the user and token of the session it ends; other callers mean the signed-in
     * user.
     */
    private String removeLocation(String userID, String userToken) {
        if (userID == null) {
            userID = PreferenceDataManager.getUserID(this);
            userToken = PreferenceDataManager.getUserToken(this);
        }
        // The ID and token are added without URL encoding, as in the other requests that send only
        // these two values.
        return CommunicationManager.getDataWithHTTPGet(REMOVE_LOCATION_URL + "?uid=" + userID + "&utok=" + userToken);
    }


    private String shareCalendar(int enable) {
        return CommunicationManager.getDataWithHTTPGet(SHARE_CALENDAR_URL + "?uid=" + PreferenceDataManager.getUserID(this) + "&utok=" + PreferenceDataManager.getUserToken(this) + "&enable=" + enable);
    }


    private String removeBirthday() {
        return CommunicationManager.getDataWithHTTPGet(REMOVE_BIRTHDAY_URL + "?uid=" + PreferenceDataManager.getUserID(this) + "&utok=" + PreferenceDataManager.getUserToken(this));
    }


    private String updateLocation(double latitude, double longitude) {
        return CommunicationManager.getDataWithHTTPGet(UPDATE_LOCATION_URL + "?uid=" + PreferenceDataManager.getUserID(this) + "&utok=" + PreferenceDataManager.getUserToken(this) + "&lat=" + latitude + "&lng=" + longitude);
    }


    /**
     * A null response stores nothing, the same as any answer other than "OK".
     */
    private void storeRegistrationIdOnSuccess(String response, String gcmId) {
        if (response != null && response.equalsIgnoreCase("OK")) {
            GCMActivity.storeRegistrationId(this, gcmId);
        }
    }

    private String registerWait(boolean statusActive, boolean userStatusActive, String externalUserID, String phoneNumber) {
        int enable;
        // Example: statusActive true and userStatusActive false give enable=1, status=1 and
        // user_status=0, plus the encoded phone number. With both false, only enable=0 is sent,
        // and the phone number is left out.
        if (statusActive || userStatusActive) {
            enable = 1;
        } else {
            enable = 0;
        }
        String response;
        String userID = PreferenceDataManager.getUserID(this);
        String userToken = PreferenceDataManager.getUserToken(this);
        if (statusActive || userStatusActive) {
            response = CommunicationManager.getDataWithHTTPGet(WAIT_REGISTER_URL +
                    "?uid=" + userID
                    + "&utok=" + userToken
                    + "&user=" + externalUserID
                    + "&enable=" + enable
                    + "&status=" + (statusActive ? 1 : 0)
                    + "&user_status=" + (userStatusActive ? 1 : 0)
                    + "&phone=" + Uri.encode(phoneNumber));
        } else {
            response = CommunicationManager.getDataWithHTTPGet(WAIT_REGISTER_URL +
                    "?uid=" + userID
                    + "&utok=" + userToken
                    + "&user=" + externalUserID
                    + "&enable=" + enable);
        }
        return response;
    }

    /**
     * Called at logout with the user and token of the session it ends.
     */
    private String unregisterGCM(String userID, String userToken) {
        // Only this request adds r=1 to the push query. Its n value is the registration id stored
        // for this device, not one passed in by the caller.
        return CommunicationManager.getDataWithHTTPGet(PUSH_URL
                + "?uid=" + userID
                + "&utok=" + userToken
                + "&n=" + GCMActivity.getRegistrationId(this)
                + "&p=android"
                + "&r=1");
    }

    private String registerGCM(String gcmId) {
        return CommunicationManager.getDataWithHTTPGet(PUSH_URL
                + "?uid=" + PreferenceDataManager.getUserID(this)
                + "&utok=" + PreferenceDataManager.getUserToken(this)
                + "&n=" + gcmId
                + "&p=android");
    }

    /**
     * The expiry is optional and is URL-encoded because it goes into the query as free text. If
     * encoding throws, the request is still sent without the expiry.
     */
    private String updateStatusSelf(int status, String statusExpires) {
        String baseUrl = STATUS_SELF_URL
                + "?uid=" + PreferenceDataManager.getUserID(this)
                + "&utok=" + PreferenceDataManager.getUserToken(this)
                + "&status=" + status;

        String url = baseUrl;
        if (statusExpires!=null) {
            try {
                url = baseUrl + "&expires="+ URLEncoder.encode(statusExpires, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }


        return CommunicationManager.getDataWithHTTPGet(url);
    }

    private String saveNotes(String notes) {
        String userID = PreferenceDataManager.getUserID(this);
        String userToken = PreferenceDataManager.getUserToken(this);
        String url = null;
        try {
            // The notes are encoded as UTF-8, so spaces and '&' in free text cannot split the
            // query into extra parameters.
            url = SAVE_NOTES_URL
                    + "?uid=" + userID
                    + "&utok=" + userToken
                    + "&notes=" + URLEncoder.encode(notes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return CommunicationManager.getDataWithHTTPGet(url);
    }

    private String savePhoto(String photo) {
        // Only the credentials go into the query. The photo string is passed to
        // savePhotoWithHTTPPost as a separate argument.
        return CommunicationManager.savePhotoWithHTTPPost(SAVE_PHOTO_URL
                        + "?uid=" + PreferenceDataManager.getUserID(this)
                        + "&utok=" + PreferenceDataManager.getUserToken(this),
                photo);
    }

    private String removePhoto() {
        return CommunicationManager.getDataWithHTTPGet(REMOVE_PHOTO_URL
                + "?uid=" + PreferenceDataManager.getUserID(this)
                + "&utok=" + PreferenceDataManager.getUserToken(this));
    }

    private String updateBirthday(String birthday) {
        return CommunicationManager.getDataWithHTTPGet(BIRTHDAY_URL
                + "?uid=" + PreferenceDataManager.getUserID(this)
                + "&utok=" + PreferenceDataManager.getUserToken(this)
                + "&birthday=" + birthday);
    }

    private String updateStatus(int statusInt, String externalUserID) {
        // Unlike the other setters, this request also sends the encoded company name and the login
        // hash, and it names the user whose status is changed.
        return CommunicationManager.getDataWithHTTPGet(STATUS_URL
                + "?u=" + Uri.encode(PreferenceDataManager.getCompanyName(this))
                + "&h=" + PreferenceDataManager.getLoginHash(this)
                + "&uid=" + PreferenceDataManager.getUserID(this)
                + "&utok=" + PreferenceDataManager.getUserToken(this)
                + "&user=" + externalUserID
                + "&status=" + statusInt);
    }

    private String updateGender(String gender) {
        return CommunicationManager.getDataWithHTTPGet(GENDER_URL
                + "?uid=" + PreferenceDataManager.getUserID(this)
                + "&utok=" + PreferenceDataManager.getUserToken(this)
                + "&gender=" + gender);
    }


    /**
     * This is public and is used both after each change and directly for UPDATE_DATA. The company
     * name and hash are always sent, while the ID and token are added only when they are stored,
     * so a user who is not signed in still gets a request.
     */
    public String refreshData() {
        String companyName = PreferenceDataManager.getCompanyName(this);
        String hash = PreferenceDataManager.getLoginHash(this);
        String userID = PreferenceDataManager.getUserID(this);
        String userToken = PreferenceDataManager.getUserToken(this);
        // Example: the company name "A B" becomes u=A%20B. The hash is added without encoding.
        String response = STATUS_UPDATE_URL + "?u=" + Uri.encode(companyName) + "&h=" + hash;
        if (userID != null) {
            response = response + "&uid=" + userID;
        }
        if (userToken != null) {
            response = response + "&utok=" + userToken;
        }
        response = CommunicationManager.getDataWithHTTPGet(response);
        try {
            // A null response returns "" at once, so no broadcast is sent in that case.
            if (response != null) {
                JSONObject data = new JSONObject(response);
                int success = data.getInt("success");
                // Data is saved only when success is 1. If the "success" key is missing, getInt
                // throws JSONException, which is caught, and nothing is saved.
                if (success == 1) {
                    //if it was a success we parse the data and store it
                    PreferenceDataManager.saveStatusData(this, data);
                }
            } else {
                return "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Notify observers that counters should be updated
        Intent intent = new Intent("status_update");
        // The broadcast goes out after any non-null response, even one that was not saved.
        // LocalBroadcastManager delivers it only to receivers inside this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


        // Callers get this fixed string back, never the server's response.
        return "status update";
    }


}
