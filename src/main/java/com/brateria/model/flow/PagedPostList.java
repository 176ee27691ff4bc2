/*
 * Package-private read-only page of post items, with a flag that says whether more remain.
 */
package com.brateria.model.flow;

import java.util.List;

interface PagedPostList {
  boolean hasMore();

  List<PostListItem> items();
}
