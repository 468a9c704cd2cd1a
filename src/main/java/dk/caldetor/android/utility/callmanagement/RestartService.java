/*
 * Reopens the app about seven seconds after startCallIntent has placed a call. The wait runs on
 * the IntentService worker thread. Then the popup-pending flag is set and InnerMainActivity is
 * started. The flag is saved before the launch, so the activity can already see it when it starts.
 */
package dk.caldetor.android.utility.callmanagement;

import android.app.IntentService;
import android.content.Intent;

import dk.caldetor.android.activities.InnerMainActivity;
import dk.caldetor.android.utility.PreferenceDataManager;

public class RestartService extends IntentService {

    public RestartService() {
        super("RestartService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Wait 7 seconds, then mark the popup as pending and reopen the app
        long endTime = System.currentTimeMillis() + 7000;
        // The loop works out the time left again after each early return from wait, until the
        // deadline has passed.
        while (System.currentTimeMillis() < endTime) {
            synchronized (this) {
                try {
                    // wait(0) would wait for a notify that never comes.
                    wait(Math.max(1, endTime - System.currentTimeMillis()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        PreferenceDataManager.savePopupPending(this, true);
        Intent launchNewIntent = new Intent(this, InnerMainActivity.class);
        // CLEAR_TASK together with NEW_TASK removes the activities already in the app's task, so
        // InnerMainActivity starts as the only one.
        launchNewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(launchNewIntent);
    }
}
