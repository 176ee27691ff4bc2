/*
 * Provides one Comparator for sorting subscriptions, built with Guava Ordering from four private
 * key-extractor functions. Each function pulls one field from a Subscription, and compound applies
 * them in turn, moving to the next key only when the previous keys tie.
 */
package com.brateria.ui.util;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import com.brateria.model.Subscription;

import java.util.Comparator;
import java.util.Date;

public class SubscriptionUtils {

  /**
   * Reads the date from the subscription's channel, not from the subscription itself.
   */
  private static final Function<Subscription,Date> postsUpdatedAt = new Function<Subscription, Date>() {
    @Override
    public Date apply(final Subscription sub) {
      return sub.getChannel().getPostsUpdatedAt();
    }
  };

  private static final Function<Subscription,Date> updatedAt = new Function<Subscription, Date>() {
    @Override
    public Date apply(final Subscription sub) {
      return sub.getUpdatedAt();
    }
  };

  private static final Function<Subscription,Date> createdAt = new Function<Subscription, Date>() {
    @Override
    public Date apply(final Subscription sub) {
      return sub.getCreatedAt();
    }
  };

  private static final Function<Subscription,String> channelUuid = new Function<Subscription, String>() {
    @Override
    public String apply(final Subscription sub) {
      return sub.getChannel().getUuid();
    }
  };

  /**
   * Sort in descending order by, in order:
   *
   * 1. Post modified date (newest first)
   * 2. Subscription updated date (newest first)
   * 3. Subscription creation date (newest first)
   * 4. Channel uuid (alphabetically)
   */
  public static final Comparator<Subscription> byUpdated =
      Ordering.<Date>natural().nullsFirst().reverse().onResultOf(postsUpdatedAt)
          .compound(Ordering.<Date>natural().nullsFirst().reverse().onResultOf(updatedAt))
          .compound(Ordering.<Date>natural().nullsFirst().reverse().onResultOf(createdAt))
          .compound(Ordering.<String>natural().onResultOf(channelUuid));
}
