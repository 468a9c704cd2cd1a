/*
 * Waits about seven seconds on the IntentService worker thread, then starts a call to the number
 * "4" as a new task. Intents are queued, so a second request starts its wait only after the first
 * one has dialed.
 */
package dk.caldetor.android.utility.callmanagement;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

public class CallForwardService extends IntentService {

    public CallForwardService() {
        super("CallForwardService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Wait 7 seconds
        long endTime = System.currentTimeMillis() + 7000;
        // The loop works out the time left again after each wake-up, because wait can return
        // before the deadline.
        while (System.currentTimeMillis() < endTime) {
            synchronized (this) {
                try {
                    wait(endTime - System.currentTimeMillis());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Dial 4 after waiting
        Intent dialVoiceMailIntent = new Intent(Intent.ACTION_CALL);
        dialVoiceMailIntent.setData(Uri.parse("tel:" + "4"));
        // FLAG_ACTIVITY_NEW_TASK is needed because the call is started from a Service, which has
        // no task of its own.
        dialVoiceMailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(dialVoiceMailIntent);
    }
}
