/*
 * Static helpers for Android views, with no shared state: they focus and select text in an
 * EditText, look up views and fail loudly, measure text, and run show or hide animations that set
 * visibility themselves. Show methods make the view VISIBLE before starting the animation. Hide
 * methods use fillAfter and set GONE only in the end callback, so the view holds its last frame
 * until the animation finishes. Span rewriting goes through mapSpans, which takes a mapper
 * function. Methods that depend on the platform version check SDK_INT and call a separate
 * TargetApi-annotated helper for newer devices.
 */
package com.brateria.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.AnimRes;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.InterpolatorRes;
import android.support.annotation.StyleRes;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Collection;

import im.dasher.R;
import rx.functions.Func1;

/**
 * Every member is static and the class keeps no fields, so any method can be called in any order
 * from any view code.
 */
public class ViewUtils {
  /**
   * Selection changes only when requestFocus returns true. If the view can't take focus, the text
   * and caret are left unchanged.
   */
  public static void focusAndSelect(EditText editText, boolean selectAll) {
    if (editText.requestFocus()) {
      if (selectAll) {
        editText.selectAll();
      } else {
        selectEnd(editText);
      }
    }
  }

  /**
   * Collapses the selection to a caret after the last character. For "abc" the length is 3, so the
   * caret lands after "c".
   */
  public static void selectEnd(EditText editText) {
    editText.setSelection(editText.getText().length());
  }

  /**
   * Builds options for startActivity in which the new screen slides in from the right while the
   * current one slides out to the left.
   */
  public static Bundle slideLeftActivityOptions(Context context) {
    return ActivityOptionsCompat.makeCustomAnimation(context, R.anim.slide_in_right, R.anim.slide_out_left).toBundle();
  }

  public static Drawable getDrawable(Resources resources, @DrawableRes int id) {
    return ResourcesCompat.getDrawable(resources, id, null);
  }

  /**
   * The cast to V is unchecked, so a wrong type shows up as a ClassCastException where the caller
   * assigns the result, not here. A missing view throws at once, with the numeric id in the
   * message.
   */
  public static <V> V findViewById(View view, @IdRes int resId) {
    //noinspection unchecked
    V v = (V) view.findViewById(resId);
    if (v == null) throw new IllegalStateException("view not found '"+resId+"'");
    return v;
  }

  /**
   * Same contract as the View overload, but it searches the activity's window.
   */
  public static <V> V findViewById(Activity activity, @IdRes int resId) {
    //noinspection unchecked
    V v = (V) activity.findViewById(resId);
    if (v == null) throw new IllegalStateException("view not found '"+resId+"'");
    return v;
  }

  /**
   * Rounds the width down and then adds one pixel, so the result is never smaller than the
   * measured width. For example, 42.3 becomes 43, and an exact 42.0 also becomes 43.
   */
  public static int measureTextWidth(TextPaint paint, CharSequence text) {
    return (int) (Math.floor(paint.measureText(text, 0, text.length()))) + 1;
  }

