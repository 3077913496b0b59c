// Stand-in for Nearby Messages of Play services, which no registry serves: only what the plugin calls.
package com.google.android.gms.nearby.messages;

/**
 * How the service looks for messages.
 */
public final class Strategy
{
    /**
     * Bluetooth Low Energy alone.
     */
    public static final Strategy BLE_ONLY = new Strategy();

    private Strategy() {}
}
