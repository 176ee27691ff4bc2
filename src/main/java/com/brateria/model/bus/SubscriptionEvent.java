/*
 * Holds a single Subscription in a final field set by its constructor.
 */
package com.brateria.model.bus;

import com.brateria.model.Subscription;

public class SubscriptionEvent {

  public final Subscription subscription;

  public SubscriptionEvent(Subscription subscription) {
    this.subscription = subscription;
  }
}
