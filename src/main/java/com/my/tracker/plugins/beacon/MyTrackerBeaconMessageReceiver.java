/*
 * Connects Google Nearby Messages to the handler. subscribe registers a BLE-only,
 * PendingIntent-based subscription filtered to the listed iBeacon UUIDs, so matches later arrive
 * as broadcasts to this receiver. onReceive lets the Nearby client decode the intent and call the
 * listener, whose onFound forwards raw content to BeaconHandler.handleContent. subscribe and
 * unsubscribe build the same PendingIntent, so one can cancel what the other registered.
 */
package com.my.tracker.plugins.beacon;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Broadcast receiver, that subscribes for beacons message notifications
 */
public final class MyTrackerBeaconMessageReceiver
        extends BroadcastReceiver
{
    @WorkerThread
    static boolean subscribe(@NonNull final Context context)
    {
        // Tasks.await blocks until the task completes and throws if it fails, which is why this
        // runs on a worker thread. Catching Throwable turns any error, including an unparsable
        // UUID string, into a false result.
        try
        {
            // perform subscription to interested devices
            final MessageFilter.Builder filterBuilder = new MessageFilter.Builder();

            for (String strUuid : beaconUuids)
            {
                final UUID beaconUuid = UUID.fromString(strUuid);

                // Passing null for major and minor matches every major and minor value under that
                // UUID.
                filterBuilder.includeIBeaconIds(beaconUuid, null, null);
            }

            final MessageFilter messageFilter = filterBuilder.build();
            final SubscribeOptions subscribeOptions = new SubscribeOptions.Builder()
                // use bluetooth low energy only
                .setStrategy(Strategy.BLE_ONLY)
                // specify used filter
                .setFilter(messageFilter)
                .build();
            // Built the same way as in unsubscribe, so both calls refer to the same pending
            // intent.
            final PendingIntent pendingIntent = createPendingIntent(context);
            // Each periodic check removes the registration for this PendingIntent before adding a
            // fresh one.
            final MessagesClient messagesClient = Nearby.getMessagesClient(context, messagesOptions);

            // unsubscribe first
            Tasks.await(messagesClient.unsubscribe(pendingIntent));

            // subscribe to message notifications from given beacons
            Tasks.await(messagesClient.subscribe(pendingIntent, subscribeOptions));

            // True is returned only after both awaited tasks have succeeded.
            return true;
        }
        catch (Throwable e)
        {
            Log.e(MyTrackerBeaconPlugin.logTag, "MyTrackerBeaconMessageReceiver: error occurred while subscribing: ", e);

            return false;
        }
    }

    @WorkerThread
    static void unsubscribe(@NonNull final Context context)
    {
        try
        {
            final PendingIntent pendingIntent = createPendingIntent(context);
            final MessagesClient messagesClient = Nearby.getMessagesClient(context, messagesOptions);

            // Unsubscribe errors are only logged, since the disabled-tracking path in performCheck
            // returns either way.
            Tasks.await(messagesClient.unsubscribe(pendingIntent));
        }
        catch (Throwable e)
        {
            Log.e(MyTrackerBeaconPlugin.logTag, "MyTrackerBeaconMessageReceiver: error occurred while unsubscribing: ", e);
        }
    }

    @AnyThread
    private static PendingIntent createPendingIntent(@NonNull final Context context)
    {
        // The fixed request code and action make every call return a PendingIntent matching the
        // earlier one. That is how unsubscribe reaches the registration subscribe made.
        return PendingIntent.getBroadcast(
            context, 969,  new Intent(context, MyTrackerBeaconMessageReceiver.class)
                .setAction(NotificationAction), PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    @Override
    public void onReceive(@NonNull final Context context,
                          @Nullable final Intent intent)
    {
        // Broadcasts without the Nearby notification action are ignored without logging.
        if (intent == null || !NotificationAction.equals(intent.getAction()))
        {
            return;
        }

        try
        {
            // handleIntent decodes the Nearby data in the broadcast and invokes messageListener
            // for it.
            Nearby.getMessagesClient(context, messagesOptions).handleIntent(intent, messageListener);
        }
        catch (Throwable e)
        {
            Log.e(MyTrackerBeaconPlugin.logTag, "MyTrackerBeaconMessageReceiver: error occurred while processing intent ", e);
        }
    }

    private static final String NotificationAction = "com.my.tracker.plugins.beacon.MESSAGE";
    @NonNull
    private static final String[] beaconUuids =
    {
        "f8752345-2187-6533-2198-743672190023",
        "3c934fe7-bb09-4e7f-aa29-a5524fcd1528",
    };
    /**
     * The same options object is used for every client this class creates.
     */
    @NonNull
    private static final MessagesOptions messagesOptions = new MessagesOptions.Builder()
        .setPermissions(2)
        .build();
    /**
     * onFound passes the content through unchecked. BeaconHandler.handleContent rejects null and
     * any length other than 20.
     */
    @NonNull
    private final MessageListener messageListener = new MessageListener()
    {
        @Override
        public void onFound(final Message message)
        {
            BeaconHandler.getInstance().handleContent(message.getContent());
        }
    };
}
