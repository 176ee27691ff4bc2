package com.brateria.data;

import android.content.Context;

/** Persists the {@link UserSelfModel} through {@link JsonFile}. */
public class UserSelfStorage extends JsonFile<UserSelfModel> {

  /**
   * Stores one model as JSON under the name userSelf.
   */
  public UserSelfStorage(Context context) {
    super(context, "userSelf", UserSelfModel.class);
  }
}
