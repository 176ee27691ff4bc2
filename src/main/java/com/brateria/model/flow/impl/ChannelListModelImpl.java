/*
 * Immutable channel list data: the constructor null-checks the items, login and user, and the
 * accessors return them as stored. Mut copies every field from any ChannelListModel so that it can
 * be changed, and immut() passes the fields back through the checked constructor to build a new
 * instance.
 */
package com.brateria.model.flow.impl;

import com.google.common.base.Preconditions;
import com.brateria.model.flow.ChannelListItem;
import com.brateria.model.flow.ChannelListModel;
import com.brateria.model.flow.Login;
import com.brateria.model.flow.UserSelf;

import java.util.List;

public class ChannelListModelImpl implements ChannelListModel {
  private final boolean                hasUploadedContacts;
  private final List<ChannelListItem>  items;
  private final Login                  login;
  private final UserSelf               userSelf;

  public ChannelListModelImpl(boolean hasUploadedContacts, List<ChannelListItem> items,
      Login login, UserSelf userSelf) {
    this.hasUploadedContacts = hasUploadedContacts;
    // Guava's checkNotNull throws NullPointerException on null and otherwise returns its argument,
    // so a missing list, login or user fails here and not on first access.
    this.items = Preconditions.checkNotNull(items);
    this.login = Preconditions.checkNotNull(login);
    this.userSelf = Preconditions.checkNotNull(userSelf);
  }

  @Override
  public boolean hasUploadedContacts() {
    return hasUploadedContacts;
  }

  @Override
  public List<ChannelListItem> items() {
    return items;
  }

  @Override
  public Login login() {
    return login;
  }

  @Override
  public UserSelf userSelf() {
    return userSelf;
  }

  public static class Mut {
    public boolean               hasUploadedContacts;
    public List<ChannelListItem> items;
    public Login                 login;
    public UserSelf              userSelf;


    public Mut(ChannelListModel original) {
      this.hasUploadedContacts = original.hasUploadedContacts();
      // The list that original.items() returns is kept as is, with no copy made here or in
      // immut().
      this.items = original.items();
      this.login = original.login();
      this.userSelf = original.userSelf();
    }

    public Mut() {}

    public ChannelListModelImpl immut() {
      return new ChannelListModelImpl(hasUploadedContacts, items, login, userSelf);
    }
  }
}
