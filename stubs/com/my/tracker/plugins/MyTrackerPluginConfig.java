// Stand-in for the host SDK's plugin API (its maker's own, not fetched): only what this plugin calls.
package com.my.tracker.plugins;

import android.support.annotation.NonNull;

/**
 * A plugin's configuration, handed to the host SDK, which starts the plugin it names.
 */
public interface MyTrackerPluginConfig
{
    @NonNull
    String getPluginName();

    /**
     * Full name of the MyTrackerPlugin class that the host creates.
     */
    @NonNull
    String getPluginClass();
}
