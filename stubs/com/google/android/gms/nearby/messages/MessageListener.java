// Stand-in for Nearby Messages of Play services, which no registry serves: only what the plugin calls.
package com.google.android.gms.nearby.messages;

public abstract class MessageListener
{
    public abstract void onFound(Message message);
}
