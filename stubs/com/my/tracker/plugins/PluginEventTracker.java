// Stand-in for the host SDK's plugin API (its maker's own, not fetched): only what this plugin calls.
package com.my.tracker.plugins;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The host's tracker, handed to MyTrackerPlugin.init: the host implements trackPluginEvent.
 */
public abstract class PluginEventTracker
{
    /**
     * Runs the work on the host's background thread, one piece after another, never on the
     * main thread.
     */
    public static void onBackground(@NonNull final Runnable runnable)
    {
        backgroundExecutor.execute(runnable);
    }

    /**
     * Tracks one event of the plugin: its name and its JSON data, with two flags that only the
     * host reads. The host runs onTracked once the event is taken.
     */
    public abstract void trackPluginEvent(@NonNull String name,
                                          @NonNull String json,
                                          boolean firstFlag,
                                          boolean secondFlag,
                                          @NonNull Runnable onTracked);

    @NonNull
    private static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
}
