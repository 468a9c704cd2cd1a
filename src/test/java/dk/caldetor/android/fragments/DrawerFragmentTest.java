/*
 * Robolectric tests of the navigation drawer on InnerMainActivity. Before each test, u1 is
 * verified and the screen is built through a controller, so its lifecycle can be driven later, and
 * services run so the lists hold data. click performs a drawer click and idles. The tests check
 * the intents recorded by the activity shadow, saved preferences, the batch of operations sent to
 * the contacts authority, and the rows that end up in PhoneContacts. PhoneContacts is registered
 * only in the sync test; elsewhere the operations are just recorded by the shadow resolver.
 */
package dk.caldetor.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import dk.caldetor.android.Harness;
import dk.caldetor.android.LoginActivity;
import dk.caldetor.android.R;
import dk.caldetor.android.activities.AboutActivity;
import dk.caldetor.android.activities.ChangeColorActivity;
import dk.caldetor.android.activities.ContactDetailActivity;
import dk.caldetor.android.activities.GCMActivity;
import dk.caldetor.android.activities.InnerMainActivity;
import dk.caldetor.android.activities.NewsActivity;
import dk.caldetor.android.activities.PickUserActivity;
import dk.caldetor.android.activities.TabOrderActivity;
import dk.caldetor.android.utility.CommunicationManager;
import dk.caldetor.android.utility.PreferenceDataManager;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerFragmentTest {

    @Rule
    public final Harness harness = new Harness();

    private ActivityController<InnerMainActivity> controller;
    private InnerMainActivity activity;

    @Before
    public void openMainScreen() throws Exception {
        harness.verify("u1");
        controller = Robolectric.buildActivity(InnerMainActivity.class).setup();
        activity = controller.get();
        Harness.runServices();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Harness.idle();
    }

    private Intent nextActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Joins the string form of every operation that the shadow resolver holds for the contacts
     * authority. The contains checks therefore find a name anywhere in all synced batches so far.
     */
    private String lastSyncedBatch() {
        StringBuilder batch = new StringBuilder();
        for (ContentProviderOperation op : shadowOf(activity.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY)) {
            batch.append(op);
        }
        return batch.toString();
    }

    @Test
    public void profileHeaderShowsTheUserAndOpensHisProfile() {
        assertEquals("Anna Jensen", ((TextView) activity.findViewById(R.id.menu_username)).getText().toString());
        assertEquals("+4520000001", ((TextView) activity.findViewById(R.id.menu_phone)).getText().toString());
        click(R.id.menu_profile_container);
        Intent profile = nextActivity();
        assertEquals(ContactDetailActivity.class.getName(), profile.getComponent().getClassName());
        // The profile header opens the own profile, shown by the empty user_id extra.
        assertEquals("", profile.getStringExtra("user_id"));
    }

    @Test
    public void sortSwitchIsSavedAndRegroupsTheContactsTabAlsoAfterReturning() {
        ExpandableListView contacts = activity.findViewById(R.id.list);
        assertEquals(3, contacts.getExpandableListAdapter().getGroupCount());
        // Cycling the lifecycle before the click shows that the sort switch still regroups the
        // same list after the activity returns: 3 department groups become 6 first-letter groups.
        controller.pause().stop().restart().start().resume();
        click(R.id.menu_sort_switch);
        assertFalse(PreferenceDataManager.getSortOption(activity));
        assertEquals(6, contacts.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void contactsAreSyncedToThePhoneAllOrPicked() {
        click(R.id.menu_sync_contacts);
        // Choice 0 syncs everyone. Choice 1 opens the picker, whose result is delivered by hand
        // with u2 as the only pick.
        Harness.chooseItem(0);
        assertTrue(lastSyncedBatch().contains("Frank Olsen"));

        click(R.id.menu_sync_contacts);
        Harness.chooseItem(1);
        Intent pick = nextActivity();
        assertEquals(PickUserActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(InnerMainActivity.PICKED_USERS_KEY, new ArrayList<>(Collections.singletonList("u2"))));
        assertTrue(lastSyncedBatch().contains("Bo Nielsen"));
    }

    /**
     * The phone's contacts, as far as a sync reaches them: raw contacts and their data rows.
     */
    public static class PhoneContacts extends ContentProvider {
        private SQLiteDatabase mDatabase;

        @Override
        public boolean onCreate() {
            mDatabase = SQLiteDatabase.create(null);
            mDatabase.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT, sourceid TEXT)");
            mDatabase.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the URI, so later operations in a batch can refer back
            // to the raw contact.
            return ContentUris.withAppendedId(uri, mDatabase.insert(uri.getLastPathSegment(), null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Data rows of the matching raw contacts are deleted first, since afterwards the
            // subquery could no longer find them. The selection must therefore name raw_contacts
            // columns.
            mDatabase.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + selection + ")", selectionArgs);
            return mDatabase.delete("raw_contacts", selection, selectionArgs);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Grouping and having are not used, and the selection is passed to SQLite unchanged.
            return mDatabase.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Counts data rows whose data1 equals the value. The contacts data stores both the display
     * name and the phone number there, so both can be counted.
     */
    private int phoneRowsHolding(String value) {
        Cursor rows = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                "data1 = ?", new String[]{value}, null);
        int count = rows.getCount();
        rows.close();
        return count;
    }

    @Test
    public void syncingAgainKeepsOnePhoneContactPerColleague() {
        // The provider is registered before any sync so the batches land in real tables. Syncing
        // all and then only u2 must leave each name and number exactly once.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        click(R.id.menu_sync_contacts);
        Harness.chooseItem(0);
        click(R.id.menu_sync_contacts);
        Harness.chooseItem(1);
        shadowOf(activity).receiveResult(nextActivity(), Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(InnerMainActivity.PICKED_USERS_KEY, new ArrayList<>(Collections.singletonList("u2"))));

        assertEquals(1, phoneRowsHolding("Bo Nielsen"));
        assertEquals(1, phoneRowsHolding("Frank Olsen"));
        assertEquals(1, phoneRowsHolding("+4520000002"));
    }

    @Test
    public void voicemailAsksForItsNumberThenCallsIt() {
        // With no number saved, the first click asks for one. The second click calls the saved
        // number.
        click(R.id.menu_voice_mail);
        ((EditText) Harness.dialog().getCustomView().findViewById(R.id.dialog_voice_mail_edit)).setText("+4588888888");
        Harness.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Harness.idle();
        assertEquals("+4588888888", PreferenceDataManager.getVoiceMail(activity));

        click(R.id.menu_voice_mail);
        Intent call = nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+4588888888", call.getDataString());

        shadowOf(Harness.app()).denyPermissions(Manifest.permission.CALL_PHONE);
        // Once CALL_PHONE is denied, no call is started and a toast tells the user instead.
        click(R.id.menu_voice_mail);
        assertNull(nextActivity());
        assertEquals(activity.getString(R.string.sorry_missing_permissions), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void entriesOpenTheirScreens() {
        // The two arrays are paired by index, so each entry must stay at the same index as its
        // screen.
        int[] entries = {R.id.menu_change_color, R.id.menu_tab_order, R.id.menu_news, R.id.menu_about};
        Class<?>[] screens = {ChangeColorActivity.class, TabOrderActivity.class, NewsActivity.class, AboutActivity.class};
        for (int i = 0; i < entries.length; i++) {
            click(entries[i]);
            assertEquals(screens[i].getName(), nextActivity().getComponent().getClassName());
        }
    }

    @Test
    public void logoutClearsTheSessionEndsItOnTheServerAndOpensLogin() throws Exception {
        // u1 is given a location on the server first, so the check at the end shows that logout
        // cleared it. The registration ID must also be set beforehand.
        CommunicationManager.getDataWithHTTPGet("http://api.status-service.example/v5/updatelocation?uid=u1&utok="
                + PreferenceDataManager.getUserToken(activity) + "&lat=55.4&lng=10.4");
        assertFalse(GCMActivity.getRegistrationId(activity).isEmpty());

        click(R.id.menu_logout_btn);
        Harness.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Harness.idle();

        assertFalse(PreferenceDataManager.isUserVerified(activity));
        assertFalse(PreferenceDataManager.isUserLoggedIn(activity));
        assertEquals("", PreferenceDataManager.getUserToken(activity));
        assertEquals("", PreferenceDataManager.getCompanyName(activity));
        Intent login = nextActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The flags are compared exactly, so the login intent must carry these two flags and no
        // others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());

        // The server-side part of logout runs only when services run. After it, the registration
        // ID and u1's location_updated are both empty strings.
        Harness.runServices();
        assertEquals("", GCMActivity.getRegistrationId(activity));
        JSONArray contacts = new JSONObject(CommunicationManager.getDataWithHTTPGet("http://api.portal.example/v5/status?u="
                + Harness.COMPANY + "&h=" + LoginActivity.getMD5EncryptedString(Harness.PASSWORD))).getJSONArray("contacts");
        for (int i = 0; i < contacts.length(); i++) {
            if (contacts.getJSONObject(i).getString("uid").equals("u1")) {
                assertEquals("", contacts.getJSONObject(i).getString("location_updated"));
            }
        }
    }
}
