/*
 * Read-only contact entry: an avatar and a display name.
 */
package com.brateria.model.flow;

public interface ContactListItem {

  AvatarImage avatarImage();

  String name();
}
