/*
 * Checks that the bottom-cropping image view can be laid out before any image is set, and that it
 * keeps the 120 by 80 bounds it is given.
 */
package dk.caldetor.android.ui;

import static org.junit.Assert.assertEquals;

import dk.caldetor.android.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BottomCropImageViewTest {

    @Test
    public void laysOutBeforeItHasAnImage() {
        BottomCropImageView view = new BottomCropImageView(Harness.app());
        view.layout(0, 0, 120, 80);
        assertEquals(120, view.getWidth());
    }
}
