/*
 * Keeps the periodic check going. scheduleAlarm arms one wake-up alarm checkPeriodSec seconds
 * ahead. When it fires, onReceive asks BeaconHandler for a scan, which restarts the service and,
 * if all checks pass, schedules the next alarm. Because each alarm fires once, the chain continues
 * only while every check reaches scheduleAlarm.
 */
package com.my.tracker.plugins.beacon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Broadcast receiver, that gets alarms and then asks to perform check
 */
public final class MyTrackerBeaconAlarmReceiver
        extends BroadcastReceiver
{
    @AnyThread
    static void scheduleAlarm(
            final int checkPeriodSec,
            @NonNull final Context context)
    {
        // get alarm manager
        final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // Without an alarm manager no alarm is set, and the periodic chain stops here.
        if (alarmManager == null)
        {
            Log.d(MyTrackerBeaconPlugin.logTag, "MyTrackerBeaconAlarmReceiver: manager is null");

            return;
        }

        // get intent
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context, 7120, new Intent(context, MyTrackerBeaconAlarmReceiver.class)
                .setAction(PostponedAlarmAction), PendingIntent.FLAG_CANCEL_CURRENT
        );

        // calculating time for the next call
        final long nextCheckTimeMsec = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(checkPeriodSec);

        // set a one-shot alarm
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            // Before KitKat, set already fires at the exact time. Later versions need setExact for
            // that, and from M setExactAndAllowWhileIdle also fires during Doze idle. With
            // checkPeriodSec 60 called at time T ms, the alarm is due at T + 60000.
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextCheckTimeMsec, pendingIntent);
        }
        else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextCheckTimeMsec, pendingIntent);
        }
        else
        {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextCheckTimeMsec, pendingIntent);
        }

        // The logged value is wall-clock milliseconds, because the alarms use RTC_WAKEUP.
        Log.d(MyTrackerBeaconPlugin.logTag, "MyTrackerBeaconAlarmReceiver: next work will start at time: " + nextCheckTimeMsec);
    }

    /**
     * Alarm manager callback. Check performed here
     */
    @Override
    public void onReceive(@NonNull final Context context,
                          @Nullable final Intent intent)
    {
        // Only intents carrying this receiver's alarm action trigger a scan. Anything else is
        // logged and dropped.
        if (intent == null || !PostponedAlarmAction.equals(intent.getAction()))
        {
            Log.d(MyTrackerBeaconPlugin.logTag, "MyTrackerBeaconAlarmReceiver: intent is null or wrong action");

            return;
        }

        BeaconHandler.getInstance().requestScan();
    }

    /**
     * scheduleAlarm and onReceive both use this constant, so the alarm intent always matches the
     * filter.
     */
    @NonNull
    private static final String PostponedAlarmAction = "com.my.tracker.plugins.beacon.ALARM";
}
