package com.brateria.ui.util;

import com.google.a.a.c_2;
import com.google.a.b.an;
import com.brateria.model.Subscription;

import java.util.Comparator;
import java.util.Date;

/**
 * Helpers for ordering subscriptions.
 */
public class SubscriptionUtils {

  /**
   * postsUpdatedAt and channelUuid dereference getChannel(), so a subscription with a null channel
   * throws NullPointerException while sorting with byUpdated.
   */
  private static final c_2<Subscription,Date> postsUpdatedAt = new c_2<Subscription, Date>() {
    @Override
    public Date apply(final Subscription sub) {
      return sub.getChannel().getPostsUpdatedAt();
    }
  };

  private static final c_2<Subscription,Date> updatedAt = new c_2<Subscription, Date>() {
    @Override
    public Date apply(final Subscription sub) {
      return sub.getUpdatedAt();
    }
  };

  /**
   * Third key in byUpdated. It only decides order when both posts and subscription update dates
   * tie.
   */
  private static final c_2<Subscription,Date> createdAt = new c_2<Subscription, Date>() {
    @Override
    public Date apply(final Subscription sub) {
      return sub.getCreatedAt();
    }
  };

  /**
   * Last key in byUpdated, used only after all three dates tie.
   */
  private static final c_2<Subscription,String> channelUuid = new c_2<Subscription, String>() {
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
      an.<Date>natural().nullsFirst().reverse().onResultOf(postsUpdatedAt)
          .compound(an.<Date>natural().nullsFirst().reverse().onResultOf(updatedAt))
          .compound(an.<Date>natural().nullsFirst().reverse().onResultOf(createdAt))
          .compound(an.<String>natural().onResultOf(channelUuid));
}
