/*
 * Converts dp to whole pixels for the current screen.
 */
package dk.caldetor.android.utility;

import android.content.Context;

public class Utility {

    /**
     * @return the density-independent size in whole pixels of this screen
     */
    public static int pxFromDp(Context context, float dp) {
        // 15 dp at density 1.5 gives 22.5, which rounds to 23.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
