/*
 * Pairs a channel id with a list of users and exposes the users only through a read-only view.
 */
package com.brateria.model.bus;

import com.brateria.model.User;

import java.util.Collections;
import java.util.List;

public class TypingEvent {

  public final String channelUuid;
  public final List<User> users;

  public TypingEvent(String channelUuid, List<User> users) {
    this.channelUuid = channelUuid;
    // A null list throws NullPointerException, and the view still shows later changes made to the
    // passed list.
    this.users = Collections.unmodifiableList(users);
  }
}
