/*
 * Keeps the app's settings, session values and server-sent status data in two private
 * SharedPreferences files, and gives the rest of the app static getters and setters for them. Most
 * methods open one file, read or write a single key, and use apply for writes. Contacts, groups
 * and external contacts are stored as the raw JSON strings that saveStatusData copies from a
 * status response, and Gson parses them back into Contact arrays whenever they are needed.
 * Favourite groups, joined groups and call history use their own text formats built on top of
 * those lists. Favourites therefore resolve only to people whose UIDs appear in the stored
 * contacts.
 */
package dk.caldetor.android.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.support.annotation.ColorRes;

import com.google.gson.Gson;

import dk.caldetor.android.R;
import dk.caldetor.android.data.Contact;
import dk.caldetor.android.data.ContactGroup;
import dk.caldetor.android.data.LatestElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class PreferenceDataManager {

    //Pref constants
    public static final String PREFS_SETTINGS = "app_settings_pref";
    /**
     * PREFS_STATUS holds contacts, groups, external contacts, joined groups and the status
     * timestamp. Every other key in this class, including the status options, lives in
     * PREFS_SETTINGS, so a reader must open the same file its setter wrote.
     */
    public static final String PREFS_STATUS = "app_status_prefv2";

    private static final String CALL_HISTORY_KEY = "call_history";
    private static final String CALL_IN_KEY = "call_in_number";
    private static final String COMPANY_KEY = "company_name";
    private static final String CONTACTS_KEY = "contacts";
    private static final String EXTERNAL_CONTACTS_KEY = "external_contacts";
    private static final String FAVOURITES_GROUP_COUNT_KEY = "favourites_count";
    /**
     * A zero-based index is appended to this prefix to give one key per favourite group, for
     * example favourites_prepend_0. FAVOURITES_GROUP_COUNT_KEY says how many of these indices are
     * valid.
     */
    private static final String FAVOURITES_GROUP_PREPEND_KEY = "favourites_prepend_";
    private static final String GROUPS_KEY = "groups";
    private static final String GROUP_INS_KEY = "group_ins";
    private static final String IS_CALENDAR_KEY = "is_calendar";
    private static final String IS_EXTERNAL_KEY = "is_external";
    private static final String IS_LOGGED_IN_KEY = "is_logged_in";
    private static final String IS_VERIFIED_KEY = "is_verified";
    private static final String LOGIN_KEY = "login_hash";
    private static final String POPUP_PENDING_KEY = "is_popup_pending";
    private static final String PROVIDER_ID_KEY = "provider_id";
    private static final String SETTINGS_SORT_OPTION_KEY = "sort_option";
    private static final String STATUS_KEY = "status_options";
    private static final String STATUS_TIMESTAMP_KEY = "status_timestamp";
    private static final String UPDATE_INTERVAL_KEY = "update_interval";
    private static final String USER_ID_KEY = "user_id";
    private static final String USER_TOKEN_KEY = "user_token";
    private static final String VOICE_MAIL_KEY = "voice_mail";

    /**
     * @param pContext
     * @return user-id
     */
    public static String getUserID(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        // Returns null until saveUserID has stored a value.
        return pref.getString(USER_ID_KEY, null);
    }

    public static void saveUserID(Context pContext, String pValue) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString(USER_ID_KEY, pValue);
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // later read in the same process already sees the new value.
        editor.apply();
    }

    /**
     * @param pContext
     * @return session token
     */
    public static String getUserToken(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        return pref.getString(USER_TOKEN_KEY, null);
    }

    public static void saveUserToken(Context pContext, String pValue) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString(USER_TOKEN_KEY, pValue);
        editor.apply();
    }

    /**
     * @param pContext
     * @return the stored login hash
     */
    public static String getLoginHash(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        return pref.getString(LOGIN_KEY, null);
    }

    public static void saveLoginHash(Context pContext, String pValue) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString(LOGIN_KEY, pValue);
        editor.apply();
    }

    /**
     * @param pContext
     * @return name of company
     */
    public static String getCompanyName(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        return pref.getString(COMPANY_KEY, null);
    }

    public static void saveCompanyName(Context pContext, String value) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString(COMPANY_KEY, value);
        editor.apply();
    }

    /**
     * @param pContext
     * @return the call-in number
     */
    public static String getCallIn(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        return pref.getString(CALL_IN_KEY, null);
    }

    public static void saveCallIn(Context pContext, String pValue) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString(CALL_IN_KEY, pValue);
        editor.apply();
    }

    /**
     * @param pContext
     * @return true if the "call" button is enabled, else false
     */
    public static boolean isCallBtnEnabled(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        // Reads a boolean under the literal key "17" and returns false when that key is absent.
        return pref.getBoolean("17", false);
    }

    /**
     * @param pContext
     * @return boolean for if the users credentials are been verificated
     */
    public static boolean isUserVerified(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        return pref.getBoolean(IS_VERIFIED_KEY, false);
    }

    public static void saveIsVerified(Context pContext, boolean value) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean(IS_VERIFIED_KEY, value);
        editor.apply();
    }

    /**
     * @param pContext
     * @return boolean for if user is logged in
     */
    public static boolean isUserLoggedIn(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        return pref.getBoolean(IS_LOGGED_IN_KEY, false);
    }

    public static void saveIsLoggedIn(Context pContext, boolean value) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean(IS_LOGGED_IN_KEY, value);
        editor.apply();
    }

    /**
     * @param pContext
     * @return the timestamp from the previous status update
     */
    public static long getStatusTimestamp(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_STATUS, Context.MODE_PRIVATE);
        // Milliseconds since the epoch, set by saveStatusData to the time of the last status save.
        // 0 means no status data has been saved yet.
        return pref.getLong(STATUS_TIMESTAMP_KEY, 0l);
    }

    private static void saveStatusTimestamp(Context pContext, long value) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_STATUS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putLong(STATUS_TIMESTAMP_KEY, value);
        editor.apply();
    }

    /**
     * @param pContext
     * @return update interval in seconds
     */
    public static int getUpdateInterval(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        // The value is in seconds, and RefreshAlarmService adds it to the current time to schedule
        // the next refresh. It stays 15 until saveStatusData receives a positive "refresh" value.
        return pref.getInt(UPDATE_INTERVAL_KEY, 15);
    }

    private static void saveUpdateInterval(Context pContext, int interval) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt(UPDATE_INTERVAL_KEY, interval);
        editor.apply();
    }

    /**
     * @param pContext
     * @return the provider id
     */
    public static int getProviderId(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        // The default 1 applies only before the first status save, because saveStatusData always
        // writes this key, storing 0 when the response has no provider_id.
        return pref.getInt(PROVIDER_ID_KEY, 1);
    }

    private static void saveProviderId(Context pContext, int value) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt(PROVIDER_ID_KEY, value);
        editor.apply();
    }

    /**
     * @param pContext
     * @return boolean if the external contacts feature is enabled
     */
    public static boolean isExternalEnabled(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        return pref.getBoolean(IS_EXTERNAL_KEY, false);
    }

    private static void saveIsExternalEnabled(Context pContext, boolean pValue) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean(IS_EXTERNAL_KEY, pValue);
        editor.apply();
    }

    /**
     * @param pContext
     * @return boolean if the calendar is enabled
     */
    public static boolean isCalendarEnabled(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        return pref.getBoolean(IS_CALENDAR_KEY, false);
    }

    private static void saveIsCalendarEnabled(Context pContext, boolean pValue) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean(IS_CALENDAR_KEY, pValue);
        editor.apply();
    }

    /**
     * This method saves the string containing the contacts as JSON string
     *
     * @param pContext
     * @param pValue
     */
    private static void saveContacts(Context pContext, String pValue) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_STATUS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString(CONTACTS_KEY, pValue);
        editor.apply();
    }

    /**
     * This method gets the string containing the contacts as JSON string
     *
     * @param pContext
     */

    public static String getContacts(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_STATUS, Context.MODE_PRIVATE);
        return pref.getString(CONTACTS_KEY, null);
    }

    /**
     * Finds the contact whose UID matches pID, ignoring case, by searching the stored contacts
     * first and then the external contacts. Returns the first match found, or null when neither
     * list has one. pID must not be null, since it is the receiver of equalsIgnoreCase.
     */
    public static Contact getUserInformation(Context pContext, String pID) {
        Contact toReturn = null;

        //Check inside contacts
        Gson gson = new Gson();
        // Gson returns null for null or empty JSON, which is what is stored before the first
        // status save or when the response lacked the key, hence the null check.
        Contact[] contacts = gson.fromJson(getContacts(pContext), Contact[].class);
        if (contacts != null)
            for (Contact c : contacts) {
                if (pID.equalsIgnoreCase(c.mUID)) {
                    toReturn = c;
                    break;
                }
            }

        //Check external contacts
        if (toReturn == null) {
            // The external list is parsed only when the main contacts gave no match, so a UID
            // present in both lists resolves to the main contact.
            contacts = gson.fromJson(getExternalContacts(pContext), Contact[].class);
            if (contacts != null)
                for (Contact c : contacts) {
                    if (pID.equalsIgnoreCase(c.mUID)) {
                        toReturn = c;
                        break;
                    }
                }
        }
        return toReturn;
    }

    private static void saveExternalContact(Context pContext, String pValue) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_STATUS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString(EXTERNAL_CONTACTS_KEY, pValue);
        editor.apply();
    }

    /**
     * @param pContext
     * @return String containing the external contacts as JSON string
     */
    public static String getExternalContacts(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_STATUS, Context.MODE_PRIVATE);
        return pref.getString(EXTERNAL_CONTACTS_KEY, null);
    }

    /**
     * @param pContext
     * @return String containing the groups as JSON string
     */
    public static String getGroups(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_STATUS, Context.MODE_PRIVATE);
        return pref.getString(GROUPS_KEY, null);
    }

    private static void saveGroups(Context pContext, String pValue) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_STATUS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString(GROUPS_KEY, pValue);
        editor.apply();
    }

    /**
     * Appends pValue to the comma-separated list without checking for duplicates. For example, ""
     * plus "a" gives "a", and "a" plus "b" gives "a,b"; adding "a" again then gives "a,b,a".
     */
    public static void saveGroupIn(Context pContext, String pValue) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_STATUS, Context.MODE_PRIVATE);
        String groupsIn = getGroupIns(pContext);
        Editor editor = pref.edit();

        if (!groupsIn.isEmpty())
            // The list was not empty, add comma separator
            groupsIn += ",";

        groupsIn += pValue;
        editor.putString(GROUP_INS_KEY, groupsIn);
        editor.apply();
    }

    public static void saveGroupOut(Context pContext, String pValue) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_STATUS, Context.MODE_PRIVATE);
        String groupsIn = getGroupIns(pContext);
        // Rebuilds the list without every entry that equals pValue ignoring case; for example,
        // removing "A" from "a,b,a" leaves "b". An empty stored list splits into one empty string,
        // and the result is again "".
        String[] toSplit = groupsIn.split(",");
        StringBuilder newBuild = new StringBuilder();
        for (String group : toSplit) {
            if (!group.equalsIgnoreCase(pValue)) {
                // Adds a comma only between kept entries, so the result never starts or ends with
                // a separator.
                if (!newBuild.toString().isEmpty())
                    // The list was not empty, add comma separator
                    newBuild.append(",");
                newBuild.append(group);
            }
        }

        Editor editor = pref.edit();
        editor.putString(GROUP_INS_KEY, newBuild.toString());
        editor.apply();
    }

    public static String getGroupIns(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_STATUS, Context.MODE_PRIVATE);
        // Defaults to "" rather than null, so saveGroupIn and saveGroupOut can append to and split
        // the result directly.
        return pref.getString(GROUP_INS_KEY, "");

    }

    private static void saveStatusOptions(Context pContext, String pValue) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString(STATUS_KEY, pValue);
        editor.apply();
    }

    /**
     * @param pContext
     * @return String containing the status options available
     */
    public static String getStatusOptions(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        return pref.getString(STATUS_KEY, null);
    }

    /**
     * This method saves status data from json and saves it using shared pref
     *
     * @param pContext
     * @param pJson
     */
    public static void saveStatusData(Context pContext, JSONObject pJson) {
        // optString gives "" for a missing key, and that "" is stored as is; the readers then get
        // null from Gson and treat it as no entries.
        saveContacts(pContext, pJson.optString("contacts"));
        saveGroups(pContext, pJson.optString("groups"));
        saveExternalContact(pContext, pJson.optString("extern"));
        saveStatusOptions(pContext, pJson.optString("status"));
        // Any value other than 1, including a missing key (optInt gives 0), turns the feature off.
        if (pJson.optInt("extern_enable") == 1)
            saveIsExternalEnabled(pContext, true);
        else
            saveIsExternalEnabled(pContext, false);
        // Reads the key spelled "calender_enable"; any value other than 1 turns the calendar off.
        if (pJson.optInt("calender_enable") == 1)
            saveIsCalendarEnabled(pContext, true);
        else
            saveIsCalendarEnabled(pContext, false);
        // A missing provider_id stores 0 and replaces the getter's default of 1.
        saveProviderId(pContext, pJson.optInt("provider_id"));
        int interval = pJson.optInt("refresh");
        // A missing, zero or negative refresh keeps whatever interval was stored before, or the
        // default of 15 seconds.
        if (interval > 0)
            saveUpdateInterval(pContext, interval);
        // The timestamp is written last, after every data write above has been queued.
        saveStatusTimestamp(pContext, System.currentTimeMillis());
    }

    /**
     * @param pContext
     * @return String containing the voice mail
     */
    public static String getVoiceMail(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        // Unlike the other string getters, this one defaults to "" rather than null.
        return pref.getString(VOICE_MAIL_KEY, "");
    }

    public static void saveVoiceMail(Context pContext, String s) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString(VOICE_MAIL_KEY, s);
        editor.apply();
    }

    public static void savePopupPending(Context pContext, boolean pIsPending) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean(POPUP_PENDING_KEY, pIsPending);
        editor.apply();
    }

    /**
     * @param pContext
     * @return true if a popup is pending
     */
    public static boolean isPopupPending(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        return pref.getBoolean(POPUP_PENDING_KEY, false);
    }

    /**
     * This method saves a call to the shared pref, along with a timestamp
     *
     * @param pContext
     * @param lastCallNumber
     */
    public static void saveCallInformation(Context pContext, String lastCallNumber) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        // History is kept as one JSON array of LatestElement, oldest first. Each call parses the
        // whole array, adds one entry and rewrites it, so the list grows by one per call until
        // clearCallHistory empties it.
        String json = pref.getString(CALL_HISTORY_KEY, "");
        ArrayList<LatestElement> callHistory = new ArrayList<>();
        // An empty string means no history, either because nothing was saved yet or because
        // clearCallHistory ran.
        if (!json.isEmpty()) {
            Gson gson = new Gson();
            LatestElement[] arr = gson.fromJson(json, LatestElement[].class);
            for (LatestElement element : arr) {
                callHistory.add(element);

            }
        }

        //add element
        LatestElement newElement = new LatestElement();
        // Stamps the entry with the current time in milliseconds since the epoch.
        newElement.mCallTime = System.currentTimeMillis();
        newElement.mLastCallNumber = lastCallNumber;

        //save new call history
        callHistory.add(newElement);
        json = new Gson().toJson(callHistory);
        Editor editor = pref.edit();
        editor.putString(CALL_HISTORY_KEY, json);
        editor.apply();
    }

    /**
     * This method clears the call history
     */
    public static void clearCallHistory(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        // Stores "" instead of removing the key; the readers' isEmpty checks treat that as an
        // empty history.
        editor.putString(CALL_HISTORY_KEY, "");
        editor.apply();
    }

    /**
     * This method returns a LIST with all the call history
     *
     * @param pContext
     */
    public static ArrayList<LatestElement> getCallHistory(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        String s = pref.getString(CALL_HISTORY_KEY, "");
        ArrayList<LatestElement> toReturn = new ArrayList<>();
        // With no history this returns an empty list, never null.
        if (!s.isEmpty()) {
            Gson gson = new Gson();
            LatestElement[] arr = gson.fromJson(s, LatestElement[].class);
            for (LatestElement element : arr) {
                toReturn.add(element);
            }
        }
        return toReturn;
    }

    public static void saveSortOption(Context pContext, boolean b) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean(SETTINGS_SORT_OPTION_KEY, b);
        editor.apply();
    }

    public static boolean getSortOption(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        // Defaults to true when no sort option was saved.
        return pref.getBoolean(SETTINGS_SORT_OPTION_KEY, true);
    }


    /**
     * Writes each favourite group as "department:uid1,uid2" under favourites_prepend_<index>, with
     * the index following list order. Writes use apply.
     */
    public static void saveFavouritesGroups(Context pContext, ArrayList<ContactGroup> favouritesGroups) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        int count = 0;
        //Amount of groups
        editor.putInt(FAVOURITES_GROUP_COUNT_KEY, favouritesGroups.size());

        for (ContactGroup toSave : favouritesGroups) {
            StringBuilder toAppend = new StringBuilder();
            toAppend.append(toSave.mDepartment).append(":");
            for (Contact c : toSave.mPeople) {
                // Contacts without a UID are left out, since they could not be looked up again
                // when loading.
                if (c.mUID != null)
                    toAppend.append(c.mUID).append(",");
            }
            // toAppend always holds at least the ":" after the department, so charAt is in range.
            // A trailing comma is trimmed: "Sales" with u1 and u2 gives "Sales:u1,u2", and a group
            // with no people gives "Sales:".
            if (String.valueOf(toAppend.charAt(toAppend.length() - 1)).equalsIgnoreCase(","))
                toAppend.deleteCharAt(toAppend.length() - 1);

            editor.putString(FAVOURITES_GROUP_PREPEND_KEY + count, toAppend.toString());
            count++;
        }
        editor.apply();
    }

    public static ArrayList<ContactGroup> getFavouritesGroups(Context pContext) {
        ArrayList<ContactGroup> toReturn = new ArrayList<>();
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);

        int count = pref.getInt(FAVOURITES_GROUP_COUNT_KEY, 0);
        for (int i = 0; i < count; i++) {
            String s = pref.getString(FAVOURITES_GROUP_PREPEND_KEY + i, "");
            // String.split drops trailing empty strings, so "Sales:" splits into just ["Sales"].
            // The length check then leaves that group with no people.
            String[] split = s.split(":");
            ContactGroup cg = new ContactGroup();
            cg.mDepartment = split[0];
            if (split.length > 1) {
                String[] peopleUids = split[1].split(",");
                Gson gson = new Gson();
                // The stored contacts are parsed again for every group that lists UIDs.
                Contact[] all = gson.fromJson(getContacts(pContext), Contact[].class);
                // Without stored contacts no UID can be resolved, so the group has no people.
                if (all == null) {
                    all = new Contact[0];
                }
                // People are added in stored UID order. Only the main contacts are searched, so a
                // UID with no match there is left out, and the next save of this list drops it for
                // good.
                for (String uid : peopleUids) {
                    for (Contact c : all) {
                        if (uid.equalsIgnoreCase(c.mUID)) {
                            cg.mPeople.add(c);
                            break;
                        }
                    }
                }
            }
            toReturn.add(cg);
        }
        return toReturn;
    }

    public static void addContactDefaultFavourites(Context pContext, Contact pContact) {
        ArrayList<ContactGroup> all = getFavouritesGroups(pContext);
        //find default group
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        // The default group is recognised by the department name "default_name" at index 0. The
        // count check keeps all.get(0) from running on an empty list.
        if (pref.getInt(FAVOURITES_GROUP_COUNT_KEY, 0) > 0 && all.get(0).mDepartment.equalsIgnoreCase("default_name")) {
            //position 0 is default if that should exist!
            ContactGroup cg = all.get(0);
            cg.mPeople.add(pContact);
            //Sort by name
            Collections.sort(cg.mPeople, new Comparator<Contact>() {
                @Override
                public int compare(Contact lhs, Contact rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
        } else {
            //add contact group to left at 0, shifting the others to the right
            ContactGroup cg = new ContactGroup();
            cg.mDepartment = "default_name";
            cg.mPeople.add(pContact);
            all.add(0, cg);
        }
        saveFavouritesGroups(pContext, all);
    }

    /**
     * Removes the first matching contact from each group and saves every group back, keeping
     * groups that become empty.
     */
    public static void removeContactFromFavourites(Context pContext, Contact pContact) {
        ArrayList<ContactGroup> all = getFavouritesGroups(pContext);
        for (ContactGroup cg : all) {
            Contact r = null;
            for (Contact c : cg.mPeople) {
                // A loaded contact's mUID is never null here, because getFavouritesGroups added it
                // only after equalsIgnoreCase matched it. pContact.mUID may be null, in which case
                // the comparison is simply false.
                if (c.mUID.equalsIgnoreCase(pContact.mUID)) {
                    r = c;
                    break;
                }
            }
            if (r != null)
                cg.mPeople.remove(r);
        }
        saveFavouritesGroups(pContext, all);
    }

    /**
     * Reloads and resolves all favourite groups on each call, then returns true at the first UID
     * match ignoring case.
     */
    public static boolean isContactFavourite(Context pContext, Contact pContact) {
        ArrayList<ContactGroup> all = getFavouritesGroups(pContext);
        for (ContactGroup cg : all) {
            for (Contact c : cg.mPeople) {
                if (c.mUID.equalsIgnoreCase(pContact.mUID))
                    return true;
            }
        }
        return false;
    }

    private static final String COLOR_KEY_NEW = "saved_color_key";


    @ColorRes
    public static int getColor(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        // An index from 0 to 4 is stored rather than a resource id. Any other stored value reaches
        // the default branch and gives purple.
        int savedColor = pref.getInt(COLOR_KEY_NEW, 0);
        switch (savedColor) {
            default:
            case 0:
                return R.color.purple;
            case 1:
                return R.color.blue;
            case 2:
                return R.color.green;
            case 3:
                return R.color.orange;
            case 4:
                return R.color.blackish;
        }
    }

    /**
     * Inverse of getColor: any resource not listed is saved as 0, which reads back as purple.
     * commit writes synchronously, unlike the apply used elsewhere, and its boolean result is
     * ignored here.
     */
    public static void saveColor(Context pContext, @ColorRes int pColor) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        int toSave;
        switch (pColor) {
            default:
            case R.color.purple:
                toSave = 0;
                break;
            case R.color.blue:
                toSave = 1;
                break;
            case R.color.green:
                toSave = 2;
                break;
            case R.color.orange:
                toSave = 3;
                break;
            case R.color.blackish:
                toSave = 4;
                break;
        }
        editor.putInt(COLOR_KEY_NEW, toSave);
        editor.commit();
    }


    private static final String FAVOURITES_NUMBER_PREPEND_KEY = "favourite_number_prepend_";

    public static void addFavouriteNumber(Context pContext, Contact pContact, String pExt) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        // One key per contact UID, so saving again for the same contact replaces the earlier
        // number.
        editor.putString(FAVOURITES_NUMBER_PREPEND_KEY + pContact.mUID, pExt);
        editor.apply();
    }

    public static String getFavouriteNumber(Context pContext, Contact pContact) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        // Returns "" when no favourite number was saved for this contact.
        return pref.getString(FAVOURITES_NUMBER_PREPEND_KEY + pContact.mUID, "");
    }

    private static final String GROUP_EXPAND_PREPEND_KEY = "group_expand_prepend_";

    public static boolean isGroupExpanded(Context pContext, String pGroupUID) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        // Groups count as expanded until setGroupExpanded stores false for their UID.
        return pref.getBoolean(GROUP_EXPAND_PREPEND_KEY + pGroupUID, true);
    }

    public static void setGroupExpanded(Context pContext, String pGroupUID, boolean pVal) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean(GROUP_EXPAND_PREPEND_KEY + pGroupUID, pVal);
        editor.apply();
    }


    private final static String TAB_POSITION_KEY = "tab_position_prepend_";

    /**
     * This method saves the position of the tab
     *
     * @param pContext
     * @param pViewPagerPosition the position according to the view pager
     * @param pTabBarID          the position according to the tab bar
     */
    public static void saveTabPosition(Context pContext, int pViewPagerPosition, int pTabBarID) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        // The key comes from the view pager position and the value is the tab bar id, so
        // getTabItem can look it up by position.
        editor.putInt(TAB_POSITION_KEY + pViewPagerPosition, pTabBarID);
        editor.apply();
    }

    /**
     * Returns the nav id that saveTabPosition stored for a view pager position. Without a stored
     * one, positions 0 to 2 give contacts (11), favourites (10) and groups (18), others 100.
     */
    public static int getTabItem(Context pContext, int pPosition) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        switch (pPosition) {
            case 0:
                return pref.getInt(TAB_POSITION_KEY + pPosition, 11);
            case 1:
                return pref.getInt(TAB_POSITION_KEY + pPosition, 10);
            case 2:
                return pref.getInt(TAB_POSITION_KEY + pPosition, 18);
            default:
                return pref.getInt(TAB_POSITION_KEY + pPosition, 100);
        }
    }

    private static final String IS_APPLICATION_CLOSED_KEY = "is_application_closed";

    public static void setApplicationClosed(Context pContext, boolean pVal) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean(IS_APPLICATION_CLOSED_KEY, pVal);
        editor.apply();
    }

    public static boolean getIsApplicationClosed(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        // Defaults to true. While the value is true, RefreshAlarmService returns without syncing
        // or scheduling the next refresh.
        return pref.getBoolean(IS_APPLICATION_CLOSED_KEY, true);
    }


    private static final String IS_USING_LOCATION_KEY = "is_using_location";

    public static void saveIsUsingLocation(Context pContext, boolean pValue) {
        saveGeneric(pContext, IS_USING_LOCATION_KEY, pValue);
    }

    public static boolean isUsingLocation(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        return pref.getBoolean(IS_USING_LOCATION_KEY, false);
    }


    private static final String IS_SHARING_CALENDAR_KEY = "is_sharing_calendar";

    public static void saveIsSharingCalendar(Context pContext, boolean pValue) {
        saveGeneric(pContext, IS_SHARING_CALENDAR_KEY, pValue);
    }

    public static boolean isSharingCalendar(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        return pref.getBoolean(IS_SHARING_CALENDAR_KEY, false);
    }

    /**
     * Shared boolean writer for keys in PREFS_SETTINGS, using apply.
     */
    private static void saveGeneric(Context pContext, String pKey, boolean pValue) {
        SharedPreferences pref = pContext.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean(pKey, pValue);
        editor.apply();
    }
}
