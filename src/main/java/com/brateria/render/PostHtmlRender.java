/*
 * Renders a post's HTML template into a chat item in two stages: a cached snapshot image is shown
 * as a placeholder first, and a WebView is created and loaded only when scrolling goes idle. For
 * the same post whose page has registered for context updates, readHtml skips reloading and pushes
 * the new context into the live page through JavaScript. The page HTML is built from mustache head
 * and tail templates around the evaluated body. Video and iframe tags are rewritten, and two
 * scripts are injected after the head tag. Once loaded, the page reports its wrapper's size
 * through a JavaScript bridge, the WebView is resized and the placeholder hidden. If the cached
 * snapshot is missing or older than the post, a new PNG snapshot is saved. Per-view state is kept
 * in view tags: a Holder on the container, and the JS API and page-loaded action on the WebView.
 */
package com.brateria.render;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brateria.DasherApplication;
import com.brateria.data.OnPostModifiedListener;
import com.brateria.model.LoginResponse;
import com.brateria.model.Post;
import com.brateria.model.UserSelf;
import com.brateria.model.tmpl.HtmlTag;
import com.brateria.persist.ServerUrlPersistence;
import com.brateria.ui.PostsAdapter;
import com.brateria.ui.util.CenterPlaceholderDrawable;
import com.brateria.ui.util.WebViewUtils;
import com.brateria.util.GsonUtils;
import com.brateria.util.Log;
import com.brateria.util.MustacheUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.ViewUtils;

import im.dasher.R;

import java.io.File;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.functions.Action0;
import rx.functions.Action1;

/**
 * Every member here is static, so per-view state lives in view tags and one class serves all chat
 * items. The context-change script reads JSON through the nebAndroid_message interface registered
 * in createWebView, parses it and reposts it to the page as a contextChange message. A page that
 * posts contextChangeRegistration enables the in-place update path in readHtml.
 */
public class PostHtmlRender {

  // Polyfill for Function.prototype.bind, injected right after the <head> tag.
  private static final String BIND_POLYFILL_JS =
      "<script>                                                                              \n" +
      "Function.prototype.bind = Function.prototype.bind || function(b) {                    \n" +
      "    if (typeof this !== \"function\") {                                               \n" +
      "        throw new TypeError(\"Function.prototype.bind arg to bind is not callable\"); \n" +
      "    }                                                                                 \n" +
      "    var a = Array.prototype.slice,                                                    \n" +
      "        f = a.call(arguments, 1),                                                     \n" +
      "        e = this,                                                                     \n" +
      "        c = function() {},                                                            \n" +
      "        d = function() {                                                              \n" +
      "            return e.apply(                                                           \n" +
      "                this instanceof c ? this : b || window,                               \n" +
      "                f.concat(a.call(arguments))                                           \n" +
      "            );                                                                        \n" +
      "        };                                                                            \n" +
      "    c.prototype = this.prototype;                                                     \n" +
      "    d.prototype = new c();                                                            \n" +
      "    return d;                                                                         \n" +
      "};                                                                                    \n" +
      "</script>\n";


  // Bridges context changes from the native side into the page via postMessage.
  private static final String NEBANDROID_JS =
      "<script>                                                                                    \n" +
      "(function() {                                                                               \n" +
      "    window.nebAndroid = window.nebAndroid || {};                                            \n" +
      "    window.nebAndroid.onContextChange = window.nebAndroid.onContextChange || function() {   \n" +
      "        if (!nebAndroid_message) return                                                     \n" +
      "        var contextJson = nebAndroid_message.getContext();                                  \n" +
      "        if (!contextJson) return;                                                           \n" +
      "        var context = null;                                                                 \n" +
      "        try { context = JSON.parse(contextJson); } catch (err) {                            \n" +
      "            console.error('error parsing context json', err);                               \n" +
      "            return;                                                                         \n" +
      "        }                                                                                   \n" +
      "        window.postMessage({ type: 'contextChange', data: { context: context } }, '*');     \n" +
      "    };                                                                                      \n" +
      "                                                                                            \n" +
      "    window.addEventListener('message', function(e) {                                        \n" +
      "        if (!nebAndroid_message || e.data.type != 'contextChangeRegistration') return;      \n" +
      "        nebAndroid_message.onContextChangeRegistration(e.data.receiveAllUpdates !== false); \n" +
      "    });                                                                                     \n" +
      "})();                                                                                       \n" +
      "</script>\n";

