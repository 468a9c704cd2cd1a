/*
 * Starts LoginActivity against a stub server on the proxy port and grants whatever permissions it
 * asks for. It then lets the main looper run and prints each shown text view of the window, one
 * line per view, walking the view tree depth first.
 */
package dk.caldetor.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dk.caldetor.stub.StubServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command (see README.md): runs the launcher activity against the stub server and
 * prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApplication.class)
public class StartApp {

    @Test
    public void start() {
        StubServer server = new StubServer(Integer.getInteger("http.proxyPort"));
        server.start();
        try {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Null when the activity asked for nothing.
            if (request != null) {
                // Robolectric does not answer the request itself, so the permissions are granted
                // and the callback is fed all-granted results.
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
        } finally {
            // Stopped in finally, so the port is freed even when the start throws.
            server.stop();
        }
    }

    private static void print(View view) {
        // A hidden view is skipped with everything inside it.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // EditText and Button are TextView subclasses, so they are told apart here. An empty
            // field prints its hint in brackets, such as "  EditText: [Password]".
            String kind = view instanceof EditText ? "EditText" : view instanceof Button ? "Button" : "TextView";
            boolean empty = text.getText().length() == 0;
            System.out.println("  " + kind + ": " + (empty ? "[" + text.getHint() + "]" : text.getText()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
