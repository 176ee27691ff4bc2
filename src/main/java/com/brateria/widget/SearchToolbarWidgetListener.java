/*
 * Callback receiving the new mode from every toggleSearchMode call.
 */
package com.brateria.widget;

public interface SearchToolbarWidgetListener {
  void onSearchModeChange(boolean isSearching);
}