  /**
   * Shared Gson instance, used to serialize the post context and the user object handed to the
   * page.
   */
  private static final Gson gson = GsonUtils.uniqueInstance();

  /**
   * Group 1 is the tag name with its following whitespace and group 2 the rest up to and including
   * the closing bracket; for example, "<video src=a>" gives "<video " and "src=a>".
   */
  private static final Pattern videoTagPattern = htmlTagPattern("video");
  /**
   * Only used to test whether a poster attribute exists, in any quoting form.
   */
  private static final Pattern posterAttrPattern = htmlAttrPattern("poster");

  /**
   * Used with the src pattern below by applyYoutubeFullscreenWorkaround to rewrite embed URLs.
   */
  private static final Pattern iframeTagPattern = htmlTagPattern("iframe");
  private static final Pattern srcAttrPattern = htmlAttrPattern("src");


  private static final TaggedLog log = TaggedLog.of(PostHtmlRender.class);

  /**
   * Returns null when the body has no HTML container yet, in which case readHtml builds a new one.
   */
  public static ViewGroup findHtmlLayoutInItemBodyLayout(View body) {
    return (ViewGroup) body.findViewById(R.id.chatitem_view_html);
  }

  /**
   * Null-safe on both the body and the container; it also yields null until the first scroll-idle
   * callback has created the WebView.
   */
  public static WebView findWebViewInItemBodyLayout(View body) {
    ViewGroup html = body != null? findHtmlLayoutInItemBodyLayout(body): null;
    return html != null? findWebViewInHtmlLayout(html): null;
  }

  private static PostWebView findWebViewInHtmlLayout(View html) {
    Holder holder = findHolderInHtmlLayout(html);
    return holder != null? holder.webView: null;
  }

  private static SimpleDraweeView findPlaceholderInHtmlLayout(View html) {
    Holder holder = findHolderInHtmlLayout(html);
    return holder != null? holder.placeholder: null;
  }

  /**
   * The Holder sits under its own tag key, which leaves the plain tag free; on the WebView the
   * plain tag holds the WebViewJsApi.
   */
  private static Holder findHolderInHtmlLayout(View html) {
    return (Holder) html.getTag(R.id.chatitem_view_html_holder);
  }

