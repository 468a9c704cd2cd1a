/*
 * JUnit rule that gives each test a fresh stub server and full permissions, plus static helpers
 * that drive the app by hand. idle runs queued main-looper work, and runServices pops and runs
 * started IntentServices. logIn, verify and refresh write the same preferences and make the same
 * calls the app would. verify needs the rule's server, so it is the only instance method.
 */
package dk.caldetor.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import dk.caldetor.android.utility.CommunicationManager;
import dk.caldetor.android.utility.PreferenceDataManager;
import dk.caldetor.stub.StubServer;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Per test: a fresh stub server on the port that the proxy settings point the app's hosts at, and
 * the steps Android would take for the app (services, main looper) run on demand.
 */
public class Harness extends ExternalResource {

    public static final String COMPANY = "examplecorp";
    public static final String PASSWORD = "secret";

    public StubServer server;

    @Override
    protected void before() {
        // The port comes from the http.proxyPort system property, so that property must be set for
        // the test run.
        server = new StubServer(Integer.getInteger("http.proxyPort"));
        server.start();
        // AsyncTasks run their background part at once; their results wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granting everything up front keeps activities from stopping at a permission request; a
        // test can still deny one afterwards.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    @Override
    protected void after() {
        // Stopping frees the port for the next test's server.
        server.stop();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * @return the dialog shown last; the app builds all its dialogs with MaterialDialog
     */
    public static MaterialDialog dialog() {
        // Null when no dialog has been shown; a dialog of any other type throws
        // ClassCastException.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Taps the item at position in the list of the dialog shown last.
     */
    public static void chooseItem(int position) {
        RecyclerView list = dialog().getRecyclerView();
        // A RecyclerView that was never laid out has no view holders, so it is measured and laid
        // out at 1000 by 2000 first. A position beyond what fits there still yields null and a
        // NullPointerException.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs whatever the click posted to the main looper.
        idle();
    }

    /**
     * Saves the company login as LoginActivity does after a successful login.
     */
    public static void logIn() {
        PreferenceDataManager.saveCompanyName(app(), COMPANY);
        PreferenceDataManager.saveLoginHash(app(), LoginActivity.getMD5EncryptedString(PASSWORD));
    }

    /**
     * Logs in, verifies uid with the code the server sent, saves what VerificationCodeActivity
     * saves and fetches the status data.
     */
    public void verify(String uid) throws Exception {
        logIn();
        String url = "http://api.example/v5/validate?u=" + COMPANY + "&h="
                + LoginActivity.getMD5EncryptedString(PASSWORD) + "&uid=" + uid;
        // The first call, with only the uid, has the server issue the code that codeFor then
        // reads. The second call sends that code back, and its JSON answer must hold utok.
        CommunicationManager.getDataWithHTTPGet(url);
        JSONObject answer = new JSONObject(CommunicationManager.getDataWithHTTPGet(url + "&code=" + server.codeFor(uid)));
        PreferenceDataManager.saveUserToken(app(), answer.getString("utok"));
        PreferenceDataManager.saveUserID(app(), uid);
        PreferenceDataManager.saveIsLoggedIn(app(), true);
        PreferenceDataManager.saveIsVerified(app(), true);
        refresh();
    }

    /**
     * Fetches the status data as a pull to refresh does.
     */
    public static void refresh() {
        CommunicationManager.getStatusData(app());
        runServices();
    }

    /**
     * Runs each service the app started, in order, until none is left, then idles the main looper.
     */
    public static void runServices() {
        Intent intent;
        // getNextStartedService removes the intent it returns, and services started while one runs
        // are queued behind it. Chains such as PositionService to ServerCommunicationService
        // therefore run to the end.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            runService(intent);
        }
        idle();
    }

    public static void runService(Intent intent) {
        try {
            Class<? extends IntentService> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // create runs onCreate. onHandleIntent is protected, so it is called by reflection on
            // the test thread instead of the service's worker, and the work finishes before this
            // returns.
            IntentService service = Robolectric.buildService(type, intent).create().get();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            // A class that cannot be found or invoked fails the test instead of being skipped.
            throw new IllegalStateException(e);
        }
    }
}
