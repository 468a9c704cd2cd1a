/*
 * Ties a background refresh alarm to whether any app activity is in the foreground. onCreate sets
 * up crash reporting, lifecycle callbacks and a shared Picasso instance. Each activity start marks
 * the app open and, once per open period and only for a logged-in user, starts
 * RefreshAlarmService; the stop of the last started activity marks the app closed and cancels the
 * alarm.
 */
package dk.caldetor.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.squareup.picasso.Picasso;

import dk.caldetor.android.utility.PreferenceDataManager;
import dk.caldetor.android.utility.RefreshAlarmReceiver;
import dk.caldetor.android.utility.RefreshAlarmService;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        mailTo = "crashes@reports.example",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast
)
public class CustomApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Reset when the alarm is cancelled, so the next start after closing launches the service
     * again.
     */
    private boolean mIsAlarmStarted;
    private String mLastStarted;

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
        registerActivityLifecycleCallbacks(this);
        Picasso singleton = new Picasso.Builder(this).build();
        // Picasso only accepts a singleton before its default instance is first used, which is why
        // this is set in Application.onCreate ahead of any activity.
        Picasso.setSingletonInstance(singleton);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        mLastStarted = activity.getLocalClassName();
        PreferenceDataManager.setApplicationClosed(this, false);
        if (!mIsAlarmStarted && PreferenceDataManager.isUserLoggedIn(this)) {
            mIsAlarmStarted = true;
            startService(new Intent(this, RefreshAlarmService.class));
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // If activity A opens B, B starts before A stops, so A's stop sees B's name here and is
        // ignored; only the stop of the last started activity passes this check.
        if (mLastStarted.equalsIgnoreCase(activity.getLocalClassName())) {
            PreferenceDataManager.setApplicationClosed(this, true);

            // disable alarm if application is fully closed (no other active activities)
            Intent alarmIntent = new Intent(this, RefreshAlarmReceiver.class);
            // AlarmManager.cancel matches on an equal intent and the same request code, so this
            // cancels the alarm set with RefreshAlarmReceiver and UNIQUE_ALARM_ID.
            PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(
                    this, RefreshAlarmService.UNIQUE_ALARM_ID, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pendingAlarmIntent);
            mIsAlarmStarted = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
