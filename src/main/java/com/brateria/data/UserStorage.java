package com.brateria.data;

import android.content.Context;

import com.brateria.model.User;

/** Storage class for saving {@link User} models on disk. */
public class UserStorage extends CachedJsonDiskStorage<User> {

  private static final String DIR = "user";

  /**
   * Both cache bounds are passed straight through to the base class.
   */
  public UserStorage(Context context, int diskMaxBytes, int memMaxItems) {
    super(context, DIR, User.class, diskMaxBytes, memMaxItems);
  }

  @Override
  protected String uuidOf(User entity) {
    return entity.getUuid();
  }
}
