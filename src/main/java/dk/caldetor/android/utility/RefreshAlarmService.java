package dk.caldetor.android.utility;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Calendar;

/**
 * Each run refreshes once and arms exactly one next alarm, so the alarms form a chain.
 */
public class RefreshAlarmService extends IntentService {

    /**
     * Request code of the PendingIntent. With FLAG_CANCEL_CURRENT, each new schedule replaces the
     * pending one, so at most one refresh alarm is pending.
     */
    public static int UNIQUE_ALARM_ID = 1;

    public RefreshAlarmService() {
        super("RefreshAlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Returning here schedules no further alarm, which ends the chain.
        if (PreferenceDataManager.getIsApplicationClosed(this)) {
            RefreshAlarmReceiver.completeWakefulIntent(intent);
            return;
        }
        //This method is called when the RefreshAlarmReceiver is called.
        //First we do a sync call
        CommunicationManager.getStatusData(this);
        //We set the AlarmReceiver to enable so it will recieve the alarms
        ComponentName receiver = new ComponentName(this, AlarmReceiver.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        //Schedule the next RefreshAlarmReceiver broadcast with the Alarm Manager
        Intent alarmIntent = new Intent(this, RefreshAlarmReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(this, UNIQUE_ALARM_ID, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());//Set from now
        // The interval is in seconds and defaults to 15. With the default, the next alarm fires 15
        // seconds from now.
        calendar.add(Calendar.SECOND, PreferenceDataManager.getUpdateInterval(this));//Add interval from the settings

        //Add this to the Alarm manager(Exact for newer devices)
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
        } else {
            // From KitKat onward, set() may be batched and delayed, so setExact keeps the
            // interval. On older versions set() is already exact.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
        }
        // Releases the wake lock that RefreshAlarmReceiver took for this run.
        RefreshAlarmReceiver.completeWakefulIntent(intent);
    }
}
