/*
 * Holds one person, with Gson mapping the server's JSON onto the annotated fields. A default such
 * as "" stays only when its key is absent; an explicit null in the JSON replaces it, so callers
 * still check for null. Screens read the contact through public fields and a few getters. The
 * transient fields hold local list and call-history state that Gson neither reads nor writes: last
 * called number, call time, mark and day call count. isBirthday compares the birthday string with
 * today, and syncContact copies the name, numbers and work mail into the phone's contacts
 * provider.
 */
package dk.caldetor.android.data;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One person from the server's "contacts" or "extern" list, read and written by Gson. The
 * transient fields are local state that is never stored with the contact.
 */
public class Contact {

    @SerializedName("uid")
    public String mUID;
    @SerializedName("name")
    private String mName = "";
    /**
     * The department, or null for a contact without one (external contacts).
     */
    @SerializedName("department")
    private String mDepartment;
    @SerializedName("title")
    public String mTitle;
    @SerializedName("mobile")
    public String mMobile = "";
    @SerializedName("mobile2")
    public String mMobile2 = "";
    @SerializedName("phone")
    public String mPhone = "";
    @SerializedName("email")
    public String mEmail;
    /**
     * Set only for external contacts.
     */
    @SerializedName("company")
    public String mCompany;
    @SerializedName("photo")
    public String mPhotoUrl = "";
    /**
     * 1 male, 2 female, anything else unknown.
     */
    @SerializedName("gender")
    public int mGender;
    /**
     * "yyyy-MM-dd", or "" when not given.
     */
    @SerializedName("birthday")
    public String mBirthday = "";
    @SerializedName("notes")
    public String mNotes = "";
    /**
     * Comma-separated keywords.
     */
    @SerializedName("keywords")
    public String mKeywords;
    /**
     * Phone line status: 1 free, 2 in a call.
     */
    @SerializedName("status")
    public int mStatus;
    /**
     * Id of the chosen status option.
     */
    @SerializedName("user_status")
    public int mUserStatus;
    @SerializedName("user_status_text")
    public String mUserStatusText = "";
    /**
     * 0 available, 1 busy, 2 away, anything else off.
     */
    @SerializedName("user_status_icon")
    public int mUserStatusIcon;
    @SerializedName("status_expires")
    public String mStatusExpires;
    @SerializedName("latitude")
    private double mLatitude;
    @SerializedName("longitude")
    private double mLongitude;
    @SerializedName("location_updated")
    public String mLastLocationUpdate;
    @SerializedName("share_calendar")
    public int mShareCalendar;
    @SerializedName("events")
    public ArrayList<CalendarEvent> mEvents = new ArrayList<>();
    /**
     * The signed-in user's waiting-list registration on this contact and its two events.
     */
    @SerializedName("notification_pending")
    public int mIsPendingForNotification;
    @SerializedName("notification_status")
    public int mIsNotificationStatus;
    @SerializedName("notification_user_status")
    public int mIsNotificationUserStatus;

    /**
     * Transient, so Gson skips it. It starts as "" and is filled only by local code.
     */
    public transient String mLastCallNumber = "";
    public transient long mCallTime;
    private transient boolean mMarked;
    /**
     * Starts at 1, so the first call counts without an increment. For example, two further
     * incrementDayCalls calls give 3.
     */
    private transient int mDayCalls = 1;

    public String getName() {
        return mName;
    }

    public String getGroup() {
        return mDepartment;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public boolean isMarked() {
        return mMarked;
    }

    public void setMark(boolean marked) {
        mMarked = marked;
    }

    /**
     * Counts one more call to this number on the same day.
     */
    public void incrementDayCalls() {
        mDayCalls++;
    }

    /**
     * True when the birthday falls on today's day and month, whatever the year.
     */
    public boolean isBirthday() {
        // Needs at least the ten characters of "yyyy-MM-dd", so null, "" or shorter values count
        // as no birthday. Non-digits in the month or day positions make parseInt throw
        // NumberFormatException.
        if (mBirthday == null || mBirthday.length() < 10) {
            return false;
        }
        Calendar today = Calendar.getInstance();
        // Characters 5 and 6 are the month and 8 and 9 the day, so "1990-03-07" gives month 3 and
        // day 7.
        int month = Integer.parseInt(mBirthday.substring(5, 7));
        int day = Integer.parseInt(mBirthday.substring(8, 10));
        // Calendar.MONTH counts from 0, hence the +1 before comparing with the 1-based month from
        // the string.
        return month == today.get(Calendar.MONTH) + 1 && day == today.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Adds this contact with its name, numbers and mail to the phone's contacts, replacing the
     * one an earlier sync added for the same uid.
     */
    public void syncContact(Context context) {
        // All rows go into one batch, so they are applied together against the newly inserted raw
        // contact.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Null account type and name make a local, device-only raw contact. SOURCE_ID carries the
        // uid so the delete below can find this entry on the next sync.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(ContactsContract.RawContacts.SOURCE_ID, mUID)
                .build());
        // Back reference 0 takes the raw contact id produced by the first operation of this batch,
        // so every data row attaches to the contact just inserted.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, mName)
                .build());
        // Null or empty numbers add no row, so a contact may end up with no phone numbers at all.
        addPhone(ops, mMobile, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        addPhone(ops, mMobile2, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
        addPhone(ops, mPhone, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        if (mEmail != null && !mEmail.isEmpty()) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, mEmail)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                    .build());
        }
        try {
            // Runs before applyBatch, so the SOURCE_ID lookup cannot also hit the rows about to be
            // inserted.
            context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
                    ContactsContract.RawContacts.SOURCE_ID + "=?", new String[]{mUID});
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            // Any provider or permission failure is printed and swallowed; the caller gets no
            // signal.
            e.printStackTrace();
        }
    }

    private void addPhone(ArrayList<ContentProviderOperation> ops, String number, int type) {
        // Shared by the three numbers. The type argument is stored in the row's Phone.TYPE column.
        if (number != null && !number.isEmpty()) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
                    .build());
        }
    }
}
