/*
 * Drives the favourites page through its edit mode, naming dialogs and contact picker, then checks
 * both the groups on screen and what PreferenceDataManager has saved. Helpers shared with
 * ContactsListFragmentTest open the page, lay out the expandable list and turn a group and child
 * into the position passed to performItemClick. Group actions go through the fragment's
 * action-mode callback rather than real menu clicks. The list is laid out again after each step so
 * that later row and header lookups see the new rows.
 */
package dk.caldetor.android.fragments;

import static dk.caldetor.android.fragments.ContactsListFragmentTest.flat;
import static dk.caldetor.android.fragments.ContactsListFragmentTest.groups;
import static dk.caldetor.android.fragments.ContactsListFragmentTest.header;
import static dk.caldetor.android.fragments.ContactsListFragmentTest.layout;
import static dk.caldetor.android.fragments.ContactsListFragmentTest.page;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.view.ActionMode;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.afollestad.materialdialogs.DialogAction;

import dk.caldetor.android.Harness;
import dk.caldetor.android.R;
import dk.caldetor.android.activities.InnerMainActivity;
import dk.caldetor.android.activities.PickUserActivity;
import dk.caldetor.android.data.ContactGroup;
import dk.caldetor.android.utility.PreferenceDataManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FavouritesFragmentTest {

    @Rule
    public final Harness harness = new Harness();

    private FavouritesFragment fragment;
    private ExpandableListView list;

    private void favourites() {
        fragment = page(FavouritesFragment.class, 1);
        list = fragment.getView().findViewById(R.id.group_list_view);
    }

    private void action(int id) {
        // mActionMode is private, so reflection fetches it to pass to the callback along with a
        // fake menu item that carries the action id.
        ActionMode mode = ReflectionHelpers.getField(fragment, "mActionMode");
        fragment.mActionModeCallback.onActionItemClicked(mode, new RoboMenuItem(id));
        // Idling and then laying out again lets later getChildAt and header lookups see the rows
        // as changed by the action.
        Harness.idle();
        layout(list);
    }

    private static void name(String group) {
        ((EditText) Harness.dialog().findViewById(R.id.new_group_name)).setText(group);
        confirm();
    }

    private static void confirm() {
        Harness.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Harness.idle();
    }

    /**
     * Reads the persisted favourites rather than the screen, as "department:count" for each group;
     * a group named Team with two people gives "Team:2".
     */
    private static List<String> saved() {
        List<String> out = new ArrayList<>();
        for (ContactGroup group : PreferenceDataManager.getFavouritesGroups(Harness.app())) {
            out.add(group.mDepartment + ":" + group.mPeople.size());
        }
        return out;
    }

    @Test
    public void editModeAddsPickedPeopleToANewGroup() throws Exception {
        harness.verify("u1");
        favourites();
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_favourites_edit));
        action(R.id.action_favourites_add);
        name("Team");
        layout(list);
        // Team is still empty here; clicking its first child row is expected to start
        // PickUserActivity for a result from the hosting main activity.
        list.performItemClick(null, flat(list, 0, 0), 0);

        InnerMainActivity main = ContactsListFragmentTest.main;
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        PickUserActivity picker = Robolectric.buildActivity(PickUserActivity.class, pick.intent).setup().get();
        ExpandableListView people = picker.findViewById(R.id.list);
        layout(people);
        people.performItemClick(null, flat(people, 1, 1), 0);
        people.performItemClick(null, flat(people, 2, 0), 0);
        shadowOf(picker).clickMenuItem(R.id.action_pick);
        // The picker's result code and intent are handed back to the main activity by hand, so the
        // fragment receives the picked people.
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertEquals(Arrays.asList("Team:2"), saved());
        assertEquals("Carla Hansen", PreferenceDataManager.getFavouritesGroups(main).get(0).mPeople.get(1).getName());
    }

    @Test
    public void groupsNeedANewNonEmptyName() throws Exception {
        harness.verify("u1");
        favourites();
        fragment.getView().findViewById(R.id.add_contact_image).performClick();
        name("");
        assertEquals(fragment.getString(R.string.dialog_favourite_empty_title), Harness.dialog().getTitleView().getText());
        action(R.id.action_favourites_add);
        name("Team");
        action(R.id.action_favourites_add);
        // "team" differs from the existing "Team" only in case and is still refused as a
        // duplicate.
        name("team");
        assertEquals(fragment.getString(R.string.dialog_favourite_duplicate_title), Harness.dialog().getTitleView().getText());
        assertEquals(Arrays.asList("Team:0"), saved());
    }

    @Test
    public void markedPeopleMoveOrGoAndGroupsCanBeDeleted() throws Exception {
        harness.verify("u1");
        // Each default add goes to the front, so adding u3 and then u2 leaves the default group
        // holding u2 first and u3 second.
        PreferenceDataManager.addContactDefaultFavourites(Harness.app(), PreferenceDataManager.getUserInformation(Harness.app(), "u3"));
        PreferenceDataManager.addContactDefaultFavourites(Harness.app(), PreferenceDataManager.getUserInformation(Harness.app(), "u2"));
        favourites();
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_favourites_edit));
        action(R.id.action_favourites_add);
        name("Team");
        layout(list);

        // Marking the first person of the default group, then moving them and choosing list item
        // 1, sends that person to Team.
        list.performItemClick(null, flat(list, 0, 0), 0);
        action(R.id.action_favourites_move);
        Harness.chooseItem(1);
        assertEquals(Arrays.asList("default_name:1", "Team:1"), saved());

        layout(list);
        list.performItemClick(null, flat(list, 0, 0), 0);
        action(R.id.action_favourites_delete);
        confirm();
        assertEquals(Arrays.asList("default_name:0", "Team:1"), saved());

        layout(list);
        // In edit mode, the header button of group 0 deletes the default group once the deletion
        // is confirmed.
        header(list, 0).findViewById(R.id.header_txtbtn).performClick();
        confirm();
        action(R.id.action_favourites_done);
        assertEquals(Arrays.asList("Team: Bo Nielsen"), groups(list));
        assertEquals(Arrays.asList("Team:1"), saved());
    }

    @Test
    public void groupButtonMailsAllMembersOutsideEditMode() throws Exception {
        harness.verify("u1");
        PreferenceDataManager.addContactDefaultFavourites(Harness.app(), PreferenceDataManager.getUserInformation(Harness.app(), "u3"));
        PreferenceDataManager.addContactDefaultFavourites(Harness.app(), PreferenceDataManager.getUserInformation(Harness.app(), "u2"));
        favourites();
        ContactsListFragmentTest.handle("mailto");

        header(list, 0).findViewById(R.id.header_txtbtn).performClick();
        Harness.chooseItem(1);

        Intent send = shadowOf(ContactsListFragmentTest.main).getNextStartedActivity();
        // The addresses follow the group's order, Bo and then Carla, and each one is followed by
        // "; ", including the last.
        assertEquals("mailto:bo.nielsen@example.com; carla.hansen@example.com; ", send.getData().toString());
    }
}
