// Stand-in for Nearby Messages of Play services, which no registry serves: only what the plugin calls.
package com.google.android.gms.nearby;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;

public final class Nearby
{
    @NonNull
    public static MessagesClient getMessagesClient(@NonNull final Context context,
                                                   @NonNull final MessagesOptions options)
    {
        return new MessagesClient(context.getApplicationContext());
    }

    private Nearby() {}
}
