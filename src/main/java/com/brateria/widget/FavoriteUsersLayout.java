/*
 * Lays out user icons in one horizontal row, with a fixed divider after each icon and a count
 * badge for the icons that do not fit. The badge view is created in init and kept as the last real
 * child. The child-list overrides hide it, so getChildCount and getChildAt see only icons, and new
 * views are inserted before it. onMeasure records the last icon that fit in lastFitChild, and
 * onLayout, which must follow it, uses that index to pick the icons to place and the count to
 * show.
 */
package com.brateria.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.brateria.ui.util.InitialsDrawable;
import com.brateria.util.TaggedLog;

import im.dasher.R;

/**
 * This layout lists user icons up until a user icon would cause the layout to be wider than its
 * parent. At that point an overflow icon will be shown, indicating the overflow user count,
 * i.e. "+2". If the overflow count is above 99, "..." will be displayed.
 * <p/>
 * The overflow view is always the last child and can't be removed.
 */
public class FavoriteUsersLayout extends ViewGroup {
    private static final TaggedLog log = TaggedLog.of(FavoriteUsersLayout.class);

    /**
     * Shown on the badge at start, and again whenever the hidden count exceeds 99.
     */
    private static final String defaultOverflowText = "...";

    /** index of the last child that fit within the width bounds. */
    private int lastFitChild = -1;
    /**
     * The badge view; it always sits at super index super.getChildCount() - 1.
     */
    private SimpleDraweeView overflowView;
    /**
     * The badge's placeholder drawable, updated in place with the hidden count during layout.
     */
    private UpdatableInitialsDrawable overflowDrawable;
    private int dividerWidth;

    private final Local local = new Local();

    public FavoriteUsersLayout(Context context) {
        super(context);
        init(context);
    }

    public FavoriteUsersLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public FavoriteUsersLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FavoriteUsersLayout(Context context,
                               AttributeSet attrs,
                               int defStyleAttr,
                               int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        Resources resources = context.getResources();
        dividerWidth = resources.getDimensionPixelSize(R.dimen.favorite_list_divider_width);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with this as parent but not attached, so it receives this layout's LayoutParams
        // from generateLayoutParams(AttributeSet).
        overflowView = (SimpleDraweeView) inflater.inflate(
                R.layout.chat_item_post_favorite_item, this, false);
        int backgroundColor = ContextCompat.getColor(context, R.color.dashertheme_grayish);
        overflowDrawable = new UpdatableInitialsDrawable(defaultOverflowText, backgroundColor);
        overflowView.getHierarchy().setPlaceholderImage(overflowDrawable);
        // No URI is set, so the view shows the placeholder drawable.
        overflowView.setImageURI(null);
        // With no children yet, the index from addView(View) stays -1 and the badge is appended at
        // index 0, which makes it the last child.
        addView(overflowView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        int popupWidth = getPaddingLeft() + getPaddingRight();
        int popupHeight = getPaddingTop() + getPaddingBottom();

        // overflow view is always the last view
        final Point overflowWh = local.whOverflow;
        final Point wh = local.wh;
        // The badge is measured first into its own point, with only the padding counted as used
        // width, because wh is overwritten for each icon.
        measureChildWithMarginsAndReturnWh(overflowView, widthMeasureSpec, popupWidth,
                heightMeasureSpec, popupHeight, overflowWh);

        // Reset on each pass; stays -1 when there are no icons or none of them fits.
        lastFitChild = -1;
        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Each icon is measured with the width already used, so its available width
                // shrinks as the row fills.
                measureChildWithMarginsAndReturnWh(child, widthMeasureSpec, popupWidth,
                        heightMeasureSpec, popupHeight, wh);
                // Tests the fit against the running width. With max 100, padding 0, icons 40 wide
                // and a divider of 4: icon 0 ends at 40 and fits, icon 1 ends at 84 and fits, icon
                // 2 ends at 128 and does not, so lastFitChild is 1.
                if (wh.x + popupWidth <= maxWidth) {
                    lastFitChild = i;
                    log.d("%d fit", i);
                } else {
                    log.d("%d no fit", i);
                }
                // The width keeps growing even after an icon fails to fit; no divider is added
                // after the last icon.
                popupWidth += wh.x + ((i < childCount - 1) ? dividerWidth : 0);
                maxHeight = Math.max(wh.y, maxHeight);
            }
        }

        // True when an icon exists after lastFitChild; with no icons both sides are -1, so no
        // badge width is added.
        if (lastFitChild < childCount - 1) {
            // have at least one overflowed view, add overflowView dimens
            popupWidth += overflowWh.x + dividerWidth;
            maxHeight = Math.max(overflowWh.y, maxHeight);
        }

