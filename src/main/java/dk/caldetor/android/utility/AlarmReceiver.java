/*
 * Schedules and cancels a wake-up alarm that repeats about every fifteen minutes and, each time it
 * fires, starts PositionService. enableAlarm turns this receiver's component on before scheduling,
 * and disableAlarm cancels before turning it off, so the receiver is enabled whenever the alarm
 * can fire. Both build the same PendingIntent, so the cancel matches the alarm that was scheduled.
 */
package dk.caldetor.android.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * While location sharing is on, a repeating alarm reaches this receiver, which starts
 * PositionService to send the position.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Request code of the alarm's PendingIntent; enabling and cancelling must use the same value
     * or the cancel finds no match.
     */
    private static final int ALARM_ID = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, PositionService.class));
    }

    public static void enableAlarm(Context context) {
        setReceiverEnabled(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first firing is now. The interval is inexact, so the system may batch it with other
        // alarms and gaps can run past fifteen minutes.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, getAlarmIntent(context));
    }

    public static void disableAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAlarmIntent(context));
        setReceiverEnabled(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private static PendingIntent getAlarmIntent(Context context) {
        return PendingIntent.getBroadcast(context, ALARM_ID, new Intent(context, AlarmReceiver.class), 0);
    }

    private static void setReceiverEnabled(Context context, int state) {
        ComponentName receiver = new ComponentName(context, AlarmReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
    }
}