  /**
   * Returns the container to place into the body. The context must be an Activity, because
   * createWebView casts it.
   */
  public static View readHtml(HtmlTag htmlAst, final Context context, final Post post,
      ViewGroup body, PostsAdapter.ViewTag postTag, String postHtmlHeadTemplate,
      String postHtmlTailTemplate, final OnPostModifiedListener opml) {
    enableWebViewDebug();
    ViewGroup htmlParent = findHtmlLayoutInItemBodyLayout(body);
    PostWebView existingWebView = htmlParent != null? findWebViewInHtmlLayout(htmlParent): null;
    // Fast path, taken only when this view already shows the same post and the page has posted a
    // contextChangeRegistration message. The new context is pushed into the live page with no
    // reload and no placeholder. Null is then passed in place of the scroll-idle listener that the
    // slow path installs.
    if (existingWebView != null && new PostsAdapter.ViewTag(post).isSamePost(postTag)) {
      WebViewJsApi jsApi = (WebViewJsApi) existingWebView.getTag();
      if (jsApi != null && jsApi.contextUpdate.isRegistered) {
        log.d("updated WebView JS context '" + post.getUuid() + "'");
        jsApi.contextUpdate.updateContext(existingWebView, post.getContext());
        PostRender.setOnScrollIdle(htmlParent, null);
        return htmlParent;
      }
    }

    final DisplayMetrics dm = context.getResources().getDisplayMetrics();
    // A height cached in the post context under renderHeight wins. Otherwise the template height
    // in dp is scaled by density, so 200 dp at density 2.0 gives 400 px. If both are 0, the views
    // start at height 0 until the page measures itself.
    final int renderHeightPx = firstNonZero(getCachedRenderHeightPx(post),
        getTemplateRenderHeightPx(post, dm.density));

    final ViewGroup htmlLayout;
    // A recycled container is reused. Otherwise a full-width, wrap-content frame is given the same
    // id, so later lookups find it.
    if (htmlParent != null) {
      htmlLayout = htmlParent;
    } else {
      htmlLayout = new FrameLayout(context);
      htmlLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      htmlLayout.setId(R.id.chatitem_view_html);
    }

    final Holder holder = Holder.of(htmlLayout);
    // Holder.of returns the holder the lookup above read, so this only keeps them in step; for a
    // new container it stays null.
    holder.webView = existingWebView;

    // split loading, gradually, into placeholder and actual webView

    // init if not inited yet, or update view height if this is a re-render
    if (holder.placeholder == null) {
      holder.placeholder = createPlaceholderView(context);
      holder.placeholder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          renderHeightPx));
      htmlLayout.addView(holder.placeholder);
    } else {
      updateLayoutHeight(holder.placeholder, renderHeightPx);
    }

    // Shows this post's cached snapshot over a placeholder drawable. It is made visible on every
    // render, because a recycled view may have hidden it after an earlier page load.
    loadPlaceholderView(htmlLayout, post);

    setPlaceholderViewVisibility(htmlLayout, true);

    // the webView is only created and loaded once scrolling is idle

    final String baseUrl = ServerUrlPersistence.getBaseUrl(context);
    // The HTML string is built now on the calling thread, so the idle callback only has to load
    // it.
    final String html = renderHtmlBody(context, post, htmlAst, baseUrl,
        postHtmlHeadTemplate, postHtmlTailTemplate);

    PostRender.setOnScrollIdle(htmlLayout, new PostRender.OnScrollIdleListener() {
      @Override
      public void onScrollIdle() {
        // init if not inited yet, or update view height if this is a re-render
        if (holder.webView == null) {
          // Created lazily on the first idle callback; later callbacks reuse it and only correct
          // its height.
          holder.webView = createWebView(htmlLayout, dm);
          holder.webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              renderHeightPx));
          // Inserted at index 0, below the placeholder, so the snapshot stays on top until
          // onPageLoaded hides it.
          htmlLayout.addView(holder.webView, 0);
        } else {
          updateLayoutHeight(holder.webView, renderHeightPx);
        }

        // Runs on every idle callback, including re-renders that reuse the WebView, and replaces
        // whatever page was loaded before.
        loadWebView(htmlLayout, post, baseUrl, html, opml);
      }
    });

    return htmlLayout;
  }

  /**
   * Requests layout only when the height actually changes, which avoids layout passes on
   * re-renders with an unchanged height.
   */
  private static void updateLayoutHeight(View v, int heightPx) {
    ViewGroup.LayoutParams p = v.getLayoutParams();
    if (heightPx != p.height) {
      p.height = heightPx;
      v.requestLayout();
    }
  }

  /**
   * firstNonZero treats a result of 0 as having no cached height.
   */
  private static int getCachedRenderHeightPx(Post post) {
    return GsonUtils.propInt(post.getContext(), "renderHeight");
  }

  private static int getTemplateRenderHeightPx(Post post, float density) {
    int h = post.getTemplate().getHeight();
    // A template height of 0 or less means no hint. The float product is truncated, so 101 dp at
    // density 1.5 gives 151 px.
    return h > 0? (int) (h * density): 0;
  }

  /**
   * Returns the first argument that is not 0, in argument order and including negatives; it
   * returns 0 when all arguments are 0 or none are passed.
   */
  private static int firstNonZero(int... values) {
    for (int v : values) { if (v != 0) { return v; } }
    return 0;
  }

  // Render HTML body from HTML tags in HtmlTag AST.
  private static String renderHtmlBody(Context context, Post post, HtmlTag htmlAst, String baseUrl,
      String postHtmlHeadTemplate, String postHtmlTailTemplate) {
    // Needs a logged-in session, because the auth token and the own user are read from the login
    // response and exposed to the page.
    LoginResponse loginResponse = DasherApplication.app(context).loginResponse();
    String authToken = loginResponse.getAuthToken();
    UserSelf userSelf = loginResponse.getUserSelf();
    // Only the authority of the base URL, meaning its host and any port, goes into the page
    // config.
    JsonObject htmlContext = toHtmlPostContext(post, Uri.parse(baseUrl).getAuthority(), userSelf, authToken);

    // The body template is evaluated against the post's raw context, while the head and tail
    // templates get the enriched context that also carries the JSON blob.
    String bodyHtml = applyVideoTagWorkaround(htmlAst.body.eval(post.getContext()));
    bodyHtml = applyYoutubeFullscreenWorkaround(bodyHtml);

    // The scripts go into the rendered head only when it contains a head tag. The body is wrapped
    // in the nebAndroid_wrap div, whose scroll size emitOnMeasure reports.
    bodyHtml = injectInlineScripts(MustacheUtils.render(postHtmlHeadTemplate, htmlContext))
        + "<div id=\"nebAndroid_wrap\">" + bodyHtml + "</div>"
        + MustacheUtils.render(postHtmlTailTemplate, htmlContext);

    return bodyHtml;
  }

  /**
   * FIT_START aligns the snapshot to the top, matching the top of the page that later replaces it.
   */
  private static SimpleDraweeView createPlaceholderView(Context context) {
    SimpleDraweeView view = new SimpleDraweeView(context);
    view.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_START);
    return view;
  }

  private static void loadPlaceholderView(ViewGroup htmlLayout, Post post) {
    SimpleDraweeView view = findPlaceholderInHtmlLayout(htmlLayout);
    Context context = htmlLayout.getContext();
    Resources res = context.getResources();
    // Snapshots are keyed by post UUID. A null entry leaves only the placeholder drawable shown.
    FileCache.Entry cache = DasherApplication.app(context).deps().webSnapshotImageCache()
        .loadFileUrl(post.getUuid());
    CenterPlaceholderDrawable placeholder = new CenterPlaceholderDrawable(
        ViewUtils.getDrawable(res, R.drawable.placeholder_web),
        res.getColor(R.color.placeholder_bg)
    );
    view.getHierarchy().setPlaceholderImage(placeholder);
    // Passing null when nothing is cached keeps a recycled view from showing the snapshot of the
    // post it displayed before.
    Uri imageURI = cache != null? Uri.fromFile(new File(cache.url)): null;
    view.setImageURI(imageURI);
  }

  private static void setPlaceholderViewVisibility(ViewGroup htmlLayout, boolean visible) {
    SimpleDraweeView placeholder = findPlaceholderInHtmlLayout(htmlLayout);
    // GONE rather than INVISIBLE, so the hidden placeholder stops taking space and the
    // wrap-content container sizes to the WebView alone.
    placeholder.setVisibility(visible? View.VISIBLE: View.GONE);
  }

  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  private static PostWebView createWebView(ViewGroup htmlLayout, DisplayMetrics dm) {
    Context context = htmlLayout.getContext();
    PostWebView webView = new PostWebView(context);

    int textSizeDp = WebViewUtils.textSizePxToDp(
        context.getResources().getDimension(R.dimen.chat_item_body_text_size),
        dm
    );

    // Created before prepareInline so it can be passed in. It is also stored under its own tag, so
    // loadWebView can later chain a snapshot step onto it.
    ChainableAction0 onPageLoaded = newOnPageLoaded(htmlLayout, webView);
    // WebView text size follows the native chat item text size
    WebViewUtils.prepareInline((Activity) context, webView, textSizeDp, onPageLoaded);

    webView.setTag(R.id.webView_onPageLoaded, onPageLoaded);

    // allow mixed HTTP/HTTPS content
    WebViewUtils.setMixedContentModeAlwaysAllow(webView);

    webView.setHorizontalScrollBarEnabled(false);
    webView.setVerticalScrollBarEnabled(false);
    webView.setBackgroundColor(context.getResources().getColor(R.color.background_white));

    WebViewJsContextUpdate jsContextUpdate = new WebViewJsContextUpdate();
    WebViewJsApi jsApi = new WebViewJsApi(jsContextUpdate);

    // The plain tag holds the JS API, so readHtml can later check whether the page registered for
    // context updates.
    webView.setTag(jsApi);

    webView.getSettings().setJavaScriptEnabled(true);
    // These names are the globals that the injected script and emitOnMeasure call; renaming either
    // side breaks the bridge.
    webView.addJavascriptInterface(jsContextUpdate, "nebAndroid_message");
    webView.addJavascriptInterface(new WebViewJsResize(webView), "nebAndroid_resize");

    return webView;
  }

  /**
   * Passed to prepareInline as the page-loaded callback. It asks the page for its size, hides the
   * placeholder on a later UI turn, then runs any chained next action.
   */
  private static ChainableAction0 newOnPageLoaded(final ViewGroup htmlLayout, final WebView webView) {
    return new ChainableAction0() {
      @Override
      public void call() {
        // Sends a javascript: URL that measures the wrapper div; the answer arrives later in
        // WebViewJsResize.onMeasure.
        WebViewJsResize.emitOnMeasure(webView);
        htmlLayout.post(new Runnable() {
          @Override public void run() {
            // Horizontal scrolling was turned off at creation and is turned back on only once
            // content has loaded.
            webView.setHorizontalScrollBarEnabled(true);
            setPlaceholderViewVisibility(htmlLayout, false);
          }
        });
        // Runs the chained action, such as the snapshot step that loadWebView sets.
        super.call();
      }
    };
  }

  /**
   * Re-arms the snapshot step and the size listener on every load, then loads the HTML.
   */
  private static void loadWebView(ViewGroup htmlLayout, Post post, String baseUrl,
      final String html, final OnPostModifiedListener opml) {
      PostWebView webView = findWebViewInHtmlLayout(htmlLayout);
      ChainableAction0 onPageLoaded = (ChainableAction0) webView.getTag(R.id.webView_onPageLoaded);
      WebSnapshotImageCache wsic = DasherApplication.app(
              htmlLayout.getContext()).deps().webSnapshotImageCache();
      FileCache.Entry cache = wsic.loadFileUrl(post.getUuid());
      final String postUuid = post.getUuid();
      final Date postUpdatedAt = post.getUpdatedAt();
      // A snapshot is taken when none is cached, or when the cached one is older than the post's
      // updatedAt (compareTo below 0). Otherwise any step left from an earlier load is cleared, so
      // no new snapshot is taken.
      if (cache == null || cache.ts.compareTo(postUpdatedAt) < 0) {
        onPageLoaded.next = new Action0() {
          @Override
          public void call() {
            // The step unchains itself first, so it runs at most once per load even if the page
            // reports loaded again.
            onPageLoaded.next = null;
            webView.post(new Runnable() {
              @Override public void run() {
                // Posted so it runs after the pending layout. A view with zero width or height is
                // skipped, because createBitmap rejects zero dimensions.
                int w = webView.getWidth(), h = webView.getHeight();
                if (w >= 1 && h >= 1) {
                  // Drawing the view must happen on the UI thread, so only PNG encoding and
                  // writing move to the background task.
                  final Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                  webView.draw(new Canvas(b));
                  // save the snapshot as PNG off the UI thread
                  new AsyncTask<Void, Void, Void>() {
                    @Override protected Void doInBackground(Void... voids) {
                      wsic.save(postUuid, postUpdatedAt, new Action1<OutputStream>() {
                        @Override
                        public void call(OutputStream o) {
                          // The quality argument has no effect on lossless PNG output.
                          b.compress(Bitmap.CompressFormat.PNG, 100, o);
                        }
                      });
                      return null;
                    }
                  }.execute();
                }
              }
            });
          }
        };
      } else {
        onPageLoaded.next = null;
      }
      // Every nonzero size, including the height set after onMeasure, is reported with the post
      // UUID, so the listener can record the render size.
      webView.setOnSizeChangedListener(new OnSizeChangedListener() {
        @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
          if (w > 0 && h > 0) {
            Log.d("PostHtmlRender",
                "onSizeChanged(" + w + ", " + h + ") " + postUuid);
            Point renderSize = new Point(w, h);
            opml.postRenderSizeUpdate(postUuid, renderSize);
          }
        }
      });
      // baseUrl makes relative URLs in the page resolve against the server.
      webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);

  }

  private static void enableWebViewDebug() {
    // debugging is supported on version Kitkat and above
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    }
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  private static void enableWebViewDebugKitKat() {
    WebView.setWebContentsDebuggingEnabled(true);
  }

  /**
   * Inserts preload='none' right after the tag name and adds a default poster when the tag has
   * none, so "<video src=a>" becomes "<video  preload='none' src=a>". quoteReplacement keeps any $
   * or backslash in the attributes literal.
   */
  private static String applyVideoTagWorkaround(String html) {
    Matcher tags = videoTagPattern.matcher(html);
    StringBuffer text = new StringBuffer();
    while (tags.find()) {
      String attrs = tags.group(2);
      String newAttrs = " preload='none' ";
      if (!posterAttrPattern.matcher(attrs).find()) {
        // add default poster image when metadata missing - caused by preload='none'
        newAttrs = newAttrs + "poster='https://app.example/images/camera_icon@2x.png' ";
      }
      // inject an attribute to stop the video from loading up front
      tags.appendReplacement(text, Matcher.quoteReplacement(tags.group(1)+newAttrs+tags.group(2)));
    }
    // The buffer stays empty only when no tag matched, and then the input string is returned
    // unchanged.
    if (text.length() >= 1) {
      tags.appendTail(text);
      html = text.toString();
    }
    return html;
  }

  private static String applyYoutubeFullscreenWorkaround(String html) {
    // remove "allowfullscreen" from iframes and append "fs=0" & "rel=0" to YouTube src urls
    Matcher tags = iframeTagPattern.matcher(html);
    StringBuffer text = new StringBuffer();
    while (tags.find()) {
      String attrs = tags.group(2);
      // Removes every occurrence of this exact lowercase text anywhere in the attributes, not only
      // the bare attribute name.
      attrs = attrs.replaceAll("allowfullscreen", "");

      Matcher srcAttr = srcAttrPattern.matcher(attrs);
      StringBuffer srcAttrs = new StringBuffer();
      while (srcAttr.find()) {
        // Group 1 keeps the leading whitespace, the name and the equals sign. The value comes from
        // whichever group matched: double-quoted, single-quoted or bare.
        String attr = srcAttr.group(1);
        String value;
        if (srcAttr.group(2) != null) {
            value = srcAttr.group(2);
        } else if (srcAttr.group(3) != null) {
            value = srcAttr.group(3);
        } else {
            value = srcAttr.group(4);
        }
        String valueLower = value.toLowerCase(Locale.US);
        if (valueLower.contains("youtube.com") || valueLower.contains("youtu.be")) {
          value += (value.contains("?") ? "&" : "?") + "fs=0" + "&" + "rel=0";
        }
        // Every src value is written back inside double quotes, whatever its original quoting.
        srcAttr.appendReplacement(srcAttrs, Matcher.quoteReplacement(attr+"\""+value+"\""));
      }
      if (srcAttrs.length() >= 1) {
        srcAttr.appendTail(srcAttrs);
        attrs = srcAttrs.toString();
        log.d("replaced youtube embed html src '%s'", attrs);
      }

      // The attribute text still ends with the tag's closing bracket, so appending it completes
      // the tag.
      tags.appendReplacement(text, Matcher.quoteReplacement(tags.group(1)+attrs));
    }
    if (text.length() >= 1) {
      tags.appendTail(text);
      html = text.toString();
    }
    return html;
  }

  /**
   * The post context is copied with GsonUtils.shallowCopy, and the copy gets brateriaJson as a
   * serialized string that the head and tail templates can place into the page.
   */
  private static JsonObject toHtmlPostContext(Post post, String serverBaseUrlAuthority,
                                              UserSelf userSelf, String authToken) {
    JsonObject htmlContext = GsonUtils.shallowCopy(post.getContext());
    JsonObject brateriaData = toBrateriaJson(post, serverBaseUrlAuthority, userSelf, authToken);
    htmlContext.addProperty("brateriaJson", gson.toJson(brateriaData));
    return htmlContext;
  }

  /**
   * Builds config.remote_host, device.id, user and post; the post object holds the uuid and the
   * post's context element itself.
   */
  private static JsonObject toBrateriaJson(Post post,
                                           String serverAuthority, UserSelf userSelf, String authToken) {
    JsonObject brateriaData = new JsonObject();

    JsonObject config = new JsonObject();
    config.addProperty("remote_host", serverAuthority);
    brateriaData.add("config", config);

    JsonObject device = new JsonObject();
    device.addProperty("id", "android-" + userSelf.getUuid()); // fake a unique ID of sort
    brateriaData.add("device", device);

    JsonElement user = gson.toJsonTree(userSelf.toUser());
    // The auth token goes into the user object and therefore ends up in the page's HTML.
    user.getAsJsonObject().addProperty("token", authToken);
    brateriaData.add("user", user);

    JsonObject brateriaDataPost = new JsonObject();
    {
      brateriaDataPost.addProperty("uuid", post.getUuid());
      brateriaDataPost.add("context", post.getContext());
    }
    brateriaData.add("post", brateriaDataPost);

    return brateriaData;
  }

  /**
   * The 5 added to idx skip the characters of "<head", and the next closing bracket ends that tag,
   * so attributes such as lang are kept. With no head tag or no closing bracket, the input is
   * returned unchanged and no scripts are injected.
   */
  private static String injectInlineScripts(String htmlHead) {
    int idx = htmlHead.indexOf("<head");
    if (idx >= 0) {
      idx += 5;
      int idxGt = htmlHead.indexOf(">", idx);
      if (idxGt >= 0) {
        htmlHead = htmlHead.substring(0, idxGt+1)
            + BIND_POLYFILL_JS + NEBANDROID_JS
            + htmlHead.substring(idxGt+1);
      }
    }
    return htmlHead;
  }

  /**
   * Case-insensitive. The pattern requires whitespace after the tag name, so a bare "<video>" does
   * not match, and the attribute part stops at the first closing bracket.
   */
  private static Pattern htmlTagPattern(String tag) {
    return Pattern.compile("(<"+Pattern.quote(tag)+"\\s)([^>]*/?>)",
        Pattern.CASE_INSENSITIVE);
  }

  /**
   * Group 1 is the name, preceded by whitespace or the start of input, plus the equals sign.
   * Groups 2, 3 and 4 hold a double-quoted, single-quoted or bare value, and only one of them is
   * set per match.
   */
  private static Pattern htmlAttrPattern(String attr) {
    return Pattern.compile("((?:^|\\s)"+Pattern.quote(attr)+"\\s*=\\s*)"
        +"(?:(?:\"([^\"]*)\")|(?:'([^']*)')|([^\\s>]+))", Pattern.CASE_INSENSITIVE);
    // this is NOT a stand-alone HTML parser, only simple attribute forms are matched
  }

  /**
   * Lets code append one follow-up step to a callback that is already registered, by setting next;
   * a null next makes call do nothing.
   */
  private static class ChainableAction0 implements Action0 {
    public Action0 next;
    @Override public void call() { if (next != null) { next.call(); } }
  }

  private interface OnSizeChangedListener {
    void onSizeChanged(int w, int h, int oldw, int oldh);
  }

  /**
   * Records the container's two children and is stored as a tag on the container, so it survives
   * view recycling.
   */
  private static class Holder {
    PostWebView webView;
    SimpleDraweeView placeholder;

    /**
     * Creates and attaches a holder on first use; later calls on the same view return that
     * instance.
     */
    static Holder of(View htmlLayout) {
      Holder holder = findHolderInHtmlLayout(htmlLayout);
      if (holder == null) {
        holder = new Holder();
        htmlLayout.setTag(R.id.chatitem_view_html_holder, holder);
      }
      return holder;
    }
  }

  /**
   * Forwards size changes to a single listener, which loadWebView sets, after the default handling
   * has run.
   */
  private static class PostWebView extends WebView {

    private OnSizeChangedListener sizeChangedListener;

    PostWebView(Context context) {
      super(context);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        sizeChangedListener = listener;
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      if (sizeChangedListener != null) {
        sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
      }
    }
  }

  private static class WebViewJsApi {
    public final WebViewJsContextUpdate contextUpdate;

    public WebViewJsApi(WebViewJsContextUpdate contextUpdate) {
      this.contextUpdate = contextUpdate;
    }
  }

  /**
   * Receives the page's measured size from JavaScript and sets the WebView height to match.
   */
  public static class WebViewJsResize {

    private final WebView webView;

    public WebViewJsResize(WebView webView) {
      this.webView = webView;
    }

    @JavascriptInterface
    public void onMeasure(float w, final float h) {
      log.d("WebViewJsResize.onMeasure(%f, %f)", w, h);
      webView.post(new Runnable() {
        @Override public void run() {
          webView.getLayoutParams().height =
              (int) (webView.getResources().getDisplayMetrics().density * h);
          webView.requestLayout();
        }
      });
    }

    /**
     * Nothing is sent when the wrapper div or the bridge is missing, and script errors go to the
     * page console.
     */
    public static void emitOnMeasure(WebView webView) {
      // note: do NOT use jQuery which may not be included.
      webView.loadUrl("javascript:try{"+
          "var d=document.getElementById('nebAndroid_wrap');"+
          "if(d&&nebAndroid_resize)"+
          "nebAndroid_resize.onMeasure("+
          "(d?d.scrollWidth:-1),"+
          "(d?d.scrollHeight:-1)"+
          ");"+
          "}catch(e){console.error(e);}");
    }
  }

  /**
   * Holds the latest context JSON for the page to pull, and whether the page has registered for
   * updates.
   */
  public static class WebViewJsContextUpdate {

    private String contextJson = null;
    /**
     * Set only when the page posts contextChangeRegistration. readHtml reuses the live page only
     * when this is true.
     */
    private boolean isRegistered = false;
    private boolean allUpdates = true;

    @JavascriptInterface
    public String getContext() {
      log.d("WebViewJsMessage.getContext()");
      // Returns null until updateContext first runs, and in that case the injected script returns
      // without posting.
      return contextJson;
    }

    @JavascriptInterface
    public void onContextChangeRegistration(boolean allUpdates) {
      log.d("WebViewJsMessage.onContextChangeRegistration(%s)", allUpdates);
      isRegistered = true;
      this.allUpdates = allUpdates;
    }

    /**
     * The JSON is stored before the page is poked, so the onContextChange call pulls this context
     * through getContext.
     */
    public void updateContext(WebView webView, JsonObject context) {
      contextJson = gson.toJson(context);
      // note: do NOT use jQuery which may not be included.
      webView.loadUrl("javascript:try{"+
          "if(nebAndroid&&nebAndroid.onContextChange)"+
          "nebAndroid.onContextChange();"+
          "}catch(e){console.error(e);}");
    }
  }
}
