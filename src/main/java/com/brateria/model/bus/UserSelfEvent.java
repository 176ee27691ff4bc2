/*
 * Holds one UserSelf in a final field set by the constructor.
 */
package com.brateria.model.bus;

import com.brateria.model.UserSelf;

public class UserSelfEvent {

  public final UserSelf userSelf;

  public UserSelfEvent(UserSelf userSelf) {
    this.userSelf = userSelf;
  }
}
