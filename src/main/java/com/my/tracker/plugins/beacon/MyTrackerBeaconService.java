/*
 * Gives BeaconHandler.dispatchBundle a service context on every Android version. On O and later,
 * startProcessing schedules an immediate job carrying the bundle as transient extras, which
 * reaches JobServiceEngineImpl through the binder onBind returns. On older versions it starts the
 * service with the bundle as intent extras, and onStartCommand handles it. An empty bundle runs
 * the periodic check, and a bundle with "data" tracks a message.
 */
package com.my.tracker.plugins.beacon;

import android.annotation.SuppressLint;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobServiceEngine;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;

@SuppressLint("JobSchedulerService")
public final class MyTrackerBeaconService
        extends Service
{
    @AnyThread
    static void startProcessing(@NonNull final Bundle bundle,
                                @NonNull final Context context)
    {
        try
        {
            Log.d(MyTrackerBeaconPlugin.logTag, "MyTrackerBeaconService: starting service");

            // From O on, background service starts are restricted, so the work goes through
            // JobScheduler instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Oreo and newer

                final JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

                // With no scheduler the request is dropped without a log.
                if (jobScheduler == null)
                {
                    return;
                }

                final ComponentName serviceName = new ComponentName(context, MyTrackerBeaconService.class);
                // An override deadline of 0 makes the job due at once. Scheduling with a fixed id
                // replaces any pending job that has the same id.
                final JobInfo jobWithTransientExtras = new JobInfo.Builder(JobId, serviceName)
                    .setOverrideDeadline(0)
                    .setTransientExtras(bundle)
                    .build();

                // just postpone task for instant execution
                jobScheduler.schedule(jobWithTransientExtras);
            }
            else
            {
                // older android versions
                final Intent intent = new Intent(context, MyTrackerBeaconService.class)
                    .setAction(Action)
                    .putExtras(bundle);
                context.startService(intent);
            }
        }
        catch (Throwable e)
        {
            // Catching Throwable covers errors such as startService being refused. The request is
            // then only logged.
            Log.e(MyTrackerBeaconPlugin.logTag, "MyTrackerBeaconService: exception occurred while starting", e);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The engine is created here so onBind can return its binder when JobScheduler binds.
            jobEngine = EngineFactory.createEngine(this);
        }
    }

    @Override
    public int onStartCommand(@Nullable final Intent intent,
                              final int flags,
                              final int startId)
    {
        if (intent != null)
        {
            // A null intent dispatches nothing. stopSelf(startId) stops the service only if this
            // is the latest start, so overlapping starts keep it alive until the last one
            // finishes.
            BeaconHandler.getInstance().dispatchBundle(
                intent.getExtras(),
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // stop once processing is done
                        stopSelf(startId);
                    }
                }
            );
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(final Intent intent)
    {
        // Below O, or before onCreate has made an engine, binding returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && jobEngine != null)
        {
            return jobEngine.getBinder();
        }

        return null;
    }

    /**
     * Creates the job service engine
     */
    static final class EngineFactory
    {
        /**
         * Keeps the reference to the API 26 class behind a method annotated as requiring O.
         */
        @RequiresApi(api = Build.VERSION_CODES.O)
        @NonNull
        static JobServiceEngine createEngine(@NonNull final Service service)
        {
            return new JobServiceEngineImpl(service);
        }
    }

    /**
     * Must match JobId in JobServiceEngineImpl, which rejects jobs with any other id.
     */
    private static final int JobId = 911;
    private static final String Action = "com.my.tracker.beacon.MyTrackerBeaconService.PROCESS";
    @Nullable
    private JobServiceEngine jobEngine;
}
