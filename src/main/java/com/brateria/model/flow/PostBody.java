/*
 * Package-private read-only post content: permission flags, a height and the body items.
 */
package com.brateria.model.flow;

import java.util.List;

interface PostBody {
  boolean selfOwned();

  boolean canDelete();

  boolean canForward();

  boolean canNonOwnerEdit();

  int height();

  List<PostBodyItem> items();
}
