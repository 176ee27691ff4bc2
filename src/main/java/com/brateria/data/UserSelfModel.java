/*
 * Pairs the user's own profile with the date used as the since value for the next incremental
 * sync; UserSelfStorage persists it as JSON, and equality compares both fields with null-tolerant
 * helpers.
 */
package com.brateria.data;

import com.brateria.model.UserSelf;
import com.brateria.util.ObjectUtils;

import java.util.Date;

/** Storage model.  Convenience class to persist more than the UserSelf object. */
class UserSelfModel {

  UserSelf userSelf;
  /**
   * Null makes the next sync a full fetch.
   */
  Date lastSyncAt;


  public UserSelfModel(UserSelf userSelf, Date lastSyncAt) {
    this.userSelf = userSelf;
    this.lastSyncAt = lastSyncAt;
  }

  public UserSelfModel() {
    // for JSON
  }


  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof UserSelfModel)) return false;
    UserSelfModel that = (UserSelfModel) o;
    return ObjectUtils.equals(userSelf, that.userSelf) &&
        ObjectUtils.equals(lastSyncAt, that.lastSyncAt);
  }

  @Override
  public int hashCode() {
    return ObjectUtils.hash(userSelf, lastSyncAt);
  }
}
