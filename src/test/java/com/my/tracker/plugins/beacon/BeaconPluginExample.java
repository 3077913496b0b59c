package com.my.tracker.plugins.beacon;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.util.Pair;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.my.tracker.plugins.MyTrackerPlugin;
import com.my.tracker.plugins.PluginEventTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The plugin's start, not a test (the suite leaves it out; README gives its command). It does the
 * host SDK's part, the device's and what Android does where Robolectric does not: it runs the
 * plugin's jobs, shows it three beacons through the Nearby stand-in and fires its alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconPluginExample
{
    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;

        final Application application = RuntimeEnvironment.getApplication();

        // as the device: Play services with RECORD_AUDIO granted; the manifest's location
        // permissions are granted as it requests them
        AndroidHost.installPlayServices(application, true);

        // as the host SDK: the plugin is created by name from its config
        final MyTrackerBeaconPluginConfig config = MyTrackerBeaconPluginConfig.newConfig()
            .setTrackingBeaconsEnabled(true)
            .setCheckPeriodSec(300);
        final MyTrackerPlugin plugin = (MyTrackerPlugin)Class.forName(config.getPluginClass()).newInstance();

        plugin.init(config, new PluginEventTracker()
        {
            @Override
            public void trackPluginEvent(final String name, final String json,
                                         final boolean firstFlag, final boolean secondFlag,
                                         final Runnable onTracked)
            {
                System.out.println("tracked event: " + name + " " + json);
                onTracked.run();
            }
        }, application);

        // as Android: the first check
        AndroidHost.runPendingJobs(application);
        for (final Pair<PendingIntent, SubscribeOptions> subscription : MessagesClient.subscriptions())
        {
            System.out.println("subscribed: " + shadowOf(subscription.first).getSavedIntent());
        }

        System.out.println("next check in "
            + Math.round((shadowOf((AlarmManager)application.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis()) / 1000.0) + " s");

        // as Nearby: two beacons of the plugin's UUIDs and one of another
        final MessagesClient nearby = Nearby.getMessagesClient(application, new MessagesOptions.Builder().build());
        final byte[][] beacons =
        {
            AndroidHost.beacon("f8752345-2187-6533-2198-743672190023", 1, 2),
            AndroidHost.beacon("3c934fe7-bb09-4e7f-aa29-a5524fcd1528", 258, 65535),
            AndroidHost.beacon("00000000-1111-2222-3333-444444444444", 7, 7),
        };

        for (final byte[] beacon : beacons)
        {
            System.out.println("beacon seen, delivered to " + nearby.seeBeacon(beacon) + " subscription(s)");
            AndroidHost.runPendingJobs(application);
        }

        // as Android: the alarm's time has come
        AndroidHost.fireAlarm(application);

        for (final JobInfo job : ((JobScheduler)application.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs())
        {
            System.out.println("the alarm requested job " + job.getId() + " with extras " + job.getTransientExtras());
        }
    }
}
