/*
 * Holds a list of subscription id strings, keeping the list reference it is given.
 */
package com.brateria.model.bus;

import java.util.List;

public class SubscriptionListEvent {

  public final List<String> subscriptionUuids;

  public SubscriptionListEvent(List<String> subscriptionUuids) {
    this.subscriptionUuids = subscriptionUuids;
  }
}
