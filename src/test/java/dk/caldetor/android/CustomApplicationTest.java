/*
 * Checks that an exception handed to ACRA's error reporter ends in the app's crash toast.
 */
package dk.caldetor.android;

import static org.junit.Assert.assertEquals;

import org.acra.ACRA;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomApplicationTest {

    @Rule
    public final Harness harness = new Harness();

    @Test
    public void crashIsReportedWithTheCrashToast() throws Exception {
        ACRA.getErrorReporter().handleException(new IllegalStateException("test crash"));

        // ACRA shows the toast from a thread of its own, which then loops for good: wait for it.
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 10 ms and gives up after ten seconds; at that point the assertion sees null
        // and fails.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // The expected text is read from resources, so a reworded string still matches.
        assertEquals(Harness.app().getString(R.string.crash_toast), ShadowToast.getTextOfLatestToast());
    }
}
