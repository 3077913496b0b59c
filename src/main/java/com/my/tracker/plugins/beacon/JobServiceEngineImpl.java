/*
 * Carries out the beacon work when JobScheduler runs the service's job on Android O and later.
 * onStartJob accepts only the job id that MyTrackerBeaconService schedules and hands the job's
 * transient extras to BeaconHandler. It returns true so the job stays active until the callback
 * calls jobFinished.
 */
package com.my.tracker.plugins.beacon;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobServiceEngine;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;

@RequiresApi(api = Build.VERSION_CODES.O)
final class JobServiceEngineImpl
        extends JobServiceEngine
{
    JobServiceEngineImpl(@NonNull final Service service)
    {
        super(service);
    }

    @Override
    public boolean onStartJob(final JobParameters params)
    {
        // Any other job id gets false, which tells the system no work is pending for it.
        if (params != null && JobId == params.getJobId())
        {
            Log.d(MyTrackerBeaconPlugin.logTag, "MyTrackerBeaconService.JobServiceEngineImpl: onStartJob");

            BeaconHandler.getInstance().dispatchBundle(
                params.getTransientExtras(),
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // finish job without rescheduling
                        jobFinished(params, false);
                    }
                }
            );

            return true;
        }

        return false;
    }

    /**
     * If the system stops the job before the callback finishes it, returning true asks for it to
     * be rescheduled.
     */
    @Override
    public boolean onStopJob(final JobParameters params)
    {
        // ask the system to reschedule the job
        return true;
    }

    /**
     * Must equal JobId in MyTrackerBeaconService, otherwise every scheduled job is refused.
     */
    private static final int JobId = 911;
}
