/*
 * Package-private read-only user entry: an avatar, a name and a pending-invitation flag.
 */
package com.brateria.model.flow;

interface UserListItem {
  AvatarImage avatarImage();

  String name();

  boolean pendingInvitation();
}
