/*
 * Checks that the direct-call switch on each row of the groups page dials a code and updates the
 * stored group-in titles, and that stored state sets the switch when the page loads.
 */
package dk.caldetor.android.fragments;

import static dk.caldetor.android.fragments.ContactsListFragmentTest.dialled;
import static dk.caldetor.android.fragments.ContactsListFragmentTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.ListView;

import dk.caldetor.android.Harness;
import dk.caldetor.android.R;
import dk.caldetor.android.utility.PreferenceDataManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupFragmentTest {

    @Rule
    public final Harness harness = new Harness();

    /**
     * Builds the groups page afresh on every call, so a switch shows only what is stored at that
     * moment; row is a child index of the list.
     */
    private CompoundButton switchOf(int row) throws Exception {
        ListView list = page(GroupFragment.class, 2).getView().findViewById(R.id.list);
        return list.getChildAt(row).findViewById(R.id.groups_direct_switch);
    }

    @Test
    public void switchingACallInOnAndOffStoresItAndDialsTheGroupsNumbers() throws Exception {
        harness.verify("u1");
        CompoundButton sales = switchOf(1);
        sales.setChecked(true);
        assertEquals("*5502", dialled());
        assertEquals("Sales", PreferenceDataManager.getGroupIns(Harness.app()));

        sales.setChecked(false);
        // Switching off dials a different code and removes Sales, which leaves the stored titles
        // empty.
        assertEquals("#5512", dialled());
        assertEquals("", PreferenceDataManager.getGroupIns(Harness.app()));
    }

    @Test
    public void switchShowsTheStoredState() throws Exception {
        harness.verify("u1");
        PreferenceDataManager.saveGroupIn(Harness.app(), "support");
        // A lower-case "support" saved beforehand turns row 0's switch on and leaves row 1's off.
        assertTrue(switchOf(0).isChecked());
        assertFalse(switchOf(1).isChecked());
    }
}
