// Stand-in for Nearby Messages of Play services, which no registry serves: only what the plugin calls.
package com.google.android.gms.nearby.messages;

import android.support.annotation.NonNull;

public class Message
{
    public Message(@NonNull final byte[] content)
    {
        this.content = content;
    }

    @NonNull
    public byte[] getContent()
    {
        return content;
    }

    @NonNull
    private final byte[] content;
}
