/*
 * Read-only data for the channel list: its entries, the login, the own user and a
 * contacts-uploaded flag.
 */
package com.brateria.model.flow;

import java.util.List;

public interface ChannelListModel {
  boolean hasUploadedContacts();

  List<ChannelListItem> items();

  Login login();

  UserSelf userSelf();
}
