/*
 * Tests the tab-order screen, where six source tiles are dragged into six slots. The order is
 * saved only once every slot is filled. Dropping a tile already placed elsewhere moves it and
 * empties its old slot. The main screen shows the first three saved items as its tabs.
 */
package dk.caldetor.android.activities;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import dk.caldetor.android.Harness;
import dk.caldetor.android.R;
import dk.caldetor.android.utility.PreferenceDataManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TabOrderActivityTest {

    @Rule
    public final Harness harness = new Harness();

    // Source tiles carry contacts 11, favourites 10, latest 13, me 14, about 12, news 15.
    private static final int[] TILES = {R.id.tab_1, R.id.tab_2, R.id.tab_3, R.id.tab_4, R.id.tab_5, R.id.tab_6};
    /**
     * Parallel to TILES by index; slot i is saved as tab item i.
     */
    private static final int[] SLOTS = {R.id.tab_1_container, R.id.tab_2_container, R.id.tab_3_container,
            R.id.tab_4_container, R.id.tab_5_container, R.id.tab_6_container};

    /**
     * Each test assigns this before drag reads views from it.
     */
    private TabOrderActivity activity;

    /**
     * Touches the tile to start a drag, then sends the slot a synthetic ACTION_DRAG_STARTED
     * followed by ACTION_DROP. DragEvent is built by reflection, with its mAction field set
     * directly.
     */
    private void drag(int tile, int slot) {
        activity.findViewById(TILES[tile]).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
            DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
            ReflectionHelpers.setField(event, "mAction", action);
            activity.findViewById(SLOTS[slot]).dispatchDragEvent(event);
        }
    }

    /**
     * Joins the pager's titles with spaces; trim drops the trailing space.
     */
    private static String tabTitles(InnerMainActivity main) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.append(pager.getAdapter().getPageTitle(i)).append(' ');
        }
        return titles.toString().trim();
    }

    @Test
    public void completeOrderIsSavedAndTheMainScreenFollowsIt() throws Exception {
        harness.verify("u1");
        assertEquals("Contacts Favourites Groups", tabTitles(Robolectric.buildActivity(InnerMainActivity.class).setup().get()));

        activity = Robolectric.buildActivity(TabOrderActivity.class).setup().get();
        // Fills slots 0 to 5 with about, news, latest, contacts, favourites and me, whose codes
        // from the TILES comment are 12, 15, 13, 11, 10, 14.
        drag(4, 0);
        drag(5, 1);
        drag(2, 2);
        drag(0, 3);
        drag(1, 4);
        drag(3, 5);
        int[] saved = {12, 15, 13, 11, 10, 14};
        for (int slot = 0; slot < 6; slot++) {
            assertEquals(saved[slot], PreferenceDataManager.getTabItem(activity, slot));
        }

        // The main screen shows the first three saved items.
        assertEquals("About News Latest", tabTitles(Robolectric.buildActivity(InnerMainActivity.class).setup().get()));
    }

    @Test
    public void duplicateDropEmptiesTheOtherSlotAndSavesOnlyWhenCompleteAgain() {
        activity = Robolectric.buildActivity(TabOrderActivity.class).setup().get();
        // Fills every slot with its own tile, a complete order saved as 11, 10, 13, 14, 12, 15.
        for (int i = 0; i < 6; i++) {
            drag(i, i);
        }
        // Tile 4 moves into slot 0: slot 0 keeps one child and slot 4 empties. The order is
        // incomplete, so slot 0 is still saved as 11.
        drag(4, 0);

        assertEquals(1, ((ViewGroup) activity.findViewById(SLOTS[0])).getChildCount());
        assertEquals(0, ((ViewGroup) activity.findViewById(SLOTS[4])).getChildCount());
        assertEquals(11, PreferenceDataManager.getTabItem(activity, 0));

        // Tile 0 fills the empty slot 4, completing the order, which is saved again: slot 0 holds
        // 12 and slot 4 holds 11.
        drag(0, 4);
        assertEquals(12, PreferenceDataManager.getTabItem(activity, 0));
        assertEquals(11, PreferenceDataManager.getTabItem(activity, 4));
    }
}
