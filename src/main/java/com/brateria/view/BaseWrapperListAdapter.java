/*
 * Forwards every ListAdapter and WrapperListAdapter call straight to the adapter given at
 * construction, with no state of its own. A subclass overrides only the calls it changes and
 * inherits plain delegation for the rest. Data set observers are registered on the wrapped adapter
 * itself, so that adapter's change notifications reach the list directly.
 */
package com.brateria.view;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Hands every ListAdapter call on to the wrapped adapter; subclasses override what they change.
 */
public abstract class BaseWrapperListAdapter implements WrapperListAdapter {

  /**
   * Every call is delegated to this adapter, and getWrappedAdapter exposes it so callers can reach
   * the inner adapter.
   */
  private final ListAdapter adapter;

  public BaseWrapperListAdapter(ListAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public ListAdapter getWrappedAdapter() {
    return adapter;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return adapter.areAllItemsEnabled();
  }

  @Override
  public boolean isEnabled(int position) {
    return adapter.isEnabled(position);
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    adapter.registerDataSetObserver(observer);
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    adapter.unregisterDataSetObserver(observer);
  }

  @Override
  public int getCount() {
    return adapter.getCount();
  }

  @Override
  public Object getItem(int position) {
    return adapter.getItem(position);
  }

  @Override
  public long getItemId(int position) {
    return adapter.getItemId(position);
  }

  @Override
  public boolean hasStableIds() {
    return adapter.hasStableIds();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // convertView is passed through unchanged. A subclass that changes which view a position gets
    // must keep getItemViewType and getViewTypeCount consistent with it, or the list may hand it
    // recycled views of the wrong kind.
    return adapter.getView(position, convertView, parent);
  }

  @Override
  public int getItemViewType(int position) {
    return adapter.getItemViewType(position);
  }

  @Override
  public int getViewTypeCount() {
    return adapter.getViewTypeCount();
  }

  @Override
  public boolean isEmpty() {
    return adapter.isEmpty();
  }
}
