/*
 * Immutable contact entry that null-checks its avatar and name; Mut copies both for editing, and
 * immut() rebuilds a checked instance.
 */
package com.brateria.model.flow.impl;

import com.google.common.base.Preconditions;
import com.brateria.model.flow.AvatarImage;
import com.brateria.model.flow.ContactListItem;

public class ContactListItemImpl implements ContactListItem {
  private final AvatarImage avatarImage;
  private final String name;

  public ContactListItemImpl(AvatarImage avatarImage, String name) {
    this.avatarImage = Preconditions.checkNotNull(avatarImage);
    this.name = Preconditions.checkNotNull(name);
  }

  @Override
  public AvatarImage avatarImage() {
    return avatarImage;
  }

  @Override
  public String name() {
    return name;
  }

  public static class Mut {
    public AvatarImage avatarImage;
    public String      name;

    /**
     * Takes the concrete ContactListItemImpl instead of the interface and reads its private fields
     * directly, which a nested class is allowed to do.
     */
    public Mut(ContactListItemImpl original) {
      this.avatarImage = original.avatarImage;
      this.name = original.name;
    }

    public Mut() {}

    public ContactListItemImpl immut() {
      return new ContactListItemImpl(avatarImage, name);
    }
  }
}
