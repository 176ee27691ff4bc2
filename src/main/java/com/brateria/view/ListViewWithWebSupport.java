/*
 * A ListView that pauses WebViews inside its rows as they leave the screen and resumes them as
 * rows come back. setAdapter wraps the caller's adapter, so each row returned by getView is taken
 * off the pending set and has its WebViews resumed. A wrapping RecyclerListener adds the WebViews
 * of scrapped rows to that set. After each layout pass, onLayout pauses whatever is still in the
 * set and empties it. A tag on each WebView records whether it is paused, so repeated pause or
 * resume calls do nothing. The host drives onPause, onResume and onDestroy from its own lifecycle.
 */
package com.brateria.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brateria.ui.util.WebViewUtils;
import com.brateria.util.CollectionUtils;
import com.brateria.util.TaggedLog;

import im.dasher.R;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Extends ListView with the ability to pause/resume WebViews
 * when they are scrolled in/out of view, captured/recycled.
 */
public class ListViewWithWebSupport extends ListView {

  private static final TaggedLog log = TaggedLog.of(ListViewWithWebSupport.class);

  /** Keep track of all recycled Web views */
  private Set<WebView> layoutWebViews = CollectionUtils.newHashSet();

  /** Wraps the externally set RecyclerListener and records WebViews moved to the scrap heap. */
  private final WrappingRecyclerListener recyclerListener = new WrappingRecyclerListener();

  public ListViewWithWebSupport(Context context) {
    super(context);
    init();
  }