  /**
   * Adds to the current left padding instead of replacing it, and keeps the other three sides. A
   * negative value shrinks the padding.
   */
  public static void addPaddingLeft(View view, int padding) {
    view.setPadding(view.getPaddingLeft() + padding, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
  }

  /**
   * For a SimpleDraweeView both the placeholder and the URI are cleared, so no placeholder shows
   * after clearing. Other ImageViews just drop their drawable. The given visibility is applied in
   * both cases.
   */
  public static void clearImageView(ImageView v, int visibility) {
    if (v instanceof SimpleDraweeView) {
      SimpleDraweeView pv = (SimpleDraweeView) v;
      pv.getHierarchy().setPlaceholderImage(null);
      pv.setImageURI(null);
    } else {
      v.setImageDrawable(null);
    }
    v.setVisibility(visibility);
  }

  /**
   * Below Honeycomb this does nothing, so the view stays fully opaque.
   */
  public static void setAlpha(View view, float f) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      setAlphaHoneycomb(view, f);
    }
  }

  /**
   * Kept as its own method so the newer setAlpha call is reached only behind the version check in
   * setAlpha.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static void setAlphaHoneycomb(View view, float f) {
    view.setAlpha(f);
  }

  public static void setVisibilityForAll(Collection<? extends View> views, int visibility) {
    for (View v : views) {
      v.setVisibility(visibility);
    }
  }

  /**
   * Visibility is set first because an animation on an invisible view would not be drawn.
   */
  public static void showWithFade(View view, Context context) {
    view.setVisibility(View.VISIBLE);
    view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
  }

  public static void hideWithFade(View view, Context context) {
    hideWithFade(view, context, null);
  }

  /**
   * fillAfter keeps the view at its faded-out frame until the end callback sets GONE, which stops
   * a flash back to full opacity. The optional listener gets start, repeat and end. Its end call
   * comes after GONE, so it already sees the view hidden.
   */
  public static void hideWithFade(final View myView, Context context, final Animation.AnimationListener animationListener) {
    Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
    fadeOut.setFillAfter(true);
    fadeOut.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {
        if (animationListener != null) {
          animationListener.onAnimationStart(animation);
        }
      }

      @Override public void onAnimationRepeat(Animation animation) {
        if (animationListener != null) {
          animationListener.onAnimationRepeat(animation);
        }
      }

      @Override public void onAnimationEnd(Animation animation) {
        myView.setVisibility(View.GONE);
        if (animationListener != null) {
          animationListener.onAnimationEnd(animation);
        }
      }
    });
    myView.startAnimation(fadeOut);
  }

  /**
   * Scale variants pass no interpolator, so the one in the animation resource is kept.
   */
  public static void showWithScale(View view, Context context) {
    showWithAnimId(R.anim.scale_in, view, context, null);
  }

  public static void hideWithScale(View view, Context context) {
    hideWithAnimId(R.anim.scale_out, view, context, null);
  }

  /**
   * The cubic interpolator is used only on Honeycomb and later. On older versions null is passed,
   * and the animation keeps its own interpolator.
   */
  public static void showWithTranslateFromBottom(View view, Context context) {
    showWithAnimId(R.anim.slide_in_bottom, view, context,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? android.R.interpolator.decelerate_cubic : null);
  }

  public static void hideWithTranslateToBottom(View view, Context context) {
    hideWithAnimId(R.anim.slide_out_bottom, view, context,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? android.R.interpolator.accelerate_cubic : null);
  }

  public static void showWithTranslateFromTop(View view, Context context) {
    showWithAnimId(R.anim.abc_slide_in_top, view, context,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? android.R.interpolator.decelerate_cubic : null);
  }

  public static void hideWithTranslateToTop(View view, Context context) {
    hideWithAnimId(R.anim.abc_slide_out_top, view, context,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? android.R.interpolator.accelerate_cubic : null);
  }

  /**
   * The interpolator id is a boxed Integer so that null can mean "keep the interpolator from the
   * animation resource".
   */
  public static void showWithAnimId(@AnimRes int animId, View view, Context context, @InterpolatorRes Integer interpolatorResId) {
    view.setVisibility(View.VISIBLE);
    Animation a = AnimationUtils.loadAnimation(context, animId);
    if (interpolatorResId != null) {
      a.setInterpolator(context, interpolatorResId);
    }
    view.startAnimation(a);
  }

  /**
   * Same fill-and-hide order as hideWithFade, but with no listener forwarding. The view becomes
   * GONE only when the animation ends.
   */
  public static void hideWithAnimId(@AnimRes int animId, final View myView, Context context, @InterpolatorRes Integer interpolatorResId) {
    Animation a = AnimationUtils.loadAnimation(context, animId);
    a.setFillAfter(true);
    if (interpolatorResId != null) {
      a.setInterpolator(context, interpolatorResId);
    }
    a.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        myView.setVisibility(View.GONE);
      }
    });
    myView.startAnimation(a);
  }

  /**
   * The circle grows from radius 0 at the center to max(width, height). For a 200x100 view the
   * center is (100,50) and the end radius is 200, more than the roughly 112 px to each corner, so
   * the whole view is covered. The view must already be laid out: a zero size gives a zero radius.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static void showWithReveal(View view) {
    Animator anim =
        ViewAnimationUtils.createCircularReveal(view,
            view.getWidth() / 2,
            view.getHeight() / 2, 0,
            Math.max(view.getWidth(), view.getHeight()));
    view.setVisibility(View.VISIBLE);
    anim.start();
  }

  /**
   * Shrinks a circle from radius equal to the width down to 0 at the center, then sets GONE in the
   * end callback. For a 200x100 view the start radius is 200.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static void hideWithReveal(final View myView) {
    Animator anim =
        ViewAnimationUtils.createCircularReveal(myView,
            myView.getWidth() / 2,
            myView.getHeight() / 2,
            myView.getWidth(), 0);
    anim.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        myView.setVisibility(View.GONE);
      }
    });
    anim.start();
  }

  /**
   * Every span passes through the mapper. Bold StyleSpans become a ForegroundColorSpan over the
   * same range, and all other spans map to null, so they are removed, italic and links included.
   */
  public static CharSequence replaceBoldWithTextColor(CharSequence text, @ColorInt final int textColor) {
    return mapSpans(text, new Func1<Object, Object>() {
      @Override public Object call(Object span) {
        return (span instanceof StyleSpan && ((StyleSpan) span).getStyle() == Typeface.BOLD) ? new ForegroundColorSpan(textColor) : null;
      }
    });
  }

  /**
   * Mapper contract: null removes the span, the same object keeps it, and a new object replaces it
   * at the same start, end and flags. A Spannable is changed in place and returned. A Spanned that
   * is not Spannable is copied first. Plain text is returned as is. getSpans returns an array, so
   * removing spans inside the loop does not disturb iteration.
   */
  public static CharSequence mapSpans(CharSequence text, Func1<Object, Object> spanMapper) {
    if (text instanceof Spanned) {
      Spannable sp = text instanceof Spannable ? (Spannable) text : SpannableString.valueOf(text);
      for (Object span : sp.getSpans(0, sp.length(), Object.class)) {
        Object mapped = spanMapper.call(span);
        if (mapped == null) {
          sp.removeSpan(span);
        } else if (mapped != span) {
          int a = sp.getSpanStart(span);
          int b = sp.getSpanEnd(span);
          int flags = sp.getSpanFlags(span);
          sp.removeSpan(span);
          sp.setSpan(mapped, a, b, flags);
        }
      }
      return sp;
    }
    return text;
  }

  /**
   * Fades the old image out, swaps in the bitmap only when the fade-out ends, then fades in. The
   * bitmap therefore never appears before the old image has disappeared.
   */
  public static void setImageViewImageWithAnimation(Context context, final ImageView view, final Bitmap newImage) {
    final Animation anim_out = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
    final Animation anim_in  = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
    anim_out.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {}
      @Override public void onAnimationRepeat(Animation animation) {}
      @Override public void onAnimationEnd(Animation animation) {
        view.setImageBitmap(newImage);
        anim_in.setAnimationListener(new Animation.AnimationListener() {
          @Override public void onAnimationStart(Animation animation) {}
          @Override public void onAnimationRepeat(Animation animation) {}
          @Override public void onAnimationEnd(Animation animation) {}
        });
        view.startAnimation(anim_in);
      }
    });
    view.startAnimation(anim_out);
  }

  /**
   * Before Honeycomb there is no setTextIsSelectable, so the three flags are set instead:
   * clickable, long-clickable and focusable.
   */
  public static void setTextIsSelectable(TextView view, boolean selectable) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      setTextIsSelectableHoneycomb(view, selectable);
    } else {
      view.setClickable(selectable);
      view.setLongClickable(selectable);
      view.setFocusable(selectable);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static void setTextIsSelectableHoneycomb(TextView view, boolean selectable) {
    view.setTextIsSelectable(selectable);
  }

  /**
   * Returns the default display size in pixels as {width, height}. Point.getSize is used from
   * Honeycomb MR2 on, and getWidth/getHeight before that.
   */
  public static int[] getDisplaySize(Context context) {
    WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display d = w.getDefaultDisplay();
    int[] dimensions;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      Point p = getDisplaySize_HoneycombMR2(context, d);
      dimensions = new int[]{ p.x, p.y } ;
    } else {
      dimensions = new int[]{ d.getWidth(), d.getHeight() };
    }
    return dimensions;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  public static Point getDisplaySize_HoneycombMR2(Context context, Display display) {
    Point size = new Point();
    display.getSize(size);
    return size;
  }

  /**
   * Multiplies by density and truncates. For example, 5 dp at density 1.5 is 7.5, which becomes 7
   * px.
   */
  public static int dpToPx(Resources r, int dp) {
    return (int) (dp * r.getDisplayMetrics().density);
  }

  public static int dpToPx(View view, int dp) {
    return (int) (dp * view.getResources().getDisplayMetrics().density);
  }
  /**
   * The float overload keeps the fraction, so 5 dp at density 1.5 gives 7.5.
   */
  public static float dpToPx(View view, float dp) {
    return dp * view.getResources().getDisplayMetrics().density;
  }

  /**
   * Uses setBackground on Jelly Bean and later, and setBackgroundDrawable on older versions.
   */
  public static void setBackgroundDrawable(View view, Drawable drawable) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      setBackgroundDrawableJellybean(view, drawable);
    } else {
      view.setBackgroundDrawable(drawable);
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public static void setBackgroundDrawableJellybean(View view, Drawable drawable) {
    view.setBackground(drawable);
  }

  public static void setImageViewDrawable(ImageView imageView, Drawable d) {
    imageView.setImageDrawable(d);
  }

  /**
   * From M on, the overload without a Context is used. Earlier versions pass the view's own
   * context.
   */
  public static void setTextAppearance(TextView textView, @StyleRes int textAppearanceRes) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      setTextAppearanceMarshmallow(textView, textAppearanceRes);
    } else {
      textView.setTextAppearance(textView.getContext(), textAppearanceRes);
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  private static void setTextAppearanceMarshmallow(TextView textView, @StyleRes int textAppearanceRes) {
    textView.setTextAppearance(textAppearanceRes);
  }

  /**
   * References are resolved (true) before the raw data is read as a float, so the result is
   * meaningful only for a resource stored as a float value.
   */
  public static float getFloatRes(Resources resources, @DimenRes int id) {
    TypedValue value = new TypedValue();
    resources.getValue(id, value, true);
    return value.getFloat();
  }

  public static float getFloatRes(Context context, @DimenRes int id) {
    return getFloatRes(context.getResources(), id);
  }

  /**
   * Resolves the attribute against the base android Theme, not the context's own theme. Index 0 is
   * the single requested attribute. recycle runs in finally even if the lookup throws, and the
   * result may be null when the theme does not define the attribute.
   */
  public static ColorStateList getDefaultThemeColor(Context context, @AttrRes int textColorAttr) {
    TypedArray array = context.obtainStyledAttributes(android.R.style.Theme, new int[]{textColorAttr });
    try {
      return array.getColorStateList(0);
    } finally {
      array.recycle();
    }
  }

  /**
   * Below Honeycomb this does nothing, and the default selection behavior stays.
   */
  public static void disableSelectionActionMode(EditText editText) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      disableSelectionActionModeHoneycomb(editText);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static void disableSelectionActionModeHoneycomb(EditText editText) {
    editText.setCustomSelectionActionModeCallback(new NoopActionModeCallback());
  }

  /**
   * Returning false from onCreateActionMode stops the action mode from starting, so no copy or
   * paste bar appears when text is selected.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static class NoopActionModeCallback implements ActionMode.Callback {

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
  }

  /**
   * A helper class used to implement just the onAnimationEnd() method of the
   * AnimationListener interface.
   */
  public static abstract class AnimationEndOnlyListener implements Animation.AnimationListener {
    /**
     * Start and repeat are empty. Subclasses must supply onAnimationEnd, because the class is
     * abstract.
     */
    @Override public void onAnimationStart(Animation animation) {
    }

    @Override public void onAnimationRepeat(Animation animation) {
    }
  }
}
