// Stand-in for the host SDK's plugin API (its maker's own, not fetched): only what this plugin calls.
package com.my.tracker.plugins;

import android.app.Application;
import android.support.annotation.NonNull;

/**
 * A plugin that the host SDK creates by name (MyTrackerPluginConfig.getPluginClass) and starts.
 */
public interface MyTrackerPlugin
{
    void init(@NonNull MyTrackerPluginConfig myTrackerPluginConfig,
              @NonNull PluginEventTracker pluginEventTracker,
              @NonNull Application application);
}
