/*
 * Routes an incoming waiting-list push by the saved closed flag. It either opens InnerMainActivity
 * in a new task or sends an in-process broadcast, and it carries the same waiting number and
 * notification extras either way.
 */
package dk.caldetor.android.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import dk.caldetor.android.activities.BroadcastDialogActivity;
import dk.caldetor.android.activities.InnerMainActivity;

/**
 * Receives the waiting-list push messages. While the app is open the message goes on as the
 * "gcm_broadcast" local broadcast; when it is closed the main screen opens with it.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isClosed = PreferenceDataManager.getIsApplicationClosed(context);
        Intent message;
        if (isClosed) {
            message = new Intent(context, InnerMainActivity.class);
            // A receiver's context is not an activity, so starting an activity from it needs a new
            // task.
            message.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // Only receivers registered with LocalBroadcastManager in this process hear this
            // action.
            message = new Intent("gcm_broadcast");
        }
        message.putExtra(BroadcastDialogActivity.WAITING_NUMBER, intent.getStringExtra(BroadcastDialogActivity.WAITING_NUMBER));
        message.putExtra(BroadcastDialogActivity.WAITING_NOTIFICATION, intent.getStringExtra(BroadcastDialogActivity.WAITING_NOTIFICATION));
        if (isClosed) {
            context.startActivity(message);
        } else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(message);
        }
    }
}
