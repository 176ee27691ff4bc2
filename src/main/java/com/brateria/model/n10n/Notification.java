package com.brateria.model.n10n;

import java.util.List;

/**
 * Fields are public and not final; the no-arg constructor leaves them at null, false, false and 0.
 */
public class Notification {

  public List<NotificationData> items;
  public boolean sound;
  public boolean tickerLastItem;
  public int unreadCount;

  public Notification(List<NotificationData> items, boolean sound, boolean tickerLastItem, int unreadCount) {
    this.items = items;
    this.sound = sound;
    this.tickerLastItem = tickerLastItem;
    this.unreadCount = unreadCount;
  }

  /**
   * Deserialization constructor, do not use on your own as it leaves
   * all fields uninitialized
   */
  public Notification() {}
}
