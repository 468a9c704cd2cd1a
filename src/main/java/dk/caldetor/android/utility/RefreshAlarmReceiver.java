/*
 * Starts RefreshAlarmService when its broadcast arrives and holds a wake lock until that service
 * calls completeWakefulIntent.
 */
package dk.caldetor.android.utility;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class RefreshAlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context pContext, Intent pDataIntent) {
        //This starts the RefreshAlarmService service
        Intent service = new Intent(pContext, RefreshAlarmService.class);
        startWakefulService(pContext, service);
    }
}
