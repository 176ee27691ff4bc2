/*
 * Package-private post list entry in two forms: Owned carries an avatar and a user name, and
 * Unowned carries a system-sent flag instead.
 */
package com.brateria.model.flow;

import java.util.Date;

interface PostListItem {

  interface Owned extends PostListItem {
    AvatarImage avatarImage();

    String userName();

    Date createdAt();

    PostBody body();
  }

  interface Unowned extends PostListItem {
    Date createdAt();

    PostBody body();

    boolean systemSent();
  }
}
