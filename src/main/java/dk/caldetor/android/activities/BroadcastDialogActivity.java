/*
 * Base activity that, while in the foreground, listens for local broadcasts named "gcm_broadcast"
 * and shows a dialog offering to call the number a broadcast carries. onResume registers the
 * receiver and onPause unregisters it, so only a resumed activity reacts. On Lollipop and later it
 * also tints the status bar with the color from PreferenceDataManager. A flag shared by the
 * receiver path and the dialog's dismiss listener keeps at most one such dialog open at a time.
 */
package dk.caldetor.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import dk.caldetor.android.R;
import dk.caldetor.android.utility.PreferenceDataManager;
import dk.caldetor.android.utility.callmanagement.CallUtility;

public class BroadcastDialogActivity extends AppCompatActivity {

    /**
     * Extra keys read from the broadcast intent; a broadcast without a WAITING_NUMBER extra is
     * ignored, while a missing WAITING_NOTIFICATION still shows a dialog with null content.
     */
    public static final String WAITING_NUMBER = "waiting_number";
    public static final String WAITING_NOTIFICATION = "waiting_notification";
    /**
     * Set when a dialog is shown and cleared only by that dialog's dismiss listener, so broadcasts
     * arriving while one is open are dropped rather than stacked.
     */
    private boolean mIsDialogOpen = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Status bar coloring is only available from Lollipop
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this, PreferenceDataManager.getColor(this)));
        }
        // Paired with the unregister in onPause; broadcasts sent while the activity is paused are
        // never delivered here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("gcm_broadcast"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    /**
     * The Up arrow leaves the screen for the one it was opened from.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    // Handling the received Broadcast.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String number = intent.getStringExtra(WAITING_NUMBER);
            if (number != null) {
                String notification = intent.getStringExtra(WAITING_NOTIFICATION);
                startWaitDoneDialog(notification, number);
            }
        }
    };


    private void startWaitDoneDialog(String message, final String number) {
        if (!mIsDialogOpen) {
            mIsDialogOpen = true;
            // Captured so the click callback passes the activity itself, not the anonymous
            // callback, as the context for the call intent.
            final BroadcastDialogActivity activity = this;
            new MaterialDialog.Builder(this)
                    .title(R.string.dialog_wait_done_title)
                    .content(message)
                    .negativeText(R.string.dialog_wait_done_cancel)
                    .positiveText(R.string.dialog_wait_done_call)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Only the positive button starts a call; the negative button just
                            // closes the dialog.
                            CallUtility.startCallIntent(activity, number);
                        }
                    }).dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Runs on every kind of dismissal, whichever button was pressed, which reopens
                    // the way for the next broadcast's dialog.
                    mIsDialogOpen = false;
                }
            })
                    .show();
        }
    }
}
