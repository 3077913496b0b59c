/*
 * Entry point through which the tracker starts the beacon plugin. init accepts only a
 * MyTrackerBeaconPluginConfig and passes it, with the event tracker and application, to the shared
 * BeaconHandler, which ignores every call after the first.
 */
package com.my.tracker.plugins.beacon;

import android.app.Application;
import android.support.annotation.NonNull;
import android.util.Log;

import com.my.tracker.plugins.MyTrackerPlugin;
import com.my.tracker.plugins.MyTrackerPluginConfig;
import com.my.tracker.plugins.PluginEventTracker;

/**
 * Plugin that tracks beacons data from Google Nearby service using mobile myTracker data writer
 */
public final class MyTrackerBeaconPlugin
    implements MyTrackerPlugin
{
    @Override
    public void init(@NonNull final MyTrackerPluginConfig myTrackerPluginConfig,
                     @NonNull final PluginEventTracker pluginEventTracker,
                     @NonNull final Application application)
    {
        // A config of the wrong type leaves the handler uninitialized. Its later entry points then
        // log null references and return.
        if (!(myTrackerPluginConfig instanceof MyTrackerBeaconPluginConfig))
        {
            Log.e(logTag, "MyTrackerBeaconPlugin: init() myTrackerPluginConfig isn't an instance of MyTrackerBeaconPluginConfig");

            return;
        }

        BeaconHandler.getInstance().init(pluginEventTracker, (MyTrackerBeaconPluginConfig)myTrackerPluginConfig, application);
    }

    /**
     * All classes in the plugin log under this one tag.
     */
    @NonNull
    static String logTag = "[myTracker-beacon-plugin]";
}
