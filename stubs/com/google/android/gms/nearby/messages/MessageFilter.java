// Stand-in for Nearby Messages of Play services, which no registry serves: only what the plugin calls.
package com.google.android.gms.nearby.messages;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MessageFilter
{
    public static final class Builder
    {
        /**
         * Lets through iBeacons of this UUID; a null major or minor lets any through.
         */
        @NonNull
        public Builder includeIBeaconIds(@NonNull final UUID proximityUuid,
                                         @Nullable final Short major,
                                         @Nullable final Short minor)
        {
            iBeaconIds.add(new Object[] {proximityUuid, major, minor});

            return this;
        }

        @NonNull
        public MessageFilter build()
        {
            return new MessageFilter(new ArrayList<>(iBeaconIds));
        }

        private final List<Object[]> iBeaconIds = new ArrayList<>();
    }

    boolean includesIBeacon(@NonNull final UUID uuid, final short major, final short minor)
    {
        for (final Object[] ids : iBeaconIds)
        {
            if (ids[0].equals(uuid) && (ids[1] == null || ids[1].equals(major))
                && (ids[2] == null || ids[2].equals(minor)))
            {
                return true;
            }
        }

        return false;
    }

    private MessageFilter(@NonNull final List<Object[]> iBeaconIds)
    {
        this.iBeaconIds = iBeaconIds;
    }

    @NonNull
    private final List<Object[]> iBeaconIds;
}
