/*
 * Keeps a ListView's scroll position sensible when its adapter's data changes. prepareListUpdate
 * must be called before the change: it unwraps the adapter, records the item count and the ids of
 * the first and last items, and captures an anchor row with its pixel offset. applyListUpdate,
 * called on the same helper after the change, takes a fresh snapshot of that adapter and compares
 * it with the old one. If items added after the old last one include a post from this origin, it
 * scrolls smoothly to the end. Otherwise, if the first item changed, it restores the anchor
 * shifted by the change in count.
 */
package com.brateria.ui;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.google.common.base.MoreObjects;
import com.brateria.model.Post;
import com.brateria.util.GsonUtils;
import com.brateria.util.ObjectUtils;
import com.brateria.util.TaggedLog;

class ListViewScrollHelper {
    private static final TaggedLog log = TaggedLog.of(ListViewScrollHelper.class);

    private final ListView listView;
    private final String origin;
    /**
     * Innermost adapter, so counts and ids come from the data rather than from any wrapper around
     * it.
     */
    private final ListAdapter listAdapter;
    private final ListBounds oldLb;
    private final ListScrollState scrollState;

    private ListViewScrollHelper(ListView listView, String origin) {
        this.listView = listView;
        this.origin = origin;
        this.listAdapter = nonWrappedAdapter(listView.getAdapter());
        this.oldLb = ListBounds.of(listAdapter);
        this.scrollState = captureListScrollState();
    }

    public static ListViewScrollHelper prepareListUpdate(ListView iPicture, String summaryOrigin) {
        return new ListViewScrollHelper(iPicture, summaryOrigin);
    }

    public void applyListUpdate() {
        // Reads the adapter as it is now; the helper holds the same adapter object it captured
        // before the change.
        final ListBounds.Cmp cmp = oldLb.cmpTo(listAdapter);

        if (cmp.isEqual()) {
            log.d("no change");
        } else if (!cmp.isLastEqual() && selfItemAddedToEnd()) {// own item added to the end
            log.d("scrollToLastItem");
            scrollToLastItem(true);
        } else if (!cmp.isFirstEqual()) {
            log.d("restoreScroll %s; %d added items", scrollState, cmp.addedItemCount());
            restoreListScrollState(scrollState, cmp.addedItemCount());
        }
    }

    /**
     * Scans back from the new last item until it meets the old last id; any post from this origin
     * passed on the way was added after it. If the old last id is absent, the whole list is
     * scanned; an old empty list gives false.
     */
    private boolean selfItemAddedToEnd() {
        if (!oldLb.isLastNull()) {
            final int lastIndex = listAdapter.getCount() - 1;
            for (int i = lastIndex; i >= 0; --i) {
                final long itemId = listAdapter.getItemId(i);
                if (itemId == oldLb.last) {
                    break;
                }

                final Object item = listAdapter.getItem(i);
                if (isSelf(item)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Matches a post whose context has an origin string equal to this helper's origin; origin must
     * not be null when any post is checked.
     */
    protected boolean isSelf(Object item) {
        return item instanceof Post
                && origin.equals(GsonUtils.propString(((Post) item).getContext(), "origin"));
    }

    private ListAdapter nonWrappedAdapter(ListAdapter listAdapter) {
        if (listAdapter instanceof WrapperListAdapter) {
            // Recurses because wrappers can be nested inside each other.
            return nonWrappedAdapter(((WrapperListAdapter) listAdapter).getWrappedAdapter());
        } else {
            return listAdapter;
        }
    }

    private void scrollToLastItem(boolean smooth) {
        // Uses the ListView's own count, not the unwrapped adapter's; an empty list is left where
        // it is.
        int itemsCount = listView.getCount();
        if (itemsCount > 0) {
            log.d("scrollToLastItem %s", itemsCount - 1);
            if (smooth) {
                listView.smoothScrollToPosition(itemsCount - 1);
            } else {
                listView.setSelection(itemsCount - 1);
            }
        }
    }

    private ListScrollState captureListScrollState() {
        int pos = listView.getFirstVisiblePosition();

        // first get anchor
        pos = Math.max(pos, 1); // anchor is at position 1 at least
        final int anchorChildIndex = listView.getFirstVisiblePosition() > 0 ? 0 : 1;
        final View topView = listView.getChildAt(anchorChildIndex);
        // With no child at that index, the offset falls back to 0.
        final int top = topView != null ? topView.getTop() : 0;

        return new ListScrollState(pos, top);
    }

    private void restoreListScrollState(ListScrollState state, int addedItems) {
        final int from = state.anchorPos + addedItems;

        // Puts the anchor, shifted by the net count change, at its old distance from the top; a
        // negative change moves it up.
        this.listView.setSelectionFromTop(from, state.top);
    }

    private static class ListScrollState {
        private final int anchorPos;
        private final int top;

        private ListScrollState(int anchorPos, int top) {
            this.anchorPos = anchorPos;
            this.top = top;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("anchorPos", anchorPos)
                    .add("top", top)
                    .toString();
        }
    }

    /**
     * Snapshot of the count and the ids of the first and last items; an empty or null adapter
     * yields count 0 with null ids.
     */
    private static class ListBounds {
        private final int count;
        private final Long first;
        private final Long last;

        private ListBounds(int count, Long first, Long last) {
            this.count = count;
            this.first = first;
            this.last = last;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof ListBounds)) {
                return false;
            }
            final ListBounds lb = (ListBounds) o;
            return ObjectUtils.equals(count, lb.count) && ObjectUtils.equals(first, lb.first) && ObjectUtils.equals(last, lb.last);

        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(count, first, last);
        }

        public static ListBounds of(ListAdapter listAdapter) {
            if (listAdapter != null) {
                final int count = listAdapter.getCount();
                if (count > 0) {
                    final Long first = listAdapter.getItemId(0);
                    final Long last = listAdapter.getItemId(count - 1);
                    return new ListBounds(count, first, last);
                }
            }

            return new ListBounds(0, null, null);
        }

        public boolean isLastNull() {
            return last == null;
        }

        public Cmp cmpTo(ListAdapter listAdapter) {
            return new Cmp(listAdapter);
        }

        /**
         * Compares the enclosing snapshot, taken before the change, against a fresh snapshot of
         * the adapter given.
         */
        public class Cmp {
            private final ListBounds bounds;

            private Cmp(ListAdapter listAdapter) {
                this.bounds = ListBounds.of(listAdapter);
            }

            public boolean isEqual() {
                return ObjectUtils.equals(ListBounds.this, bounds);
            }

            public boolean isFirstEqual() {
                return ObjectUtils.equals(ListBounds.this.first, bounds.first);
            }

            public boolean isLastEqual() {
                return ObjectUtils.equals(ListBounds.this.last, bounds.last);
            }

            public int addedItemCount() {
                // Net change in count, negative when items were removed; it cannot tell prepended
                // items from appended ones.
                return bounds.count - ListBounds.this.count;
            }
        }
    }

}
