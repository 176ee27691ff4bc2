/*
 * Caches Subscription objects in memory and on disk as JSON under "subscription", keyed by the
 * channel's uuid, so each channel has at most one cached entry.
 */
package com.brateria.data;

import android.content.Context;

import com.brateria.model.Subscription;

public class SubscriptionStorage extends CachedJsonDiskStorage<Subscription> {
    public SubscriptionStorage(Context context, int diskMaxBytes, int memMaxItems) {
        super(context, "subscription", Subscription.class, diskMaxBytes, memMaxItems);
    }

    @Override
    protected String uuidOf(Subscription object) {
        return object.getChannel().getUuid();
    }
}