  public ListViewWithWebSupport(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ListViewWithWebSupport(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public ListViewWithWebSupport(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    init();
  }

  public void onDestroy() {
    List<View> views = CollectionUtils.newArrayList();
    // reclaimViews collects both the visible rows and the rows held by the recycler. Because of
    // that, every WebView the list owns is destroyed, not only the ones on screen.
    reclaimViews(views);
    for (View view : views) {
      forEachDescendantWebView(view, destroy);
    }
  }

  /** Pause WebViews in view */
  public void onPause() {
    // Only attached children are visited, so WebViews in scrapped rows keep whatever state they
    // already had.
    forEachChildView(this, new Action1<View>() {
      @Override
      public void call(View view) {
        forEachDescendantWebView(view, pause);
      }
    });
  }

  public void onResume() {
    forEachChildView(this, new Action1<View>() {
      @Override
      public void call(View view) {
        forEachDescendantWebView(view, resume);
      }
    });
  }

  @Override
  public void setRecyclerListener(RecyclerListener recyclerListener) {
    // The caller's listener is stored inside the wrapper instead of replacing it, so scrap
    // tracking keeps working. Passing null just stops the forwarding.
    this.recyclerListener.wrapped = recyclerListener;
  }

  private void init() {
    // This calls super directly because the overridden setter would only store the wrapper inside
    // itself.
    super.setRecyclerListener(recyclerListener);
  }

  private void setRecycled(View view) {
    forEachDescendantWebView(view, setRecycled);
  }

  private void clearRecycled(View view) {
    forEachDescendantWebView(view, clearRecycled);
  }

  private final Action1<WebView> clearRecycled = new Action1<WebView>() {
    @Override
    public void call(WebView webView) {
      layoutWebViews.remove(webView);
    }
  };

  private final Action1<WebView> setRecycled = new Action1<WebView>() {
    @Override
    public void call(WebView webView) {
      layoutWebViews.add(webView);
    }
  };


  private final class WebViewSupportListAdapter extends BaseWrapperListAdapter {
    public WebViewSupportListAdapter(ListAdapter adapter) {
      super(adapter);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A row handed out again is visible, so its WebViews are removed from the pending set and
      // resumed.
      View view = super.getView(position, convertView, parent);
      if (view != null) {
        clearRecycled(view);
        resumeDescendantWebViews(view);
      }
      return view;
    }
  }

  private class WrappingRecyclerListener implements AbsListView.RecyclerListener {

    private AbsListView.RecyclerListener wrapped = null;

    @Override
    public void onMovedToScrapHeap(View view) {
      if (wrapped != null) {
        wrapped.onMovedToScrapHeap(view);
      }
      // The caller's listener runs first. The WebViews are only marked here and get paused later,
      // in onLayout.
      setRecycled(view);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // super.onLayout runs first because it is where rows get scrapped and fetched again. Pausing
    // after it means only WebViews that stayed scrapped are paused.
    super.onLayout(changed, l, t, r, b);
    for (WebView webView : layoutWebViews) {
      pause.call(webView);
    }
    layoutWebViews.clear();
  }

  @Override
  public void setAdapter(ListAdapter adapter) {
    super.setAdapter(new WebViewSupportListAdapter(adapter));
  }

  private void resumeDescendantWebViews(View view) {
    forEachDescendantWebView(view, resume);
  }

  /**
   * This is a hook that subclasses can override to narrow the search. By default it walks the
   * whole view tree.
   */
  protected List<WebView> findWebViewDescendants(View view) {
    return findAllWebViewDescendants(view);
  }

  private void forEachDescendantWebView(View view, Action1<WebView> doWebView) {
    for (WebView webView : findWebViewDescendants(view)) {
      doWebView.call(webView);
    }
  }

  private Action1<WebView> and(final Action1<WebView>... actionList) {
    return new Action1<WebView>() {
      @Override
      public void call(WebView webView) {
        for (Action1<WebView> action : actionList) {
          action.call(webView);
        }
      }
    };
  }

  public static void destroyWebView(WebView webView) {
    webView.destroy();
  }

  private static void forEachChildView(ViewGroup parent, Action1<View> callback) {
    int count = parent.getChildCount();
    for (int index = 0; index < count; index++) {
      callback.call(parent.getChildAt(index));
    }
  }

  /**
   * The search recurses depth-first and stops at the first WebView on each branch. For example, a
   * group holding a TextView and a FrameLayout that wraps a WebView yields a one-element list. A
   * view that is neither a WebView nor a ViewGroup yields an empty list.
   */
  public static List<WebView> findAllWebViewDescendants(View view) {
    return view instanceof WebView ? listOf((WebView) view) :
           !(view instanceof ViewGroup) ? new LinkedList<WebView>() :
           flatMapChildren((ViewGroup) view, findAllWebViewDescendants);
  }

  private static Func1<View, List<WebView>> findAllWebViewDescendants = new Func1<View, List<WebView>>() {
    @Override
    public List<WebView> call(View view) {
      return findAllWebViewDescendants(view);
    }
  };

  private static <A> List<A> flatMapChildren(final ViewGroup parent, final Func1<View, List<A>> callback) {
    final List<A> res = new LinkedList<A>();
    forEachChildView(parent, new Action1<View>() {
      @Override
      public void call(View view) {
        res.addAll(callback.call(view));
      }
    });
    return res;
  }

  private static <A> List<A> listOf(A a) {
    List<A> res = new LinkedList<A>();
    res.add(a);
    return res;
  }

  private static final Action1<WebView> destroy = new Action1<WebView>() {
    @Override
    public void call(WebView webView) {
      destroyWebView(webView);
    }
  };

  private static final Action1<WebView> pause = new Action1<WebView>() {
    @Override
    public void call(WebView webView) {
      // The tag is compared with Boolean.TRUE by identity, and a missing tag (null) counts as not
      // paused. Either way, WebViewUtils.onPause runs at most once until the next resume.
      if (webView.getTag(R.id.webView_paused) != Boolean.TRUE) {
        webView.setTag(R.id.webView_paused, Boolean.TRUE);
        log.d("pause " + webView.getUrl());

        WebViewUtils.onPause(webView);
      }
    }
  };

  private static final Action1<WebView> resume = new Action1<WebView>() {
    @Override
    public void call(WebView webView) {
      // Only WebViews that pause marked are resumed. A new WebView with no tag is left alone.
      if (webView.getTag(R.id.webView_paused) == Boolean.TRUE) {
        webView.setTag(R.id.webView_paused, Boolean.FALSE);
        log.d("resume " + webView.getUrl());

        WebViewUtils.onResume(webView);
      }
    }
  };
}
