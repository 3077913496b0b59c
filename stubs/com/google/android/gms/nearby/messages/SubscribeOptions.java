// Stand-in for Nearby Messages of Play services, which no registry serves: only what the plugin calls.
package com.google.android.gms.nearby.messages;

import android.support.annotation.NonNull;

public class SubscribeOptions
{
    public static final class Builder
    {
        @NonNull
        public Builder setStrategy(@NonNull final Strategy strategy)
        {
            this.strategy = strategy;

            return this;
        }

        @NonNull
        public Builder setFilter(@NonNull final MessageFilter filter)
        {
            this.filter = filter;

            return this;
        }

        @NonNull
        public SubscribeOptions build()
        {
            // Unset fields stay null in this stub; Play services defaults them to Strategy.DEFAULT
            // and MessageFilter.INCLUDE_ALL_MY_TYPES.
            return new SubscribeOptions(strategy, filter);
        }

        private Strategy strategy;
        private MessageFilter filter;
    }

    public Strategy getStrategy()
    {
        return strategy;
    }

    public MessageFilter getFilter()
    {
        return filter;
    }

    private SubscribeOptions(final Strategy strategy, final MessageFilter filter)
    {
        this.strategy = strategy;
        this.filter = filter;
    }

    private final Strategy strategy;
    private final MessageFilter filter;
}
