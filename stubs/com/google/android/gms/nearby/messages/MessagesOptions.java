// Stand-in for Nearby Messages of Play services, which no registry serves: only what the plugin calls.
package com.google.android.gms.nearby.messages;

import android.support.annotation.NonNull;

public class MessagesOptions
{
    public static final class Builder
    {
        /**
         * The kinds of permission that the service asks the user for, as flags.
         */
        @NonNull
        public Builder setPermissions(final int permissions)
        {
            this.permissions = permissions;

            return this;
        }

        @NonNull
        public MessagesOptions build()
        {
            return new MessagesOptions(permissions);
        }

        private int permissions;
    }

    private MessagesOptions(final int permissions)
    {
        this.permissions = permissions;
    }

    private final int permissions;
}
