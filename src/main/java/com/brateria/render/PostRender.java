/*
 * Renders a chat post into a container ViewGroup: deleted posts get a fixed notice, posts whose
 * template body is empty get their summary text, and templated posts have their XML body parsed
 * into tags that per-tag renderers turn into child views. If parsing fails, the content becomes an
 * error notice instead. The summary TextView, found by R.id.chatitem_view_summary, is reused as a
 * convert view, and container children are replaced only when the new view list differs.
 * Scroll-idle listeners and remote controls travel as view tags and are gathered onto the
 * container. render fills a lazily built static color map before any color lookup.
 */
package com.brateria.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brateria.data.OnPostModifiedListener;
import com.brateria.model.Post;
import com.brateria.model.PostDeliveryStatus;
import com.brateria.model.Template;
import com.brateria.model.tmpl.ContentSummaryTag;
import com.brateria.model.tmpl.HtmlTag;
import com.brateria.model.tmpl.IconTextTag;
import com.brateria.model.tmpl.ImageTag;
import com.brateria.model.tmpl.MapTag;
import com.brateria.model.tmpl.TagType;
import com.brateria.model.tmpl.TemplateTag;
import com.brateria.model.tmpl.UnknownTag;
import com.brateria.model.tmpl.VenueInfoTag;
import com.brateria.ui.PostsAdapter;
import com.brateria.ui.util.InlineImageSpan;
import com.brateria.ui.util.PostsUtils;
import com.brateria.util.CollectionUtils;
import com.brateria.util.StringUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.ViewUtils;
import com.brateria.view.PostListView;

import im.dasher.R;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import rx.functions.Action0;

@SuppressWarnings("WeakerAccess")
public class PostRender {

    private static final TaggedLog log = TaggedLog.of(PostRender.class);

    /**
     * Entry point for one post. The deleted check comes before any template work, so a deleted
     * post is never parsed.
     */
    public static void render(
            final @NonNull Context context, final @NonNull Post post, final @NonNull ViewGroup container,
            PostsAdapter.ViewTag viewTag,
            final StaticMapRender staticMapRender,
            String htmlBaseUrl, String htmlAuthToken, OnPostModifiedListener onPostModifiedListener,
            String userId) {

        // Must run first, because the system branch of renderNonTemplatePost unboxes getColor(int)
        // with no default, which needs the map filled.
        initColors(context);

        if (post.getDeletedAt() != null) {
            renderDeletedPost(post, context, container);
            return;
        }
        Template tmpl = post.getTemplate();
        // A null or empty body marks a plain post that shows only its summary.
        if (StringUtils.isEmpty(tmpl.getBody())) {
            renderNonTemplatePost(post, context, container, userId);
        } else {
            try {
                renderTemplatePost(
                        context, post, container, viewTag,
                        staticMapRender, htmlBaseUrl, htmlAuthToken, onPostModifiedListener);
            } catch (ParseException e) {
                log.e("template parse error '" + tmpl.getName() + "'", e);
                // Reached for XML errors and for a tag class with no renderer; the whole content
                // is replaced by the error view.
                renderFailedPost(post, context, container);
            }
        }
    }

    /**
     * Returns the summary view left by an earlier render, or null, in which case createTextView
     * builds a new one.
     */
    public static TextView findSummaryTextView(ViewGroup vg) {
        return (TextView) vg.findViewById(R.id.chatitem_view_summary);
    }

