/*
 * Records the same call-in value as CallReceiver, through a PhoneStateListener that the caller
 * registers with the TelephonyManager it passes in. After handling one state change, the listener
 * unregisters itself, so the caller must register it again to see the next change.
 */
package dk.caldetor.android.utility.callmanagement;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import dk.caldetor.android.utility.PreferenceDataManager;

public class CallStateListener extends PhoneStateListener {

    private final Context mContext;
    private final TelephonyManager mTelephonyManager;

    /**
     * Listen to calls for the chosen application.
     *
     * @param context          the context of the application.
     * @param telephonyManager the telephony manager
     */
    public CallStateListener(Context context, TelephonyManager telephonyManager) {
        mContext = context;
        mTelephonyManager = telephonyManager;
    }


    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // call hung up or missed call
                PreferenceDataManager.saveCallIn(mContext, null);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // call connected
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                // The number is stored as given, with none of the "secret" substitute that
                // CallReceiver uses when a number is missing.
                PreferenceDataManager.saveCallIn(mContext, incomingNumber);
                break;
        }
        // LISTEN_NONE stops all further callbacks to this listener, whichever state was just
        // handled.
        mTelephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
    }

}
