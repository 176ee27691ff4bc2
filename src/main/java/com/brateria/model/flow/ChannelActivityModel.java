/*
 * Read-only data for one channel screen: its name, notification flag, login, user count, users and
 * paged posts.
 */
package com.brateria.model.flow;

import java.util.List;

public interface ChannelActivityModel {
  boolean notificationEnabled();

  CharSequence channelName();

  Login login();

  int userCount();

  List<UserListItem> users();

  PagedPostList postList();
}
