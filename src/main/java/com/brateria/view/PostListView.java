/*
 * A list of posts that looks for WebViews only inside each row's post body layout, not across the
 * whole row. The body layout and the WebView inside it are located through PostsAdapter and
 * PostHtmlRender. Pausing, resuming and destroying are inherited.
 */
package com.brateria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.brateria.render.PostHtmlRender;
import com.brateria.ui.PostsAdapter;
import com.brateria.util.CollectionUtils;

import java.util.Collections;
import java.util.List;

public class PostListView extends ListViewWithWebSupport {

  public PostListView(Context context) {
    super(context);
  }

  public PostListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PostListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public PostListView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
  }

  /** Reduce search space via post body layout */
  @Override
  protected List<WebView> findWebViewDescendants(View rootView) {
    // A row without a body layout has no WebViews to manage, so it gets an empty list.
    View itemBodyLayout = PostsAdapter.findBodyLayout(rootView);
    return itemBodyLayout != null ?
        findItemBodyLayoutWebViewDescendants(itemBodyLayout) :
        Collections.<WebView>emptyList();
  }

  public static List<WebView> findItemBodyLayoutWebViewDescendants(View view) {
    WebView webView = PostHtmlRender.findWebViewInItemBodyLayout(view);
    // At most one WebView per body layout is returned.
    return webView != null ? CollectionUtils.newArrayList(webView) : Collections.<WebView>emptyList();
  }
}