        popupWidth = Math.max(popupWidth, getSuggestedMinimumWidth());
        popupHeight = Math.max(maxHeight + popupHeight, getSuggestedMinimumHeight());
        popupWidth = resolveSize(popupWidth, widthMeasureSpec);
        popupHeight = resolveSize(popupHeight, heightMeasureSpec);
        setMeasuredDimension(popupWidth, popupHeight);
    }

    private void measureChildWithMarginsAndReturnWh(View child,
                                                    int parentWidthMeasureSpec,
                                                    int widthUsed,
                                                    int parentHeightMeasureSpec,
                                                    int heightUsed,
                                                    Point wh) {
        // measureChildWithMargins subtracts the used sizes and the child's margins from the parent
        // spec.
        measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec,
                heightUsed);
        // The cast holds because checkLayoutParams accepts only this class's MarginLayoutParams
        // subtype.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        wh.x = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
        wh.y = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final Rect parentRect = local.parentRect;
        parentRect.left = getPaddingLeft();
        parentRect.right = r - l - getPaddingRight();
        parentRect.top = getPaddingTop();
        parentRect.bottom = b - t - getPaddingBottom();

        int childrenLeft = parentRect.left;
        int childCount = getChildCount();
        // layout fitting children
        for (int i = 0; i < childCount; i++) {
            View child = super.getChildAt(i);   // don't use our getChildAt()
            // When some icons overflow, only icons before lastFitChild are placed, and
            // lastFitChild itself is left out to make room for the badge. When every icon fit, all
            // of them are placed.
            if (child.getVisibility() != GONE && (i < lastFitChild || lastFitChild == childCount - 1)) {
                childrenLeft += layoutChild(child, parentRect, childrenLeft) + dividerWidth;
            }
        }

        // no need to layout overflowView if there was no overflow
        int overFlowCount = lastFitChild < childCount - 1 ? childCount - Math.max(lastFitChild, 0) : 0;
        // The hidden count includes lastFitChild. With 5 icons and lastFitChild 2 it is 5 - 2 = 3,
        // so the badge reads +3. With lastFitChild -1 all 5 icons count as hidden.
        if (overFlowCount > 0) {
            // Above 99, for example with 150 hidden, the badge falls back to the three dots.
            String overFlowText = overFlowCount > 99 ? defaultOverflowText : "+" + String.valueOf(overFlowCount);
            overflowDrawable.setInitials(overFlowText);
            overflowView.setVisibility(VISIBLE);
            // The badge goes directly after the last placed icon and its divider.
            layoutChild(overflowView, parentRect, childrenLeft);
        } else {
            overflowView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Lays out a child.
     *
     * @return the width of the laid out view including its horizontal margins.
     */
    private int layoutChild(View child, Rect parentRect, int childrenLeft) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();
        // Centres the child vertically in the padded area, then shifts it by topMargin minus
        // bottomMargin. An area 48 tall with a 40-tall child and no margins gives parentRect.top +
        // 4.
        int childTop = parentRect.top + ((parentRect.bottom - parentRect.top) - childHeight) / 2
                + lp.topMargin - lp.bottomMargin;
        childrenLeft += lp.leftMargin;
        child.layout(childrenLeft, childTop, childrenLeft + childWidth, childTop + childHeight);

        // The caller adds the divider on top of this width.
        return childWidth + lp.leftMargin + lp.rightMargin;
    }

    @Override
    public int getChildCount() {
        // Excludes the badge, so callers and the measure and layout loops count only icons.
        return super.getChildCount() - 1;
    }

    @Override
    public void addView(View child, int index) {
        // A negative index means append. It becomes the badge's index, so the new view lands just
        // before the badge; with 3 icons plus the badge, the index becomes 3.
        index = index < 0 ? super.getChildCount() - 1 : index;
        super.addView(child, index);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        index = index < 0 ? super.getChildCount() - 1 : index;
        super.addView(child, index, params);
    }

    @Override
    public void removeViewAt(int index) {
        // The badge's index is refused, so the badge cannot be removed this way.
        if (index == super.getChildCount() - 1) {
            throw new IndexOutOfBoundsException();
        } else {
            super.removeViewAt(index);
        }
    }

    @Override
    public void removeAllViews() {
        // Removes every view except the last one, the badge.
        super.removeViews(0, super.getChildCount() - 1);
    }

    @Override
    public View getChildAt(int index) {
        // Asking for the badge's index throws, so outside code cannot reach the badge.
        if (index == super.getChildCount() - 1) {
            throw new IndexOutOfBoundsException();
        } else {
            return super.getChildAt(index);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only this layout's LayoutParams pass, so any other params are converted by
        // generateLayoutParams and carry margins.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Holds objects reused by onMeasure and onLayout, so no Point or Rect is allocated on each
     * pass.
     */
    private class Local {
        /** A re-usable point. */
        private final Point wh = new Point();
        /**
         * Kept apart from wh because the badge size must survive the loop that overwrites wh.
         */
        private final Point whOverflow = new Point();
        private final Rect parentRect = new Rect();
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(LayoutParams source) {
            super(source);
        }

    }

    /**
     * Re-declares setInitials as public, so onLayout can change the text on the drawable already
     * installed as the badge's placeholder.
     */
    private static class UpdatableInitialsDrawable extends InitialsDrawable {
        public UpdatableInitialsDrawable(String initials, int color) {
            super(initials, color);
        }

        @Override
        public void setInitials(String initials) {
            super.setInitials(initials);
        }
    }
}
