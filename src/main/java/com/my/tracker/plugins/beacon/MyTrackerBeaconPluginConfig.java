package com.my.tracker.plugins.beacon;

import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.util.Log;

import com.my.tracker.plugins.MyTrackerPluginConfig;

/**
 * Plugin configuration
 *
 */
public final class MyTrackerBeaconPluginConfig
        implements MyTrackerPluginConfig
{
    /**
     * Creates configuration instance
     *
     */
    @NonNull
    public static MyTrackerBeaconPluginConfig newConfig()
    {
        // Each call returns a new config with tracking off and a 60-second period.
        return new MyTrackerBeaconPluginConfig();
    }

    private MyTrackerBeaconPluginConfig()
    {
    }

    @NonNull
    @Override
    public String getPluginName()
    {
        return "myTrackerBeaconPlugin";
    }

    @NonNull
    @Override
    public String getPluginClass()
    {
        return pluginClassName;
    }

    /**
     * Return flag indicating whether to track beacons.
     */
    @AnyThread
    public boolean isTrackingBeaconsEnabled() {
        // Fields are volatile because setters may run on any thread while checks read them on a
        // worker thread.
        return trackingBeaconsEnabled;
    }

    /**
     * Set flag whether to track beacons.
     * Disabled by default
     */
    @AnyThread
    @NonNull
    public MyTrackerBeaconPluginConfig setTrackingBeaconsEnabled(final boolean trackingBeaconsEnabled) {
        // The handler keeps this same object, so a change after init applies at the next check.
        // Turning tracking off makes that check unsubscribe.
        this.trackingBeaconsEnabled = trackingBeaconsEnabled;

        return this;
    }

    /**
     * Return period of checking for beacon messages.
     * In seconds. Default value is 60
     */
    @AnyThread
    public int getCheckPeriodSec()
    {
        return checkPeriodSec;
    }

    /**
     * Sets period in seconds between checks for beacon messages.
     * Value less than 60 seconds is replaced with 60
     */
    @AnyThread
    @NonNull
    public MyTrackerBeaconPluginConfig setCheckPeriodSec(final int sec)
    {
        // Zero, negatives and anything below 60 become 60. For example, 30 gives 60 and 90 stays
        // 90.
        if (sec < 60)
        {
            Log.d(
                MyTrackerBeaconPlugin.logTag,
                "MyTrackerBeaconPluginConfig: check period is less than minimum value of one minute"
            );

            // enforce minimum of one minute
            checkPeriodSec = 60;
        }
        else
        {
            checkPeriodSec = sec;
        }

        return this;
    }

    /**
     * Taken from the class object, so it follows any rename of MyTrackerBeaconPlugin.
     */
    @NonNull
    private static final String pluginClassName = MyTrackerBeaconPlugin.class.getName();
    // general flags
    private volatile boolean trackingBeaconsEnabled = false;
    // check period duration in SECONDS
    private volatile int checkPeriodSec = 1 * 60;
}
