/*
 * Keeps the number of the caller in preferences while the phone rings, and clears it when the
 * phone goes idle, using the system's phone-state broadcasts. The off-hook state leaves the stored
 * value as it is, so the number stays stored for the length of an answered call.
 */
package dk.caldetor.android.utility.callmanagement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import dk.caldetor.android.utility.PreferenceDataManager;

public class CallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            handleCallState(context, intent);
        }
    }

    /**
     * Handle incoming call
     *
     * @param context The context of the application.
     * @param intent  The intent
     */
    private void handleCallState(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // The EXTRA_STATE_* values are not compile-time constants, so they cannot be switch cases.
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                PreferenceDataManager.saveCallIn(context, null);
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                // A ringing call with no number is stored as "secret", so a stored value is never
                // null while ringing. CallUtility.startCallIntent relies on this when it checks
                // getCallIn against null.
                if (number == null) {
                    number = "secret";
                }
                PreferenceDataManager.saveCallIn(context, number);
        }
    }
}
