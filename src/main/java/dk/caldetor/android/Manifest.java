/*
 * Holds the app-defined C2D_MESSAGE permission name as a string constant.
 */
package dk.caldetor.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "dk.caldetor.android.permission.C2D_MESSAGE";
    }
}
