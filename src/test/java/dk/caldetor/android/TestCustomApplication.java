/*
 * Nulls the Picasso singleton and ACRA's application and reporter statics by reflection, then lets
 * CustomApplication's onCreate build them again for the new application.
 */
package dk.caldetor.android;

import com.squareup.picasso.Picasso;

import org.acra.ACRA;

import java.lang.reflect.Field;

/**
 * Robolectric uses this in place of CustomApplication. Picasso and ACRA keep their singletons in
 * statics, which outlive one test's application, so they are cleared before the app sets them up.
 */
public class TestCustomApplication extends CustomApplication {

    @Override
    public void onCreate() {
        clear(Picasso.class, "singleton");
        clear(ACRA.class, "mApplication");
        clear(ACRA.class, "errorReporterSingleton");
        // super.onCreate comes last, so it sees the cleared fields and sets them up afresh.
        super.onCreate();
    }

    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails at once instead of leaving the old state in place.
            throw new IllegalStateException(e);
        }
    }
}
