package com.my.tracker.plugins.beacon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.my.tracker.plugins.PluginEventTracker;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part that Robolectric leaves out: it runs the jobs that the plugin scheduled on
 * MyTrackerBeaconService's job engine, and fires the alarm that a check set.
 */
final class AndroidHost
{
    /**
     * What the job engine answered the system for one job.
     */
    static final class JobCallback
            extends IJobCallback.Stub
    {
        Boolean started;
        Boolean stoppedReschedule;
        Boolean finishedReschedule;

        @Override public void acknowledgeStartMessage(int jobId, boolean workOngoing) { started = workOngoing; }
        @Override public void acknowledgeStopMessage(int jobId, boolean reschedule) { stoppedReschedule = reschedule; }
        @Override public void jobFinished(int jobId, boolean reschedule) { finishedReschedule = reschedule; }
        @Override public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long bytes) {}
        @Override public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long bytes) {}
        @Override public JobWorkItem dequeueWork(int jobId) { return null; }
        @Override public boolean completeWork(int jobId, int workId) { return false; }
        @Override public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long down, long up) {}
        @Override public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long down, long up) {}
        @Override public void setNotification(int jobId, int id, Notification notification, int policy) {}
    }

    /**
     * As the device: Play services installed, requesting RECORD_AUDIO, granted or not.
     */
    static void installPlayServices(final Context context, final boolean recordAudioGranted)
    {
        final PackageInfo playServices = new PackageInfo();

        playServices.packageName = "com.google.android.gms";
        playServices.requestedPermissions = new String[] {Manifest.permission.RECORD_AUDIO};
        playServices.requestedPermissionsFlags = new int[] {recordAudioGranted ? PackageInfo.REQUESTED_PERMISSION_GRANTED : 0};
        shadowOf(context.getPackageManager()).installPackage(playServices);
    }

    /**
     * An iBeacon's content: 16 bytes of UUID, 2 of major, 2 of minor.
     */
    static byte[] beacon(final String uuid, final int major, final int minor)
    {
        final UUID id = UUID.fromString(uuid);

        return ByteBuffer.allocate(20).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
            .putShort((short)major).putShort((short)minor).array();
    }

    /**
     * Runs each pending job as the system does, one after another, until none is pending.
     */
    static List<JobCallback> runPendingJobs(final Context context) throws Exception
    {
        shadowOf(Looper.getMainLooper()).idle();

        final JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        final List<JobCallback> callbacks = new ArrayList<>();

        for (List<JobInfo> jobs; !(jobs = jobScheduler.getAllPendingJobs()).isEmpty(); )
        {
            for (final JobInfo job : jobs)
            {
                jobScheduler.cancel(job.getId());
                callbacks.add(startJob(job.getId(), job.getTransientExtras()));
            }
        }

        return callbacks;
    }

    /**
     * Binds MyTrackerBeaconService, starts the job under the given id on its engine and waits
     * until the work it handed to the background is done.
     */
    static JobCallback startJob(final int jobId, final Bundle transientExtras) throws Exception
    {
        final JobCallback callback = new JobCallback();

        bindJobService().startJob(jobParameters(callback, jobId, transientExtras));
        idleAfterBackground();

        return callback;
    }

    /**
     * Binds MyTrackerBeaconService and keeps it, as the system does while bound: the binder holds
     * the job engine only weakly, so a collected service would drop the job unseen.
     */
    static IJobService bindJobService()
    {
        boundService = Robolectric.buildService(MyTrackerBeaconService.class).create().get();

        return IJobService.Stub.asInterface(boundService.onBind(new Intent()));
    }

    static JobParameters jobParameters(final JobCallback callback, final int jobId, final Bundle transientExtras)
    {
        return new JobParameters(callback, null, jobId, null, transientExtras, null, 0, false, false, false,
            null, null, null);
    }

    /**
     * Fires the next alarm that is set, as the system does when its time comes.
     */
    static boolean fireAlarm(final Context context) throws Exception
    {
        final ShadowAlarmManager alarms = shadowOf((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();

        if (alarm == null)
        {
            return false;
        }

        alarm.operation.send();
        idleAfterBackground();

        return true;
    }

    /**
     * Waits until the plugin's background work so far is done, then runs what it posted to the
     * main thread.
     */
    static void idleAfterBackground() throws InterruptedException
    {
        shadowOf(Looper.getMainLooper()).idle();

        final CountDownLatch done = new CountDownLatch(1);

        PluginEventTracker.onBackground(done::countDown);
        assertTrue("background work did not end", done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MyTrackerBeaconService boundService;

    private AndroidHost() {}
}
