/*
 * Drives a search toolbar already present in an activity's layout: it finds the toolbar and its
 * text field by id, wires the clear and navigation buttons, and shows or hides the bar through one
 * of two strategies. toggleSearchMode is the central path: it records the mode, tells the optional
 * listener, shows or hides the bar, and then either taps the text field after a delay or hides the
 * soft keyboard. The activity is held through a weak reference, so steps that need it are skipped
 * once it has been collected.
 */
package com.brateria.widget;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.brateria.util.StringUtils;

import im.dasher.R;

import java.lang.ref.WeakReference;

public class SearchToolbarWidget {
  private EditText searchEditText;
  private Toolbar toolbar;
  private boolean mSearchMode = false;
  private ToolbarAnimatorManager toolbarAnimatorManager;

  private WeakReference<AppCompatActivity> activityRef;
  private boolean attached;
  private RelativeLayout contentView;
  private SearchToolbarWidgetListener listener;
  private RelativeLayout.LayoutParams toolbarLPBak;

  public SearchToolbarWidget(
      AppCompatActivity activity, TextWatcher textWatcher, boolean animated,
      @Nullable SearchToolbarWidgetListener listener
  ) {
    this.activityRef = new WeakReference<>(activity);
    this.listener = listener;
    // The layout must contain search_bar with search_clear inside it and search_view, and the
    // toolbar's parent must be a RelativeLayout, or the lookups and casts here fail.
    toolbar = (Toolbar) activity.findViewById(R.id.search_bar);
    this.attached = true;
    this.contentView = (RelativeLayout) toolbar.getParent();

    searchEditText = (EditText) activity.findViewById(R.id.search_view);
    searchEditText.addTextChangedListener(textWatcher);

    this.toolbarAnimatorManager = getToolbarAnimatorManager(animated);

    toolbar.findViewById(R.id.search_clear).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View _v) {
        // The clear button empties a non-empty query first; with nothing left to clear it leaves
        // search mode.
        if (StringUtils.isEmpty(getQuery())) {
          hide();
        } else {
          clear();
        }
      }
    });
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View _v) {
        // Back navigation clears the query and leaves search mode in one step.
        clear();
        hide();
      }
    });

    // From Lollipop on, the divider is removed from its parent, so it only appears on older
    // versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      View divider = toolbar.findViewById(R.id.bar_divider);
      ViewManager parent = (ViewManager) divider.getParent();
      parent.removeView(divider);
    }
  }

  public boolean isVisible() {
    return toolbar.getVisibility() == View.VISIBLE;
  }

  public void clear() {
    searchEditText.setText("");
  }

  public void hide() {
    toggleSearchMode(false);
  }

  /**
   * The listener is notified on every call, even when the mode does not change, and before the bar
   * starts to show or hide.
   */
  public void toggleSearchMode(final boolean searchMode) {
    mSearchMode = searchMode;

    if (listener != null) {
      listener.onSearchModeChange(searchMode);
    }

    if (searchMode) {
      toolbarAnimatorManager.show();

      // After 200 ms a synthetic down and up at the field's top-left corner act as a tap on it;
      // the check skips this if search mode was left or invalidated meanwhile.
      final long now = SystemClock.uptimeMillis();
      (new Handler()).postDelayed(new Runnable() {
        @Override public void run() {
          if (!mSearchMode) {
            return;
          }
          searchEditText.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f,
              0f, 0));
          searchEditText.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f,
              0f, 0));
        }
      }, 200);
    } else {
      toolbarAnimatorManager.hide();

      AppCompatActivity activity = activityRef.get();
      if (activity != null) {
        InputMethodManager imm =
            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the text field's window token, so the keyboard for that window is dismissed.
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
      }
    }
  }

  public String getQuery() {
    return searchEditText.getText().toString();
  }

  /**
   * Below API 14, or when animation is off, visibility is switched directly.
   */
  private ToolbarAnimatorManager getToolbarAnimatorManager(boolean animated) {
    return (Build.VERSION.SDK_INT < 14) || !animated
        ? new ToolbarAnimatorManagerNotAnimated()
        : new ToolbarAnimatorManagerAnimated();
  }

  public boolean isSearching() {
    return mSearchMode;
  }

  /**
   * Only resets the flag, with no listener call and no hiding; a pending delayed tap is then
   * skipped.
   */
  public void invalidateSearchMode() {
    mSearchMode = false;
  }

  //
  // INNER CLASSES
  // **************************************************************

  private interface ToolbarAnimatorManager {
    void show();

    void hide();
  }

  /**
   * Shows and hides at once by switching between VISIBLE and GONE.
   */
  private class ToolbarAnimatorManagerNotAnimated implements ToolbarAnimatorManager {
    @Override public void show() {
      toolbar.setVisibility(View.VISIBLE);
    }

    @Override public void hide() {
      toolbar.setVisibility(View.GONE);
    }
  }

  /**
   * Fades the toolbar in and out over DURATION milliseconds; vaShow and vaHide are non-null only
   * while their fade runs, and each direction cancels or ends the other.
   */
  @TargetApi(14)
  private class ToolbarAnimatorManagerAnimated implements ToolbarAnimatorManager {
    private static final long DURATION = 400;
    private ValueAnimator vaHide;
    private ValueAnimator vaShow;

    public void show2() {
    }

    @Override public void show() {
      AppCompatActivity activity = activityRef.get();

      // Cancelling a running fade-out stops its final update, so it never sets the bar GONE after
      // this show.
      if (vaHide != null) {
        vaHide.cancel();
        vaHide = null;
      }

      // Without the activity nothing happens and the bar keeps its current state.
      if (activity != null) {
        toolbar.setAlpha(0);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.invalidate();
        vaShow = ValueAnimator.ofFloat(0, 1);
        vaShow.setDuration(DURATION);
        vaShow.setStartDelay(0);
        vaShow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            float value = (float) animation.getAnimatedValue();
            toolbar.setAlpha(value);

            // Clears the field on the last frame so a later hide finds no show running.
            if (value == 1f) {
              vaShow = null;
            }
          }
        });
        if (!vaShow.isStarted()) {
          vaShow.start();
        }
      }
    }

    @Override public void hide() {
      // A hide while a fade-out is already running is ignored.
      if (vaHide == null) {
        float startAlpha = 1;
        if (vaShow != null) {
          // end() jumps the fade-in to its final frame, and the fade-out then starts from the
          // alpha the toolbar has afterwards.
          vaShow.end();
          vaShow = null;
          startAlpha = toolbar.getAlpha();
        }
        vaHide = ValueAnimator.ofFloat(startAlpha, 0);
        vaHide.setDuration(DURATION);
        vaHide.setStartDelay(0);
        vaHide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            float value = (float) animation.getAnimatedValue();
            toolbar.setAlpha(value);

            // Only the final frame makes the bar GONE, so a cancelled fade-out leaves it visible.
            if (value == 0f) {
              vaHide = null;
              toolbar.setVisibility(View.GONE);
            }
          }
        });
        if (!vaHide.isStarted()) {
          vaHide.start();
        }
      }
    }
  }
}