    /**
     * Text colour falls back to black when softer_grey is absent from COLORS_MAP.
     */
    private static void renderDeletedPost(Post post, Context context, ViewGroup vg) {
        TextView tv = createTextView(context, findSummaryTextView(vg));
        tv.setId(R.id.chatitem_view_summary);
        tv.setText(context.getResources().getString(R.string.post_deleted));
        tv.setTextColor(getColor(R.color.softer_grey, Color.BLACK));
        removeAllAndAdd(vg, tv);
    }
    private static void renderNonTemplatePost(Post post, Context context, ViewGroup vg, String userId) {
        // A template named "system_subscription" gets grey, non-selectable text; any other gets
        // its delivery-status colour and is selectable.
        boolean system = "system_subscription".equals(post.getTemplate().getName());
        CharSequence summary = post.getSummary(context);
        int color = system ?
                getColor(R.color.softer_grey) : getColor(post.getDeliveryStatus().getColorId(), Color.BLACK);
        SpannableStringBuilder ssb = new SpannableStringBuilder(summary);
        // For editable posts a space is appended and spanned with the inline edit icon. For a
        // 5-character summary the span covers index 5 to 6, which is just the added space.
        if (PostsUtils.canEdit(post, userId)) {
            ssb.append(" ");
            ssb.setSpan(new InlineImageSpan(context, R.drawable.ic_edit_inline, ":edit-inline:"),
                    summary.length(), summary.length() + " ".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        TextView tv = createSimpleTextView(ssb, context, findSummaryTextView(vg), color, !system);
        tv.setId(R.id.chatitem_view_summary);
        removeAllAndAdd(vg, tv);
    }

    /**
     * The summary is tried first, then the title, and each call is guarded because either may
     * throw for a post whose template did not parse.
     */
    private static void renderFailedPost(Post post, Context context, ViewGroup vg) {
        CharSequence summary = null;
        try {
            summary = post.getSummary(context);
        } catch (Exception ignored) {}
        if (StringUtils.isEmpty(summary)) {
            try {
                summary = post.getTitle(context);
            } catch (Exception ignored) {}
        }
        String strokeErr =
                context.getString(R.string.post_error_template_unsupported);
        final SpannableStringBuilder ssb = new SpannableStringBuilder(strokeErr);
        ssb.setSpan(new StyleSpan(Typeface.ITALIC), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The italic error line is added after a newline when there is text, e.g. "Hi" becomes
        // "Hi\n" plus the italic notice; otherwise the notice stands alone.
        CharSequence text = StringUtils.isEmpty(summary)? ssb : TextUtils.concat(summary, "\n", ssb);
        int color = getColor(PostDeliveryStatus.POST_DELIVERY_FAILED.getColorId(), Color.BLACK);
        TextView tv = createSimpleTextView(text, context, findSummaryTextView(vg), color, true);
        tv.setId(R.id.chatitem_view_summary);
        removeAllAndAdd(vg, tv);
    }

    /**
     * Builds the view list in order: summary first if any, then one view per tag in template
     * order, skipping null views. A ParseException thrown here leaves the container untouched, so
     * render can replace it.
     */
    private static void renderTemplatePost(
            final Context context, final Post post, final ViewGroup vg,
            final PostsAdapter.ViewTag viewTag,
            final StaticMapRender staticMapRender,
            String htmlBaseUrl, String htmlAuthToken, OnPostModifiedListener onPostModifiedListener)
                throws ParseException {

        List<TemplateTag> tags = parseTemplateBodyXml(post);
        List<View> views = CollectionUtils.newArrayList(4);

        CharSequence summary = post.getSummary(context);
        if (!StringUtils.isEmpty(summary)) {
            int color = getColor(post.getDeliveryStatus().getColorId(), Color.BLACK);
            TextView tv = createSimpleTextView(summary, context, findSummaryTextView(vg), color, true);
            tv.setId(R.id.chatitem_view_summary);
            // setAutoLinkMask only affects text set afterwards, which is why the text is set a
            // second time.
            tv.setAutoLinkMask(Linkify.WEB_URLS);//enable default links for post summaries
            tv.setText(summary);//need this for effect

            views.add(tv);
        }

        // Created only when some child carries a listener. Otherwise it stays null, and
        // setOnScrollIdle then clears any listener left on the reused container.
        OnScrollIdleListener.Registrar onScrollIdleCallbackRegistrar = null;
        for (TemplateTag packetTag : tags) {
            View view = null;
            if (packetTag instanceof ImageTag) {
                view = PostImageRender.readImage((ImageTag) packetTag, context, post, vg, onPostModifiedListener);
            } else if (packetTag instanceof IconTextTag) {
                view = PostIContextRender.render((IconTextTag)packetTag, context, post, vg);
            } else if (packetTag instanceof MapTag) {
                view = PostMapRender.readMap((MapTag) packetTag, context, post, staticMapRender);
            } else if (packetTag instanceof HtmlTag) {
                view = PostHtmlRender.readHtml((HtmlTag)packetTag, context, post, vg, viewTag, htmlBaseUrl, htmlAuthToken, onPostModifiedListener);
            } else if (packetTag instanceof ContentSummaryTag) {
                view = PostContentSummaryRender.render((ContentSummaryTag)packetTag, context, post, vg, onPostModifiedListener);
            } else if (packetTag instanceof VenueInfoTag) {
                view = PostVenueInfoRender.render((VenueInfoTag)packetTag, context, post, vg);
            } else if (packetTag instanceof UnknownTag) {
                UnknownTag unknownTag = (UnknownTag) packetTag;
                // Unknown tags produce no view and are only logged, so the rest of the post still
                // renders.
                log.w("unknown template tag '" + unknownTag.tag + "'", null);
            } else {
                throw new ParseException("error converting tag to view '" + packetTag + "'");
            }
            if (view != null) {
                //find onScrollIdle listener
                OnScrollIdleListener onScrollIdleListener = PostRender.getOnScrollIdle(view);
                if (onScrollIdleListener != null) {
                    if (onScrollIdleCallbackRegistrar == null) {
                        onScrollIdleCallbackRegistrar = new OnScrollIdleListener.Registrar();
                    }
                    onScrollIdleCallbackRegistrar.add(onScrollIdleListener);
                }
                //find remote control
                RemoteControl rc = PostRender.getRemoteControl(view);
                if (rc != null) {
                    // Each child with a control overwrites the container tag, so the last such
                    // child in template order wins.
                    PostRender.setRemoteControl(vg, rc);
                }

                views.add(view);
            }
        }

        PostRender.setOnScrollIdle(vg, onScrollIdleCallbackRegistrar);

        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        int childCount;

        //check optimized path
        childCount = vg.getChildCount();
        // Fast path: if the container already holds exactly these views in this order, nothing is
        // detached or re-added. For example, a reused summary with no tags matches its single
        // child.
        if (childCount == views.size()) {
            boolean fail = false;
            for (int i=0; i < childCount; i++) {
                if (views.get(i) != vg.getChildAt(i)) {
                    fail = true;
                    break;
                }
            }
            if (!fail) {
                return;
            }
        }

        // Spacing goes between children only. With three views, the first two get this bottom
        // margin and the last gets none.
        int space = vg.getResources().getDimensionPixelOffset(R.dimen.vertical_divider_margin);

        // Also destroys WebViews inside the old children before they are detached.
        removeAllViews(vg);
        for (int i=0; i < views.size(); i++) {
            View view = views.get(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            if (i != views.size()-1) {
                params.bottomMargin = space;
            }
            vg.addView(view, params);
        }
    }

    /**
     * Returns the first ImageTag in template order. It returns null for an empty body, a body with
     * no image, or a parse error, which is logged rather than thrown.
     */
    @Nullable
    public static ImageTag imageTagFirst(@NonNull Post post) {
        Template tmpl = post.getTemplate();
        if (StringUtils.isEmpty(tmpl.getBody())) {
            return null;
        }
        try {
            for (TemplateTag tag : parseTemplateBodyXml(post)) {
                if (tag instanceof ImageTag) {
                    return (ImageTag) tag;
                }
            }
        } catch (ParseException e) {
            log.e("template parse error '" + tmpl.getName() + "'", e);
        }
        return null;
    }

    /**
     * Root element must be "volley" or "message". Each start tag directly under the root is handed
     * to the parser for its TagType, or to UnknownTag when the name is not recognised, and null
     * results are dropped. XML and IO errors are wrapped in ParseException.
     */
    @NonNull
    public static List<TemplateTag> parseTemplateBodyXml(
            Post post) throws ParseException {

        XmlPullParser xpp = Xml.newPullParser();
        try {
            // With namespace processing off, getName returns tag names exactly as written, prefix
            // included.
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xpp.setInput(new StringReader(post.getTemplate().getBody()));

            // nextTag skips whitespace and the prolog to the root start tag, and throws on any
            // other content.
            xpp.nextTag();// go to the document tag
            String volley = xpp.getName();
            if (!volley.equals("volley")
                    && !volley.equals("message")) {
                throw new ParseException("unsupported XML document tag '" + volley + "'");
            }

            List<TemplateTag> templateTags = CollectionUtils.newArrayList(4);
            // Stops only at an END_TAG at depth 1, which is the closing tag of the root element.
            while((xpp.next() != XmlPullParser.END_TAG) || (xpp.getDepth() != 1))
            {
                if (xpp.getEventType() == XmlPullParser.START_TAG) {
                    String tagName = xpp.getName();
                    TagType tagType = TagType.byTag(tagName);
                    if (tagType != null) {
                        TemplateTag templateTag = tagType.parse(xpp);
                        if (templateTag != null) {
                            templateTags.add(templateTag);
                        }

                    } else {
                        UnknownTag templateTag = UnknownTag.parse(xpp);
                        if (templateTag != null) {
                            templateTags.add(templateTag);
                        }
                    }
                }
            }
            return templateTags;

        } catch (XmlPullParserException e) {
            throw new ParseException("error parsing template body xml", e);
        } catch (IOException e) {
            throw new ParseException("error loading template body xml", e);
        }
    }

    /**
     * Takes a reused or new view through createTextView, then applies selectability, colour and
     * text in that order.
     */
    @NonNull
    public static TextView createSimpleTextView(@NonNull CharSequence text,
                                                @NonNull Context context,
                                                @Nullable TextView convTextView,
                                                @ColorInt int color,
                                                boolean selectable) {

        TextView tv = createTextView(context, convTextView);
        ViewUtils.setTextIsSelectable(tv, selectable);
        tv.setTextColor(color);
        tv.setText(text);
        return tv;
    }

    /**
     * A reused view is reset to visible, fresh MATCH_PARENT/WRAP_CONTENT params, non-editable
     * state, non-selectable and no autolink. Line spacing, link colour and text appearance are
     * applied only when the view is created, so a reused view keeps them.
     */
    @NonNull
    private static TextView createTextView(Context context, TextView convTextView) {
        TextView tv;
        if (convTextView != null) {
            tv = convTextView;
            tv.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(params);
            PostsAdapter.resetEditableTextView(tv);
            ViewUtils.setTextIsSelectable(tv, false);
            // Stops a reused summary from keeping the WEB_URLS mask set by an earlier template
            // render.
            tv.setAutoLinkMask(0);//resets it all too
        } else {
            tv = new TextView(context);
            tv.setLineSpacing(
                    context.getResources().getDimensionPixelOffset(R.dimen.chat_post_lineSpacingExtra_primary),
                    ViewUtils.getFloatRes(context, R.dimen.chat_post_lineSpacingMultiplier_primary));
            tv.setLinksClickable(true);
            tv.setLinkTextColor(ViewUtils.getDefaultThemeColor(context, android.R.attr.textColorLink));
            ViewUtils.setTextAppearance(tv, R.style.TextAppearance_PostItem);
        }
        return tv;
    }

    /**
     * Skips detaching and re-adding when the sole child is already the replacement, which is the
     * usual case for a reused summary view.
     */
    private static void removeAllAndAdd(
            ViewGroup vg, View replacement) {
        //if only one child is the convert view (getChildAt(0))
        //then all is done
        if (vg.getChildCount() == 1 && vg.getChildAt(0) == replacement) {
            return;
        }
        //otherwise remove all and add only replacement
        removeAllViews(vg);
        vg.addView(replacement);
    }

    /**
     * WebViews found under the container are destroyed first. Children are then removed back to
     * front, which keeps each index valid, using removeViewsInLayout, which does not request a
     * layout for every removal.
     */
    private static void removeAllViews(ViewGroup vg) {
        List<WebView> webViews = PostListView.findItemBodyLayoutWebViewDescendants(vg);
        for (WebView webView : webViews) {
            PostListView.destroyWebView(webView);
        }
        for (int i = vg.getChildCount() - 1; i >= 0; i--) {
            vg.getChildAt(i);
            vg.removeViewsInLayout(i, 1);
        }
    }

    @ColorInt
    private static int getColor(int colorId, @ColorInt int defaultColor) {
        Integer colorInteger = getColor(colorId);
        return colorInteger != null ? colorInteger : defaultColor;
    }

    @ColorInt
    private static Integer getColor(int colorId) {
        return COLORS_MAP.get(colorId);
    }

    /**
     * Holds resolved colours for the three delivery-status colour ids plus softer_grey and
     * chat_primary. Any other id resolves to null.
     */
    private static Map<Integer, Integer> COLORS_MAP = null;

    /**
     * Filled once, under a class lock, from whichever context arrives first; later calls do
     * nothing.
     */
    private static void initColors(Context context) {
        if (COLORS_MAP == null) {
            synchronized (PostRender.class) {
                if (COLORS_MAP == null) {
                    COLORS_MAP = CollectionUtils.newHashMap();
                    //todo: do we really need to enumerate and map them?
                    int colorId = PostDeliveryStatus.POST_DELIVERED.getColorId();
                    COLORS_MAP.put(colorId,
                            ContextCompat.getColor(context, colorId));

                    colorId = PostDeliveryStatus.POST_DELIVERY_FAILED.getColorId();
                    COLORS_MAP.put(colorId,
                            ContextCompat.getColor(context, colorId));

                    colorId = PostDeliveryStatus.POST_SENDING.getColorId();
                    COLORS_MAP.put(colorId,
                            ContextCompat.getColor(context, colorId));

                    colorId = R.color.softer_grey;
                    COLORS_MAP.put(colorId,
                            ContextCompat.getColor(context, colorId));

                    colorId = R.color.chat_primary;
                    COLORS_MAP.put(colorId,
                            ContextCompat.getColor(context, colorId));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static OnScrollIdleListener getOnScrollIdle(View view) {
        // Returns null when no listener was stored on the view.
        return (OnScrollIdleListener) view.getTag(R.id.chatitem_onScrollIdle);
    }
    /**
     * Passing null clears the stored listener.
     */
    public static void setOnScrollIdle(View view, OnScrollIdleListener onScrollIdle) {
        view.setTag(R.id.chatitem_onScrollIdle, onScrollIdle);
    }

    @SuppressWarnings("unchecked")
    public static RemoteControl getRemoteControl(View view) {
        return (RemoteControl) view.getTag(R.id.chatitem_remoteControl);
    }
    public static void setRemoteControl(View view, RemoteControl rc) {
        view.setTag(R.id.chatitem_remoteControl, rc);
    }

    /**
     * The overlay is added last, so it draws above earlier children of the frame and is stretched
     * to its full size by FIT_XY.
     */
    public static void addRoundedRectOverlay(FrameLayout frameLayout) {
        ImageView ov = new ImageView(frameLayout.getContext());
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        ov.setLayoutParams(layoutParams);
        ov.setScaleType(ImageView.ScaleType.FIT_XY);
        ov.setImageResource(R.drawable.rounded_overlay_3dp);
        frameLayout.addView(ov);
    }

    /**
     * Treats size as dp. maxWidth is half the screen width in dp: with widthPixels 1080 and
     * density 3 it is 180. A size.x of 100 then gives 300 px; a size.x of 200, or a null size,
     * gives MATCH_PARENT. Height is left unchanged, and the view must already have layout params.
     */
    public static void adjustLayoutParamsForScaled(
            View v, Point size) {

        Resources resources = v.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();

        float fraction = 0.5f;
        int maxWidth = (int)(dm.widthPixels * fraction / dm.density);

        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();

        int widthPx = ViewGroup.LayoutParams.MATCH_PARENT;
        if ((size != null) && (size.x < maxWidth)) {
            widthPx = (int)(size.x*dm.density);
        }

        layoutParams.width = widthPx;
    }

    /**
     * Checked and private to this class, so render and imageTagFirst handle every parse failure
     * themselves.
     */
    private static class ParseException extends Exception {

        private static final long serialVersionUID = 0;

        ParseException(String detailMessage) {
            this(detailMessage, null);
        }

        ParseException(String detailMessage, @Nullable Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    /**
     * Playback control for a post's media view, passed up to the container through a view tag.
     * OnPlayListener receives eligibility and play or pause changes.
     */
    public interface RemoteControl {
        boolean isPlaying();
        boolean eligible();
        void playPause();
        void play();
        void pause();
        View view();
        void setOnPlayListener(OnPlayListener onPlayListener);

        interface OnPlayListener {
            void onEligible();
            void onPlay();
            void onPause();
        }
    }

    public interface OnScrollIdleListener {
        void onScrollIdle();

        /**
         * Lets an rx Action0 serve as a scroll-idle listener; onScrollIdle and call both run the
         * wrapped action.
         */
        class Adapter implements OnScrollIdleListener, Action0 {

            private final Action0 action;

            public Adapter(Action0 action) {
                this.action = action;
            }

            @Override
            public final void call() {
                action.call();
            }

            @Override
            public final void onScrollIdle() {
                call();
            }
        }
        /**
         * Fans one scroll-idle event out to its listeners in the order they were added.
         */
        class Registrar implements OnScrollIdleListener {

            private final List<OnScrollIdleListener> listeners = CollectionUtils.newArrayList();

            public void add(OnScrollIdleListener onScrollIdleListener) {
                // Removing first means a listener is held only once, and re-adding moves it to the
                // end.
                listeners.remove(onScrollIdleListener);
                listeners.add(onScrollIdleListener);
            }

            public void remove(OnScrollIdleListener onScrollIdleListener) {
                listeners.remove(onScrollIdleListener);
            }

            @Override
            public final void onScrollIdle() {
                for (OnScrollIdleListener listener : listeners) {
                    listener.onScrollIdle();
                }
            }
        }
    }
}
