/*
 * Lays out only the first child that is not GONE, placing it by its gravity and margins inside the
 * padding, and hides it when it would not fit. onMeasure measures that child, stores the verdict
 * from childFits in a field, and sizes the layout around the child. onLayout, which the framework
 * calls after measuring, reads that field and either positions the child or gives it empty bounds.
 * Children added to it get FitLayout.LayoutParams, which add a gravity to the margins.
 */
package com.brateria.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import im.dasher.R;

import com.brateria.util.TaggedLog;

public class FitLayout extends ViewGroup {
  private static final TaggedLog log = TaggedLog.of(FitLayout.class);
  /**
   * Set by each onMeasure that finds a child and read by the onLayout after it; true until the
   * first such measure.
   */
  private boolean childFits = true;

  public FitLayout(Context context) {
    super(context);
  }

  public FitLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FitLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public FitLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override protected void onLayout(boolean isChanged, int left, int top, int right, int bottom) {
    View child = findPrimaryChild();
    if (child == null) {
      return;
    }
    // A child that does not fit is collapsed
    if (!childFits) {
      // A zero-size rectangle at the origin leaves nothing of the child on screen while its
      // visibility stays unchanged.
      child.layout(0, 0, 0, 0);
    } else {
      final int layoutLeft = getPaddingLeft();
      // Bounds are relative to this view, so the right and bottom edges come from its size rather
      // than its absolute coordinates; left and top are then reused below as the child's position.
      final int layoutRight = right - left - getPaddingRight();

      final int layoutTop = getPaddingTop();
      final int layoutBottom = bottom - top - getPaddingBottom();

      final LayoutParams lp = (LayoutParams) child.getLayoutParams();
      int width = child.getMeasuredWidth();
      int height = child.getMeasuredHeight();
      int gravity = lp.gravity;
      // -1 means no gravity was given in XML or a constructor, and top-start is used instead.
      if (gravity == -1) {
        gravity = Gravity.TOP | Gravity.START;
      }

      // Resolves START and END into LEFT and RIGHT for the current layout direction; vertical
      // gravity needs no such step.
      final int absoluteGravity = GravityCompat.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(this));
      final int vgravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

      switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
        case Gravity.CENTER_HORIZONTAL:
          // Centres in the padded area, then shifts by the margin difference. Example: width 200,
          // padding 10 on each side, child 80 wide, no margins: (190 - 10 - 80) / 2 + 10 = 60, so
          // the child spans 60 to 140.
          left = (layoutRight - layoutLeft - width) / 2 + layoutLeft + lp.leftMargin - lp.rightMargin;
          break;
        case Gravity.RIGHT:
          left = layoutRight - width - lp.rightMargin;
          break;
        case Gravity.LEFT:
        default:
          left = layoutLeft + lp.leftMargin;
          break;
      }
      switch (vgravity) {
        case Gravity.CENTER_VERTICAL:
          // Same centring as on the horizontal axis, using the top and bottom margins.
          top = (layoutBottom - layoutTop - height) / 2 + layoutTop + lp.topMargin - lp.bottomMargin;
          break;
        case Gravity.BOTTOM:
          top = layoutBottom - height - lp.bottomMargin;
          break;
        case Gravity.TOP:
        default:
          top = layoutTop + lp.topMargin;
          break;
      }
      child.layout(left, top, left + width, top + height);
    }
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    View child = findPrimaryChild();

    // With no child, or only GONE ones, the layout falls back to the framework's default sizing.
    if (child == null) {
      // No visible child
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else {
      final int paddingHorizontal = getPaddingRight() + getPaddingLeft();
      final int paddingVertical = getPaddingBottom() + getPaddingTop();
      // one extra pixel of height lets an overflowing child be detected
      final int boundedHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) + 1, MeasureSpec.AT_MOST);

      // Subtracts padding and the child's margins from both specs. Example: height spec 100,
      // padding 10 top and bottom, no margins: the child gets AT_MOST 81, so a child wanting 90
      // measures 81, which exceeds the 80 that childFits allows.
      measureChildWithMargins(child, widthMeasureSpec, paddingHorizontal, boundedHeightSpec, paddingVertical);

      LayoutParams lp = (LayoutParams) child.getLayoutParams();
      int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
      int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

      // Checks against the caller's specs, not the enlarged height spec, so the extra pixel counts
      // as overflow.
      childFits = childFits(widthMeasureSpec, heightMeasureSpec, childWidth, childHeight);
      log.d("onMeasure MeasureSpec=%sx%s child=%dx%d childFits=%s", logMSpec(widthMeasureSpec), logMSpec
          (heightMeasureSpec), childWidth, childHeight, String.valueOf(childFits));

      // Wraps the child plus padding, but no smaller than the suggested minimum;
      // resolveSizeAndState then caps it under AT_MOST, flagging the cut, and takes the spec size
      // under EXACTLY.
      int maxWidth = Math.max(childWidth + paddingHorizontal, getSuggestedMinimumWidth());
      int maxHeight = Math.max(childHeight + paddingVertical, getSuggestedMinimumHeight());

      int measuredState = ViewCompat.getMeasuredState(child);

      // The child's height state is shifted by 16 bits into the position resolveSizeAndState
      // expects for height.
      setMeasuredDimension(ViewCompat.resolveSizeAndState(maxWidth, widthMeasureSpec, measuredState),
          ViewCompat.resolveSizeAndState(maxHeight, heightMeasureSpec, measuredState << 16));
    }
  }

  /**
   * Renders a spec as size and mode for the debug log, so an exact 100 becomes 100(exact).
   */
  private static String logMSpec(int measureSpec) {
    int mode = MeasureSpec.getMode(measureSpec);
    return String.format("%d(%s)", MeasureSpec.getSize(measureSpec),
        mode == MeasureSpec.EXACTLY ? "exact" : mode == MeasureSpec.AT_MOST ? "most" : "unsp");
  }

  /**
   * Padding is subtracted here: childWidth and childHeight include margins only. Subclasses
   * may override this to change the fitting rule.
   */
  protected boolean childFits(int widthMeasureSpec, int heightMeasureSpec, int childWidth, int childHeight) {
    // Both axes must fit, and a child exactly as large as the padded area still fits.
    return MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight() >= childWidth &&
        MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom() >= childHeight;
  }

  /**
   * Returns the first child whose visibility is not GONE, or null; children after it are neither
   * measured nor laid out by this class.
   */
  private View findPrimaryChild() {
    int count = getChildCount();

    // Find primary child, the first one that is not gone
    for (int i = 0; i < count; i++) {
      final View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        return child;
      }
    }

    return null;
  }

  /**
   * Children added without params fill this layout, with no margins and unset gravity.
   */
  @Override protected LayoutParams generateDefaultLayoutParams() {
    return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
  }

  @Override public LayoutParams generateLayoutParams(AttributeSet attrs) {
    // Used for children inflated from XML, so layout_gravity and margins come from their
    // attributes.
    return new LayoutParams(getContext(), attrs);
  }

  @Override protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
    // The framework replaces params that fail this check through generateLayoutParams, which keeps
    // the casts in onMeasure and onLayout valid.
    return p instanceof LayoutParams;
  }

  @Override protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
    // Margin params keep their margins; other params carry over only width and height.
    if (p instanceof ViewGroup.MarginLayoutParams) {
      return new LayoutParams((ViewGroup.MarginLayoutParams) p);
    }
    return new LayoutParams(p);
  }

  /**
   * Margin params plus a gravity, where -1 stands for unset.
   */
  public static class LayoutParams extends ViewGroup.MarginLayoutParams {
    public int gravity = -1;

    public LayoutParams(Context context, AttributeSet attrs) {
      super(context, attrs);
      final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FitLayout_LayoutParams);
      // Reads android:layout_gravity, defaulting to -1 when it is absent; the typed array is
      // recycled once read.
      this.gravity = a.getInt(R.styleable.FitLayout_LayoutParams_android_layout_gravity, -1);
      a.recycle();
    }

    public LayoutParams(int width, int height) {
      super(width, height);
    }

    public LayoutParams(int width, int height, int gravity) {
      super(width, height);
      this.gravity = gravity;
    }


    public LayoutParams(ViewGroup.LayoutParams source) {
      super(source);
    }

    public LayoutParams(MarginLayoutParams source) {
      super(source);
    }

    public LayoutParams(LayoutParams source) {
      // Copies the gravity too, which the other copy constructors leave at -1.
      super(source);
      this.gravity = source.gravity;
    }
  }
}
