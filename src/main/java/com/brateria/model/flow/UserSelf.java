/*
 * Read-only own-user data: an avatar, a name and a list of linked service strings.
 */
package com.brateria.model.flow;

import java.util.List;

public interface UserSelf {
  AvatarImage avatarImage();

  String name();

  List<String> linkedServices();
}
