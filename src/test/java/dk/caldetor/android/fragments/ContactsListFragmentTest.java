/*
 * Robolectric tests of the contacts tab on InnerMainActivity: opening details, grouping, search,
 * refresh, long-press calls and sending to a whole group. page starts the main screen, selects a
 * tab and returns its laid-out fragment, and it stores the activity in the static main field that
 * the tests then query. groups turns the adapter into "Group: Name Name" strings, so whole lists
 * can be compared in one assertion. header and flat turn group and child indexes into views and
 * flat positions. The helpers are static and package-visible, so other tests in the package can
 * use them.
 */
package dk.caldetor.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.google.gson.Gson;

import dk.caldetor.android.Harness;
import dk.caldetor.android.LoginActivity;
import dk.caldetor.android.R;
import dk.caldetor.android.activities.ContactDetailActivity;
import dk.caldetor.android.activities.InnerMainActivity;
import dk.caldetor.android.data.Contact;
import dk.caldetor.android.data.ContactGroup;
import dk.caldetor.android.utility.CommunicationManager;
import dk.caldetor.android.utility.PreferenceDataManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ContactsListFragmentTest {

    @Rule
    public final Harness harness = new Harness();

    /**
     * Set by every page call and read afterwards by the tests, so it is always the most recently
     * started main screen.
     */
    static InnerMainActivity main;

    /** Starts the main screen, shows the tab and returns its page of the given type, laid out. */
    static <T extends Fragment> T page(Class<T> type, int tab) {
        main = Robolectric.buildActivity(InnerMainActivity.class).setup().get();
        Harness.idle();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(tab);
        Harness.idle();
        CustomSlidingTabsColorsFragment tabs =
                (CustomSlidingTabsColorsFragment) main.getSupportFragmentManager().findFragmentByTag("tabs_fragment");
        // The pages are child fragments of the fragment tagged tabs_fragment, and the first page
        // of the requested type is taken.
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                layout(f.getView());
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Uses exact measure specs so the view is 1000 by 8000 whatever it asks for, which gives the
     * list room to create rows for every header and child that the tests touch.
     */
    static void layout(View view) {
        for (int i = 0; i < 2; i++) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1000, 8000);
        }
    }

    /**
     * Reads the adapter rather than the views, so the result does not depend on layout. For
     * example, a department group with two contacts gives "Sales: Anna Jensen Bo Nielsen".
     */
    static List<String> groups(ExpandableListView list) {
        List<String> out = new ArrayList<>();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            StringBuilder row = new StringBuilder(((ContactGroup) list.getExpandableListAdapter().getGroup(g)).mDepartment + ":");
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                row.append(" ").append(((Contact) list.getExpandableListAdapter().getChild(g, c)).getName());
            }
            out.add(row.toString());
        }
        return out;
    }

    /**
     * The child index equals the flat position only while the list is unscrolled and its first
     * visible position is 0, as after layout.
     */
    static View header(ExpandableListView list, int group) {
        return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)));
    }

    /**
     * The flat position is what performItemClick and the long-press listener expect as the
     * position argument.
     */
    static int flat(ExpandableListView list, int group, int child) {
        return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
    }

    private ExpandableListView contacts() throws Exception {
        harness.verify("u1");
        return page(ContactsListFragment.class, 0).getView().findViewById(R.id.list);
    }

    @Test
    public void tapOpensTheContactsDetail() throws Exception {
        ExpandableListView list = contacts();
        // Group 1, child 1 in the department grouping is user u2. The view is null because the
        // click listener is only checked through the intent it starts.
        list.performItemClick(null, flat(list, 1, 1), 0);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u2", new Gson().fromJson(next.getStringExtra("user_id"), Contact.class).mUID);
        assertFalse(next.getBooleanExtra("is_external", true));

        // The right header switches the list to external contacts, so the rows change and the list
        // is laid out again before flat positions are used.
        main.findViewById(R.id.right_top_header).performClick();
        layout(list);
        list.performItemClick(null, flat(list, 0, 0), 0);
        next = shadowOf(main).getNextStartedActivity();
        assertEquals("e1", new Gson().fromJson(next.getStringExtra("user_id"), Contact.class).mUID);
        assertTrue(next.getBooleanExtra("is_external", false));
    }

    @Test
    public void withoutExternalContactsTheListsShowTheInternalOnes() throws Exception {
        harness.verify("u1");
        // The stored status is replaced by the server's own status with its extern part removed
        // and extern_enable set to 0. Together with one stored call, the contacts page then shows
        // only the three internal groups and the latest page only that one call.
        JSONObject status = new JSONObject(CommunicationManager.getDataWithHTTPGet(
                "http://api.portal.example/v5/status?u=examplecorp&h=" + PreferenceDataManager.getLoginHash(Harness.app())));
        status.remove("extern");
        status.put("extern_enable", 0);
        PreferenceDataManager.saveStatusData(Harness.app(), status);
        PreferenceDataManager.saveCallInformation(Harness.app(), "+4512345678");

        ExpandableListView list = page(ContactsListFragment.class, 0).getView().findViewById(R.id.list);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        PreferenceDataManager.saveTabPosition(Harness.app(), 1, 13);
        list = page(LatestFragment.class, 1).getView().findViewById(R.id.list);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void drawerSwitchGroupsByDepartmentOrFirstLetter() throws Exception {
        ExpandableListView list = contacts();
        assertEquals(Arrays.asList("Administration: Eva Poulsen Frank Olsen", "Sales: Anna Jensen Bo Nielsen",
                "Support: Carla Hansen David Larsen"), groups(list));
        assertEquals(View.VISIBLE, header(list, 0).findViewById(R.id.header_txtbtn).getVisibility());

        ((CompoundButton) main.findViewById(R.id.menu_sort_switch)).setChecked(false);
        layout(list);
        assertEquals(Arrays.asList("A: Anna Jensen", "B: Bo Nielsen", "C: Carla Hansen", "D: David Larsen",
                "E: Eva Poulsen", "F: Frank Olsen"), groups(list));
        assertEquals(View.GONE, header(list, 0).findViewById(R.id.header_txtbtn).getVisibility());
    }

    @Test
    public void searchFiltersTheChosenSide() throws Exception {
        ExpandableListView list = contacts();
        EditText search = main.findViewById(R.id.list_search_input);
        // The same search box filters by keyword, phone number, part of a mail address and text
        // that matches no one, which leaves no groups.
        search.setText("escalation");
        assertEquals(Arrays.asList("Support: Carla Hansen"), groups(list));
        search.setText("+4570000006");
        assertEquals(Arrays.asList("Administration: Frank Olsen"), groups(list));
        search.setText("bo.nielsen@");
        assertEquals(Arrays.asList("Sales: Bo Nielsen"), groups(list));
        search.setText("logist");
        assertEquals(Arrays.asList(), groups(list));

        main.findViewById(R.id.right_top_header).performClick();
        // The text stays in the box when switching to external contacts, so that side is filtered
        // too, and clearing it shows all of them.
        assertEquals(Arrays.asList("H: Henrik Dam"), groups(list));
        search.setText("");
        assertEquals(Arrays.asList("G: Gitte Berg", "H: Henrik Dam"), groups(list));
        main.findViewById(R.id.left_top_header).performClick();
        assertEquals(3, groups(list).size());
    }

    @Test
    public void pullToRefreshShowsAnotherUsersChange() throws Exception {
        ExpandableListView list = contacts();
        // The test plays another user straight against the server: it validates u2, takes the
        // token from answering with the server's code, and sets u2's status.
        String url = "http://api.example/v5/validate?u=" + Harness.COMPANY + "&h="
                + LoginActivity.getMD5EncryptedString(Harness.PASSWORD) + "&uid=u2";
        CommunicationManager.getDataWithHTTPGet(url);
        String token = new JSONObject(CommunicationManager.getDataWithHTTPGet(url + "&code=" + harness.server.codeFor("u2"))).getString("utok");
        CommunicationManager.getDataWithHTTPGet("http://api.status-service.example/v5/setmystatus?uid=u2&utok=" + token + "&status=3");

        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh);
        // The private listener is called through reflection in place of a pull gesture. Services
        // then run so the refreshed data reaches the adapter.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        Harness.runServices();

        assertEquals("Off work", ((Contact) list.getExpandableListAdapter().getChild(1, 1)).mUserStatusText);
    }

    @Test
    public void longPressCallsTheFavouriteNumberOrAChosenOne() throws Exception {
        ExpandableListView list = contacts();
        AdapterView.OnItemLongClickListener longPress = list.getOnItemLongClickListener();
        // Without a favourite number the long press offers a dialog with three numbers, and choice
        // 1 dials the second one.
        longPress.onItemLongClick(list, null, flat(list, 1, 0), 0);
        assertEquals(3, Harness.dialog().getItems().size());
        Harness.chooseItem(1);
        assertEquals("+4530000001", dialled());

        PreferenceDataManager.addFavouriteNumber(main, PreferenceDataManager.getUserInformation(main, "u2"), "+4570000002");
        // Once a favourite number is stored for u2, the long press dials it directly with no
        // dialog.
        longPress.onItemLongClick(list, null, flat(list, 1, 1), 0);
        assertEquals("+4570000002", dialled());

        main.findViewById(R.id.right_top_header).performClick();
        layout(list);
        longPress.onItemLongClick(list, null, flat(list, 1, 0), 0);
        // On the external side a single number is called directly. Each of the three calls is
        // added to the call history.
        assertEquals("+4520000102", dialled());
        assertEquals(3, PreferenceDataManager.getCallHistory(main).size());
    }

    @Test
    public void sendToAllTextsEveryMemberOfTheDepartment() throws Exception {
        ExpandableListView list = contacts();
        handle("smsto");

        // Group 1's button offers ways to send, and choice 0 builds one smsto URI that joins every
        // member's number with "; ", including after the last one.
        header(list, 1).findViewById(R.id.header_txtbtn).performClick();
        Harness.chooseItem(0);

        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals("smsto:+4520000001; +4520000002; ", send.getData().toString());
    }

    /** Installs an app that takes ACTION_SENDTO for the scheme, as the send-to-all choices need. */
    static void handle(String scheme) throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme(scheme);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName app = new ComponentName("org.example." + scheme, "org.example." + scheme + ".Compose");
        // The activity is added before its filter, since the filter is attached to an activity the
        // package manager already knows.
        shadowOf(Harness.app().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(Harness.app().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /**
     * Takes the next started intent, asserts that it is a direct call, and returns the number
     * after the tel: scheme.
     */
    static String dialled() {
        Intent call = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getData().getSchemeSpecificPart();
    }
}
