/*
 * Drives the beacon plugin through its own classes in Robolectric: each test inits
 * MyTrackerBeaconPlugin, lets AndroidHost run the jobs it scheduled or fire its alarm, and feeds
 * beacon contents through MessagesClient.seeBeacon. It then checks what is left behind: pending
 * jobs, scheduled alarms, subscriptions and tracked events. Two pieces of static state would
 * otherwise carry over between tests, the BeaconHandler singleton and the subscription list of
 * MessagesClient, so newProcess resets both before each test.
 */
package com.my.tracker.plugins.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.my.tracker.plugins.MyTrackerPluginConfig;
import com.my.tracker.plugins.PluginEventTracker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The plugin's jobs, through its own classes as the host and Android join them.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconPluginTest
{
    /**
     * The two UUIDs a check subscribes to; the subscription test shows that a beacon of either
     * reaches one subscription and a beacon of a third UUID reaches none.
     */
    private static final String FirstUuid = "f8752345-2187-6533-2198-743672190023";
    private static final String SecondUuid = "3c934fe7-bb09-4e7f-aa29-a5524fcd1528";

    /**
     * JUnit builds a new instance for each test, so these fields start fresh every time; only
     * static state needs the reset in newProcess.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private final JobScheduler jobScheduler = (JobScheduler)application.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager)application.getSystemService(Context.ALARM_SERVICE));
    private final MessagesClient nearby = Nearby.getMessagesClient(application, new MessagesOptions.Builder().build());
    /**
     * Tests change this same object after init (period 90, tracking off), and the tracking-off
     * test shows that the next check reads the changed value.
     */
    private final MyTrackerBeaconPluginConfig config = MyTrackerBeaconPluginConfig.newConfig().setTrackingBeaconsEnabled(true);
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final PluginEventTracker tracker = new PluginEventTracker()
    {
        @Override
        public void trackPluginEvent(final String name, final String json, final boolean firstFlag,
                                     final boolean secondFlag, final Runnable onTracked)
        {
            // Stored as name, a space, then the JSON; the sighting test strips the "beacon "
            // prefix to parse the JSON back.
            events.add(name + " " + json);
            // Runs the completion at once, so the plugin sees each event as tracked before
            // trackPluginEvent returns.
            onTracked.run();
        }
    };

    /**
     * Puts in a fresh BeaconHandler made by reflection, then unsubscribes each pending intent, so
     * MessagesClient.subscriptions() starts empty.
     */
    @Before
    public void newProcess()
    {
        // the handler and Nearby's subscriptions live for the whole process: each test starts anew
        ReflectionHelpers.setStaticField(BeaconHandler.class, "instance", ReflectionHelpers.callConstructor(BeaconHandler.class));

        // subscriptions() returns a copy, so unsubscribe can remove entries from the static list
        // while this loop runs.
        for (final Pair<PendingIntent, SubscribeOptions> subscription : MessagesClient.subscriptions())
        {
            nearby.unsubscribe(subscription.first);
        }
    }

    /**
     * The name check runs before the class check: a config that names the right class under the
     * name "other" schedules nothing.
     */
    @Test
    public void initRequestsTheFirstCheckOnceAndOnlyForItsOwnConfig() throws Exception
    {
        new MyTrackerBeaconPlugin().init(new MyTrackerPluginConfig()
        {
            @Override public String getPluginName() { return "other"; }
            @Override public String getPluginClass() { return MyTrackerBeaconPlugin.class.getName(); }
        }, tracker, application);
        assertTrue(jobScheduler.getAllPendingJobs().isEmpty());

        new MyTrackerBeaconPlugin().init(config, tracker, application);

        final JobInfo job = jobScheduler.getPendingJob(911);

        assertEquals(1, jobScheduler.getAllPendingJobs().size());
        assertEquals(MyTrackerBeaconService.class.getName(), job.getService().getClassName());
        // Zero here means no override deadline was set on the job.
        assertEquals(0, job.getMaxExecutionDelayMillis());
        assertTrue(job.getTransientExtras().isEmpty());

        // A new plugin instance must not request job 911 a second time, so whatever records the
        // first request outlives the plugin object.
        jobScheduler.cancelAll();
        new MyTrackerBeaconPlugin().init(config, tracker, application);
        assertTrue(jobScheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void checkSubscribesToTheTwoUuidsAndSetsTheNextAlarm() throws Exception
    {
        AndroidHost.installPlayServices(application, true);
        new MyTrackerBeaconPlugin().init(config.setCheckPeriodSec(90), tracker, application);

        // The check job ends without asking to be rescheduled; the next check comes from the alarm
        // instead.
        assertEquals(Boolean.FALSE, AndroidHost.runPendingJobs(application).get(0).finishedReschedule);

        // peek runs before getNextScheduledAlarm, which removes the alarm from the shadow's list.
        // triggerAtTime was set before this read of the clock, so the delay is at most 90 000 ms;
        // the lower bound of 89 000 allows a second of run time.
        final long delayMs = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();

        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.allowWhileIdle);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        assertTrue(delayMs + " ms", delayMs > 89_000 && delayMs <= 90_000);

        // a second check drops the first subscription before it subscribes
        BeaconHandler.getInstance().requestScan();
        AndroidHost.runPendingJobs(application);
        // The first alarm was already taken off, so this count covers only what the second check
        // set.
        assertEquals(1, alarms.getScheduledAlarms().size());

        final List<Pair<PendingIntent, SubscribeOptions>> subscriptions = MessagesClient.subscriptions();
        final Intent intent = shadowOf(subscriptions.get(0).first).getSavedIntent();

        // MessagesClient adds another entry when the same pending intent subscribes again, so a
        // count of one shows that the earlier subscription was removed.
        assertEquals(1, subscriptions.size());
        assertEquals("com.my.tracker.plugins.beacon.MESSAGE", intent.getAction());
        assertEquals(MyTrackerBeaconMessageReceiver.class.getName(), intent.getComponent().getClassName());
        assertSame(Strategy.BLE_ONLY, subscriptions.get(0).second.getStrategy());
        // The filter ignores major and minor: 3/4 and 5/6 both match, while the third UUID is
        // delivered to no subscription.
        assertEquals(1, nearby.seeBeacon(AndroidHost.beacon(FirstUuid, 3, 4)));
        assertEquals(1, nearby.seeBeacon(AndroidHost.beacon(SecondUuid, 5, 6)));
        assertEquals(0, nearby.seeBeacon(AndroidHost.beacon("00000000-1111-2222-3333-444444444444", 3, 4)));
    }

    @Test
    public void checkWithTrackingOffOrWithoutPermissionsSubscribesNothingAndSetsNoAlarm() throws Exception
    {
        // No Play services package is installed yet, so the permission check fails and this first
        // check does nothing.
        new MyTrackerBeaconPlugin().init(config, tracker, application);
        AndroidHost.runPendingJobs(application);
        assertTrue(MessagesClient.subscriptions().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        AndroidHost.installPlayServices(application, true);
        BeaconHandler.getInstance().requestScan();
        AndroidHost.runPendingJobs(application);
        assertEquals(1, MessagesClient.subscriptions().size());
        // Removes the alarm from the shadow, so the isEmpty check below sees only what the
        // tracking-off check does.
        alarms.getNextScheduledAlarm();

        config.setTrackingBeaconsEnabled(false);
        BeaconHandler.getInstance().requestScan();
        AndroidHost.runPendingJobs(application);
        // The subscription from the previous check is gone, so a check with tracking off also
        // unsubscribes.
        assertTrue(MessagesClient.subscriptions().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmRequestsTheNextCheckAndOtherBroadcastsDoNot() throws Exception
    {
        AndroidHost.installPlayServices(application, true);
        new MyTrackerBeaconPlugin().init(config, tracker, application);
        AndroidHost.runPendingJobs(application);

        // A null intent and an intent with another action both reach onReceive, and neither may
        // schedule job 911.
        new MyTrackerBeaconAlarmReceiver().onReceive(application, null);
        new MyTrackerBeaconAlarmReceiver().onReceive(application, new Intent("com.my.tracker.plugins.beacon.OTHER"));
        assertTrue(jobScheduler.getAllPendingJobs().isEmpty());

        // fireAlarm returns true only when an alarm is set; here it is the one from the first
        // check.
        assertTrue(AndroidHost.fireAlarm(application));
        assertEquals(1, jobScheduler.getAllPendingJobs().size());
        assertTrue(jobScheduler.getPendingJob(911).getTransientExtras().isEmpty());
    }

    @Test
    public void sightingIsTrackedOnceAsBeaconEventAndFinishesTheJob() throws Exception
    {
        // a message job that the system runs again before the host's init finishes untracked
        final Bundle early = new Bundle();

        early.putByteArray("data", AndroidHost.beacon(FirstUuid, 1, 2));
        // The job ends without reschedule. The single event asserted below has major 258, so this
        // early content was dropped, not held for later.
        assertEquals(Boolean.FALSE, AndroidHost.startJob(911, early).finishedReschedule);

        AndroidHost.installPlayServices(application, true);
        new MyTrackerBeaconPlugin().init(config, tracker, application);
        AndroidHost.runPendingJobs(application);

        // 0xffff becomes (short) -1 in the content; the JSON value 65535 below shows the plugin
        // reads the two bytes as unsigned. 0x0102 is 258.
        assertEquals(1, nearby.seeBeacon(AndroidHost.beacon(FirstUuid, 0x0102, 0xffff)));

        final List<AndroidHost.JobCallback> jobs = AndroidHost.runPendingJobs(application);

        assertEquals(1, jobs.size());
        // TRUE means onStartJob left work running; the job then finished on its own without
        // reschedule.
        assertEquals(Boolean.TRUE, jobs.get(0).started);
        assertEquals(Boolean.FALSE, jobs.get(0).finishedReschedule);
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("beacon "));

        final JSONObject json = new JSONObject(events.get(0).substring("beacon ".length()));

        assertEquals(FirstUuid, json.getString("uuid"));
        assertEquals(258, json.getInt("major"));
        assertEquals(65535, json.getInt("minor"));
        assertEquals(3, json.length());

        // 19 bytes is one short of an iBeacon's 20, and such content schedules no job.
        BeaconHandler.getInstance().handleContent(new byte[19]);
        assertTrue(jobScheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void jobEngineRefusesOtherJobsAndAsksToRescheduleAStoppedOne() throws Exception
    {
        // Job 912 is not the plugin's id, so the engine answers its start with false.
        final AndroidHost.JobCallback other = AndroidHost.startJob(912, Bundle.EMPTY);
        final AndroidHost.JobCallback stopped = new AndroidHost.JobCallback();
        final IJobService jobService = AndroidHost.bindJobService();

        jobService.stopJob(AndroidHost.jobParameters(stopped, 911, Bundle.EMPTY));
        // The job engine handles messages on a main-looper handler, so the stop is answered only
        // after idle; startJob already idles for job 912.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Boolean.FALSE, other.started);
        assertEquals(Boolean.TRUE, stopped.stoppedReschedule);
    }

    @Test
    public void belowApi26ARequestStartsTheServiceWhichHandsItOnAndStops() throws Exception
    {
        final int sdk = Build.VERSION.SDK_INT;

        // SDK_INT is a static field, so the finally block restores it for the tests that follow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try
        {
            new MyTrackerBeaconPlugin().init(config, tracker, application);
            // Below API 26 the first check is requested as a service start with no extras instead
            // of a job.
            assertTrue(shadowOf(application).getNextStartedService().getExtras().isEmpty());

            BeaconHandler.getInstance().handleContent(AndroidHost.beacon(SecondUuid, 1, 2));

            final Intent intent = shadowOf(application).getNextStartedService();
            // startId 7 is the value the service must pass to stopSelf, checked below.
            final MyTrackerBeaconService service = Robolectric.buildService(MyTrackerBeaconService.class, intent)
                .create().startCommand(0, 7).get();

            AndroidHost.idleAfterBackground();
            // The exact string also fixes the key order: uuid, then major, then minor.
            assertEquals(Collections.singletonList("beacon {\"uuid\":\"" + SecondUuid + "\",\"major\":1,\"minor\":2}"), events);
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertEquals(7, shadowOf(service).getStopSelfId());
            assertTrue(jobScheduler.getAllPendingJobs().isEmpty());
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
