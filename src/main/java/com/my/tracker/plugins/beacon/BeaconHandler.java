/*
 * Runs the beacon pipeline through one shared instance. init stores the config, tracker and
 * application, then starts a first service pass with an empty bundle. Each later service or job
 * run calls dispatchBundle, which works on the tracker's background thread. With a payload it
 * decodes 20 bytes into a uuid/major/minor JSON event. Without one it runs performCheck, which
 * checks settings and permissions, renews the Nearby subscription and arms the next alarm.
 * handleContent and requestScan feed those runs by restarting the service with or without data.
 * The volatile fields stay null until init, so every entry point checks them first.
 */
package com.my.tracker.plugins.beacon;

import android.app.Application;
import android.os.Bundle;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.my.tracker.plugins.PluginEventTracker;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class BeaconHandler
{
    @AnyThread
    void init(@NonNull final PluginEventTracker pluginEventTracker,
              @NonNull final MyTrackerBeaconPluginConfig config,
              @NonNull final Application application)
    {
        // compareAndSet lets only the first call through, even under concurrent calls. A later
        // call with a different config is ignored, and the first config stays in force.
        if (!initialized.compareAndSet(false, true))
        {
            Log.d(MyTrackerBeaconPlugin.logTag, "BeaconHandler: instance has been already initialized");

            return;
        }

        // The fields are assigned before the service is started, because the pass it triggers
        // reads config and application and would log and stop if they were still null.
        this.config = config;
        tracker = pluginEventTracker;
        this.application = application;

        MyTrackerBeaconService.startProcessing(Bundle.EMPTY, application);
    }

    @AnyThread
    void dispatchBundle(@Nullable final Bundle bundle,
                        @NonNull final Runnable runnable)
    {
        // Both branches do blocking work marked worker-thread only, such as scanning installed
        // packages and waiting on Nearby tasks, so they are handed off the caller's thread.
        PluginEventTracker.onBackground(new Runnable()
        {
            @Override
            public void run()
            {
                if (bundle != null && !bundle.isEmpty())
                {
                    // we got message, track it
                    trackMessage(bundle, runnable);
                }
                else
                {
                    // no message, we must check for beacons
                    performCheck();
                    // In this branch the completion callback runs right after the check. In the
                    // message branch, trackMessage or the tracker receives it instead, so the job
                    // or service is released on this path too.
                    runnable.run();
                }
            }
        });
    }

    /**
     * Passes beacon message content to the service for tracking
     */
    @AnyThread
    void handleContent(@Nullable final byte[] content)
    {
        final Application application = this.application;

        if (application == null)
        {
            Log.d(MyTrackerBeaconPlugin.logTag, "BeaconHandler: context reference is null");

            return;
        }

        // Only 20-byte payloads are forwarded: 16 bytes of UUID, then 2 bytes of major and 2 of
        // minor, which is the layout trackMessage decodes.
        if (content == null || 20 != content.length)
        {
            Log.d(MyTrackerBeaconPlugin.logTag, "BeaconHandler: content is null or wrong length");

            return;
        }

        final Bundle bundle = new Bundle();
        // trackMessage reads the "data" key back. The non-empty bundle makes dispatchBundle take
        // the tracking branch rather than the check branch.
        bundle.putByteArray("data", content);

        MyTrackerBeaconService.startProcessing(bundle, application);
    }

    @AnyThread
    void requestScan()
    {
        final Application application = this.application;

        if (application == null)
        {
            Log.d(MyTrackerBeaconPlugin.logTag, "BeaconHandler: context reference is null");

            return;
        }

        // start service without the data
        MyTrackerBeaconService.startProcessing(Bundle.EMPTY, application);
    }

    @VisibleForTesting
    @WorkerThread
    void performCheck()
    {
        // Every gate below returns before the alarm is scheduled. A failed gate therefore ends the
        // periodic cycle until the service is started again.
        final MyTrackerBeaconPluginConfig config = this.config;

        if (config == null)
        {
            Log.d(MyTrackerBeaconPlugin.logTag, "BeaconHandler: config reference is null");

            return;
        }

        final Application application = this.application;

        if (application == null)
        {
            Log.d(MyTrackerBeaconPlugin.logTag, "BeaconHandler: context reference is null");

            return;
        }

        // Disabling tracking also removes any existing Nearby subscription, so no further message
        // broadcasts arrive.
        if (!config.isTrackingBeaconsEnabled())
        {
            Log.d(MyTrackerBeaconPlugin.logTag, "BeaconHandler: tracking is disabled");
            // clean up
            MyTrackerBeaconMessageReceiver.unsubscribe(application);

            return;
        }

        if (!PermissionChecker.hasRequiredPermissions(application))
        {
            Log.d(MyTrackerBeaconPlugin.logTag, "BeaconHandler: no access");

            return;
        }

        // subscribe on each check
        if (!MyTrackerBeaconMessageReceiver.subscribe(application))
        {
            Log.d(MyTrackerBeaconPlugin.logTag, "BeaconHandler: subscription to NEARBY failed");

            return;
        }

        // schedule next work
        MyTrackerBeaconAlarmReceiver.scheduleAlarm(config.getCheckPeriodSec(), application);
    }

    /**
     * Tracks beacon message
     */
    @VisibleForTesting
    @WorkerThread
    void trackMessage(@NonNull final Bundle bundle,
                      @NonNull final Runnable runnable)
    {
        try
        {
            Log.d(MyTrackerBeaconPlugin.logTag, "BeaconHandler: trackMessage");

            final PluginEventTracker tracker = this.tracker;

            if (tracker == null)
            {
                Log.d(MyTrackerBeaconPlugin.logTag, "BeaconHandler: tracker reference is null");
                runnable.run();

                return;
            }

            final byte[] toConvert = bundle.getByteArray("data");

            // The length is checked again here because any service start can supply a bundle. A
            // shorter array would otherwise fail on the index reads below and end up in the catch.
            if (toConvert == null || 20 != toConvert.length)
            {
                Log.d(MyTrackerBeaconPlugin.logTag, "BeaconHandler: content is null or wrong length");
                runnable.run();

                return;
            }

            // The bytes are folded big-endian. Masking with 0xff stops sign extension: the byte
            // 0xF8 is -8 in Java and would otherwise subtract. For example, bytes 16 and 17 of
            // 0x01 and 0x02 give major (1 << 8) + 2 = 258.
            long msb = 0;
            long lsb = 0;

            // UUID - get bytes all together
            for (int i = 0; i < 8; i++)
            {
                msb = (msb << 8) + (toConvert[i] & 0xff);
            }

            for (int i = 8; i < 16; i++)
            {
                lsb = (lsb << 8) + (toConvert[i] & 0xff);
            }

            // Major index
            final int major = ((toConvert[16] & 0xff) << 8) + (toConvert[17] & 0xff);
            // Minor index
            final int minor = ((toConvert[18] & 0xff) << 8) + (toConvert[19] & 0xff);

            // UUID.toString gives the standard 36-character hyphenated text that goes into the
            // event.
            final UUID uuid = new UUID(msb, lsb);

            final JSONObject beaconObject = new JSONObject()
                    .put("uuid", uuid.toString())
                    .put("major", major)
                    .put("minor", minor);

            // The runnable is passed along, so finishing the job or service is left to the tracker
            // once the event is handled.
            tracker.trackPluginEvent("beacon", beaconObject.toString(), true, true, runnable);
        }
        catch (Exception e)
        {
            // Any failure, including a JSONException from put, still runs the runnable so the job
            // or service is released.
            Log.e(MyTrackerBeaconPlugin.logTag, "BeaconHandler: error occurred while handling message content", e);
            runnable.run();
        }
    }

    @NonNull
    static BeaconHandler getInstance()
    {
        return instance;
    }

    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    @NonNull
    private static BeaconHandler instance = new BeaconHandler();
    // start with false flag
    @NonNull
    private final AtomicBoolean initialized = new AtomicBoolean();
    // config is null until init is called
    @Nullable
    private volatile MyTrackerBeaconPluginConfig config;
    /**
     * The volatile fields are written once in init and read on background threads. Volatile makes
     * those writes visible to the readers.
     */
    @Nullable
    private volatile PluginEventTracker tracker;
    @Nullable
    private volatile Application application;

    /**
     * The private constructor leaves getInstance as the only way to reach the handler.
     */
    private BeaconHandler() {}
}
