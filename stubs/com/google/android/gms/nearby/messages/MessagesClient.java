// Stand-in for Nearby Messages of Play services, which no registry serves: subscriptions are kept
// for the whole process, as the service keeps them, and seeBeacon plays the service's side.
// Subscribing again with the same pending intent adds another subscription; unsubscribe drops all.
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class MessagesClient
{
    public MessagesClient(@NonNull final Context context)
    {
        this.context = context;
    }

    /**
     * Each message that the filter lets through is delivered by sending the pending intent.
     */
    @NonNull
    public Task<Void> subscribe(@NonNull final PendingIntent pendingIntent,
                                @NonNull final SubscribeOptions options)
    {
        synchronized (subscriptions)
        {
            subscriptions.add(Pair.create(pendingIntent, options));
        }

        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> unsubscribe(@NonNull final PendingIntent pendingIntent)
    {
        synchronized (subscriptions)
        {
            for (final Iterator<Pair<PendingIntent, SubscribeOptions>> it = subscriptions.iterator(); it.hasNext(); )
            {
                if (it.next().first.equals(pendingIntent))
                {
                    it.remove();
                }
            }
        }

        return Tasks.forResult(null);
    }

    /**
     * Hands the message that a delivered intent carries to the listener.
     */
    public void handleIntent(@NonNull final Intent intent,
                             @NonNull final MessageListener listener)
    {
        final byte[] content = intent.getByteArrayExtra(MessageExtra);

        if (content != null)
        {
            listener.onFound(new Message(content));
        }
    }

    /**
     * The service's side: an iBeacon is seen whose content is 16 bytes of UUID, 2 of major and
     * 2 of minor. Each subscription whose filter includes it gets it. Returns how many did.
     */
    public int seeBeacon(@NonNull final byte[] content) throws PendingIntent.CanceledException
    {
        if (content.length != 20)
        {
            return 0;
        }

        final ByteBuffer buffer = ByteBuffer.wrap(content);
        final UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
        final short major = buffer.getShort();
        final short minor = buffer.getShort();
        int delivered = 0;

        for (final Pair<PendingIntent, SubscribeOptions> subscription : subscriptions())
        {
            if (subscription.second.getFilter().includesIBeacon(uuid, major, minor))
            {
                subscription.first.send(context, 0, new Intent().putExtra(MessageExtra, content));
                delivered++;
            }
        }

        return delivered;
    }

    /**
     * What is subscribed now, each pending intent with its options, in the order subscribed.
     */
    @NonNull
    public static List<Pair<PendingIntent, SubscribeOptions>> subscriptions()
    {
        synchronized (subscriptions)
        {
            return new ArrayList<>(subscriptions);
        }
    }

    private static final String MessageExtra = "com.google.android.gms.nearby.messages.MESSAGE";
    private static final List<Pair<PendingIntent, SubscribeOptions>> subscriptions = new ArrayList<>();
    @NonNull
    private final Context context;
}
