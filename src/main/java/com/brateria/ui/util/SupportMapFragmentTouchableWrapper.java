/*
 * Wraps a map view in a FrameLayout that watches every touch passing through it. When the time
 * from ACTION_DOWN to ACTION_UP exceeds SCROLL_TIME, it tells the listener, which must be the
 * Context given to the constructor. All events still reach the wrapped view.
 */
package com.brateria.ui.util;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SupportMapFragmentTouchableWrapper extends FrameLayout {
  private static final long SCROLL_TIME = 200L;
  private long lastTouched = 0L;

  public SupportMapFragmentTouchableWrapper(Context context) {
    super(context);

    // A context that does not implement the listener fails here, at construction, rather than on
    // the first touch.
    try{
    	updateMapAfterUserInterection = (MapUpdateAfterUserInteractionListener)context;
    } catch (final ClassCastException e) {
      throw new ClassCastException(context.toString()
    		  + " must implement UpdateMapAfterUserInteraction");
    }
    
  }
 
public interface MapUpdateAfterUserInteractionListener {
	void onMapUpdateAfterUserInteraction();
}
  
  private MapUpdateAfterUserInteractionListener updateMapAfterUserInterection;

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
        lastTouched = SystemClock.uptimeMillis();
        break;
      case MotionEvent.ACTION_UP:
        final long now = SystemClock.uptimeMillis();
        // The comparison is strict: with down at 1000 ms and up at 1250 ms, 250 > 200 notifies,
        // while a gap of 200 ms or less does not.
        if (now - lastTouched > SCROLL_TIME) {
      	updateMapAfterUserInterection.onMapUpdateAfterUserInteraction();
      }
        break;

      default:
        break;
    }
    // Passing every event on keeps the map's own gestures working.
    return super.dispatchTouchEvent(event);
  }
}
