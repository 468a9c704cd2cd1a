/*
 * Tests that the colour list ticks the saved colour. Clicking a row stores a new colour resource
 * id and restarts the main screen in a fresh task. The restarted main screen must then paint its
 * toolbar and status bar with that colour. The list is laid out by hand so its rows exist as child
 * views.
 */
package dk.caldetor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import dk.caldetor.android.Harness;
import dk.caldetor.android.R;
import dk.caldetor.android.utility.PreferenceDataManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangeColorActivityTest {

    @Rule
    public final Harness harness = new Harness();

    @Test
    public void pickedColourIsSavedAndTheMainScreenFollowsIt() throws Exception {
        harness.verify("u1");
        // Seeds green so exactly one row, Green, should show its tick.
        PreferenceDataManager.saveColor(Harness.app(), R.color.green);
        ChangeColorActivity activity = Robolectric.buildActivity(ChangeColorActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // Without measure and layout the ListView creates no child rows, and getChildCount would
        // be 0.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);

        // ticked joins the text of every row whose tick is visible. Two ticked rows would give a
        // concatenation instead of "Green".
        assertEquals(5, list.getChildCount());
        StringBuilder ticked = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.color_tick).getVisibility() == View.VISIBLE) {
                ticked.append(((TextView) row.findViewById(R.id.color_text)).getText());
            }
        }
        assertEquals("Green", ticked.toString());

        // Row 3 is the one stored as R.color.orange.
        shadowOf(list).performItemClick(3);
        assertEquals(R.color.orange, PreferenceDataManager.getColor(activity));
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(InnerMainActivity.class.getName(), main.getComponent().getClassName());
        // The exact flags clear the old task, so the main screen is rebuilt rather than resumed
        // with the old colour.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags());

        InnerMainActivity mainScreen = Robolectric.buildActivity(InnerMainActivity.class, main).setup().get();
        // The toolbar and status bar hold resolved colour ints, so the resource id is resolved
        // before comparing.
        int orange = ContextCompat.getColor(activity, R.color.orange);
        assertEquals(orange, ((ColorDrawable) mainScreen.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(orange, mainScreen.getWindow().getStatusBarColor());
    }
}
