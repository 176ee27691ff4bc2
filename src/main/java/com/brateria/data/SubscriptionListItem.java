/*
 * Holds one entry of the stored subscription list: a uuid, two timestamps (ts and localTs) and an
 * unread count. Guava Functions expose each key so that ordDescTs can sort entries newest first.
 * equals and hashCode cover all four fields, so two entries match only when every field is equal.
 */
package com.brateria.data;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import com.brateria.util.CollectionUtils;
import com.brateria.util.ObjectUtils;

class SubscriptionListItem {
    public String uuid;
    public Long ts;
    public Long localTs;
    public int unread;

    public SubscriptionListItem() {
    }

    public SubscriptionListItem(String uuid, Long ts, Long localTs, int unread) {
        this.uuid = uuid;
        this.ts = ts;
        this.localTs = localTs;
        this.unread = unread;
    }

    public static final Function<SubscriptionListItem, Long> getTs = new Function<SubscriptionListItem, Long>() {
        @Override
        public Long apply(SubscriptionListItem item) {
            return item.ts;
        }
    };

    public static final Function<SubscriptionListItem, Long> getLocalTs = new Function<SubscriptionListItem, Long>() {
        @Override
        public Long apply(SubscriptionListItem item) {
            return item.localTs;
        }
    };

    public static final Function<SubscriptionListItem, String> getUuid = new Function<SubscriptionListItem, String>() {
        @Override
        public String apply(SubscriptionListItem item) {
            return item.uuid;
        }
    };

    private static final Ordering<Long> ordDescLong = Ordering.natural().reverse();

    /**
     * The sort compares localTs descending through CollectionUtils.ordNullsEqual, then ts
     * descending, then uuid ascending. For example, A(localTs 5, ts 1, uuid "b") and B(localTs 5,
     * ts 3, uuid "a") tie on localTs, so B sorts first because 3 > 1. Only if ts also ties does
     * the uuid order decide. For ts and uuid, Guava's plain natural ordering is used, and it
     * throws on null, so both must be non-null when sorting.
     */
    public static final Ordering<SubscriptionListItem> ordDescTs =
            CollectionUtils.ordNullsEqual(ordDescLong).onResultOf(getLocalTs)
            .compound(ordDescLong.onResultOf(getTs))
            .compound(Ordering.natural().onResultOf(getUuid));

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof SubscriptionListItem)) return false;
        SubscriptionListItem other = (SubscriptionListItem) obj;
        return ObjectUtils.equals(uuid, other.uuid)
                && ObjectUtils.equals(ts, other.ts)
                && ObjectUtils.equals(localTs, other.localTs)
                && ObjectUtils.equals(unread, other.unread)
                ;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(uuid, ts, localTs, unread);
    }
}
