/*
 * Maps each socket.io event name used on the wire (key) to the model class its payload is parsed
 * into (type) and to an action string made of this package name plus the constant's name. The two
 * static maps are filled once, when the class loads, so callers can look a constant up by either
 * string. SocketIoService registers one listener per constant under key and uses type as the Gson
 * target.
 */
package com.brateria.socketio;

import com.brateria.model.socketio.ChannelMarkRead;
import com.brateria.model.socketio.ChannelNotificationStatusUpdate;
import com.brateria.model.socketio.ChannelUpdate;
import com.brateria.model.socketio.ContactJoin;
import com.brateria.model.socketio.PostCreate;
import com.brateria.model.socketio.PostUpdate;
import com.brateria.model.socketio.PostUpdateFavorites;
import com.brateria.model.socketio.SubscriptionCreate;
import com.brateria.model.socketio.SubscriptionDelete;
import com.brateria.model.socketio.SubscriptionUpdate;
import com.brateria.model.socketio.Typing;
import com.brateria.model.socketio.TypingEnd;

import java.util.HashMap;
import java.util.Map;

public enum EventType {
  ChannelMarkRead("ChannelMarkRead", "mark-read", ChannelMarkRead.class),
  ChannelNotificationStatusUpdate("ChannelNotificationStatusUpdate", "notification-update", ChannelNotificationStatusUpdate.class),
  ChannelUpdate("ChannelUpdate", "channel-update", ChannelUpdate.class),
  ContactJoin("ContactJoin", "contact-joined", ContactJoin.class),
  PostCreate("PostCreate", "message-new", PostCreate.class),
  PostUpdate("PostUpdate", "message-update", PostUpdate.class),
  PostUpdateFavorites("PostUpdateFavorites", "message-update-favorites", PostUpdateFavorites.class),
  SubscriptionCreate("SubscriptionCreate", "subscription-new", SubscriptionCreate.class),
  SubscriptionDelete("SubscriptionDelete", "unsubscribed", SubscriptionDelete.class),
  SubscriptionUpdate("SubscriptionUpdate", "subscription-update", SubscriptionUpdate.class),
  Typing("Typing", "typing", Typing.class),
  TypingEnd("TypingEnd", "typing-end", TypingEnd.class);

  /**
   * The maps are filled in the static block rather than the constructor because enum constants are
   * built before these static fields exist. Capacity equals the constant count, twelve here. If
   * two constants shared a key or action, the later put would replace the earlier one.
   */
  private static final Map<String, EventType> byAction = new HashMap<>(values().length);
  private static final Map<String, EventType> byKey = new HashMap<>(values().length);

  static {
    for (EventType value: values()) {
      byAction.put(value.action, value);
      byKey.put(value.key, value);
    }
  }

  /**
   * key is the socket.io event name: SocketIoService listens on it and also emits it for Typing
   * and TypingEnd.
   */
  final String key;
  final Class<?> type;
  public final String action;

  EventType(final String name, final String key, final Class<?> type) {
    // For example, Typing gets the action "com.brateria.socketio.Typing".
    this.action = pkgPrefix(name);
    this.key = key;
    this.type = type;
  }

  /**
   * Returns null for any action string that no constant produced.
   */
  public static EventType byAction(final String action) {
    return byAction.get(action);
  }

  /**
   * Returns null for an unknown wire name, such as an event the server sends that has no constant
   * here.
   */
  static EventType byKey(final String key) {
    return byKey.get(key);
  }

  private static String pkgPrefix(final String name) {
    // package is the same as this enum
    return EventType.class.getPackage().getName() + "." + name;
  }
}
