/*
 * Persists the whole subscription list as a single JSON file named "subscriptionList", with the
 * list's element type passed explicitly for reading back.
 */
package com.brateria.data;

import android.content.Context;

import com.brateria.util.GsonUtils;

import java.util.List;

public class SubscriptionListStorage extends JsonFile<List<SubscriptionListItem>> {
    public SubscriptionListStorage(Context context) {
        super(context, "subscriptionList", GsonUtils.<List<SubscriptionListItem>>staticType(List.class, SubscriptionListItem.class));
    }
}
