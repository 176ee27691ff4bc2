/*
 * Supplies Google MapView instances for PostMap items, keeping at most maxViewMapsCount of them
 * alive and recycling the least recently used one once that limit is reached. getMapViewInternal
 * looks a PostMap up in an LruCache and creates a new MapView while there is room. When the cache
 * is full, it trims the cache so the evicted view lands in the reuse queue, then re-centres that
 * view for the new PostMap. A second map tracks the live views so the host's lifecycle callbacks
 * can be forwarded to each of them, and onCreate also records the Bundle used by views created
 * later.
 */
package com.brateria.render;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.brateria.model.map.PostMap;
import com.brateria.util.Log;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;

public class MapViewManager{
	
	/**
	 * Upper bound on live MapViews; it is also the LRU size, since LruCache counts each entry as 1
	 * by default.
	 */
	private int maxViewMapsCount;
	/**
	 * Held weakly so the manager does not keep the Context alive; the view-producing methods
	 * return null once it is gone.
	 */
	private WeakReference<Context> contextRef;
	/**
	 * Mirrors the LRU contents so lifecycle calls can be forwarded; entryRemoved drops evicted
	 * keys from it.
	 */
	private Map<PostMap, MapView> mapsViewsByPostMap;
	/**
	 * Evicted MapViews wait here until the next full-cache request takes one.
	 */
	private Queue<MapView> mapsViewsToReuse;
	/**
	 * Passed to onCreate of each newly built MapView; replaced whenever onCreate is forwarded.
	 */
	private Bundle latestSavedInstanceState;
	private LruCacheTellsRemoval mapsViewsLruCache;
	
	public MapViewManager(Context context, int maxViewMapsCount, Bundle savedInstanceState){
		this.maxViewMapsCount = maxViewMapsCount;
		mapsViewsLruCache = new LruCacheTellsRemoval(maxViewMapsCount);
		contextRef = new WeakReference<Context>(context);
		mapsViewsByPostMap = new WeakHashMap<PostMap, MapView>(maxViewMapsCount);
		mapsViewsToReuse = new LinkedList<MapView>();
		latestSavedInstanceState = savedInstanceState;
	}
	
	/**
	 * Wraps the view in a RelativeLayout 400 pixels tall that fills its parent's width, with the
	 * child anchored top-left and filling it; error TextViews are wrapped the same way.
	 * FILL_PARENT is the deprecated name, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	public View getMapView(final PostMap postMap){
		View result = null;
		Context context = contextRef.get();
		if(context == null){
			return null;
		}
		
		View mapView = getMapViewInternal(postMap);
		if(mapView != null)
		{
			final RelativeLayout relativeLayout = new RelativeLayout(context);
			relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 400));
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			relativeLayout.addView(mapView, layoutParams);
			result = relativeLayout;
		}
		return result;
	}
	
	public View getMapViewInternal(final PostMap postMap){
		View result = null;
		Context context = contextRef.get();
		if(context == null){
			return null;
		}
		// A hit also marks the entry most recently used; the view is detached from its previous
		// wrapper so getMapView can add it to a new one.
		MapView cachedMapView = mapsViewsLruCache.get(postMap);
		if(cachedMapView != null){
			Log.d("MapViewMapManager","Already existed PostMap:" + postMap);
			result = cachedMapView;
			removeViewFromItsParent(cachedMapView);
		}else if (mapsViewsLruCache.size() < maxViewMapsCount  ){
			result = createMapView(postMap, context);
			// createMapView returns a TextView on errors; only views of type MapView are cached, so an
			// error view is rebuilt on the next call.
			if (result instanceof MapView) {
				//cache the map view
				synchronized(mapsViewsLruCache){
					mapsViewsLruCache.put(postMap, (MapView) result);
					mapsViewsByPostMap.put(postMap, (MapView) result);
				}
			}
		}else if(postMap.getCenter() == null || postMap.getCenter().length < 2){
			result = createMapView(postMap, context);
		}else{
			// Example with max 3 holding A, B, C and a request for D: trimToSize(2) evicts A,
			// entryRemoved queues A's MapView, poll returns it, and it is re-centred and stored
			// under D.
			mapsViewsLruCache.trimToSize(maxViewMapsCount - 1);
			//reuse old mapview
			result = mapsViewsToReuse.poll();
			result = updateMapView(postMap, (MapView)result);
			// Same lock as the eviction callback, which synchronizes on this cache instance, so
			// the LRU and the lifecycle map change together.
			synchronized(mapsViewsLruCache){
				mapsViewsLruCache.put(postMap, (MapView) result);
				mapsViewsByPostMap.put(postMap, (MapView) result);
			}
		}
		return result;
	}
	
	private void removeViewFromItsParent(View view){
		ViewParent parent = view.getParent();
		if(parent != null && parent instanceof ViewGroup ){
			((ViewGroup) parent).removeView(view);
		}
	}
	
	/**
	 * Reuses a recycled view: detaches it, clears its old markers and moves the camera to the new
	 * centre at postMap.getZoom(); callers reach it only when getCenter() has at least two values.
	 */
	private View updateMapView (PostMap postMap, MapView mapView){
		Log.d("MapViewMapManager", "updateMapView PostMap:" + postMap);
		removeViewFromItsParent(mapView);
		GoogleMap googleMap = mapView.getMap();
		googleMap.clear();
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
        MarkerOptions options = new MarkerOptions();
		LatLng position = new LatLng(postMap.getCenter()[0], postMap.getCenter()[1]);
		options.position(position).draggable(true).icon(BitmapDescriptorFactory.defaultMarker(0.0f));
		builder.include(position);
		googleMap.addMarker(options);
		// Same zoom source as createMapView: postMap.getZoom().
		float zoomLevel = postMap.getZoom();
		googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(position, zoomLevel));
		return mapView;
	}
	
	private View createMapView(final PostMap postMap, Context context) {
		Log.d("MapViewMapager", "createMapView PostMap:" + postMap);
		View view = null;
		try{
			// An initialization failure yields an error TextView instead of a map.
			MapsInitializer.initialize(context);
		}catch(Exception e){
			Log.e("MapViewManager", "", e);
			view = new TextView(context);
			((TextView)view).setText("Error Initializing Maps");
			return view;
		}
		if(postMap.getCenter() != null && postMap.getCenter().length >= 2 ){
			GoogleMapOptions options = new GoogleMapOptions();
			options.mapType(1);
			options.scrollGesturesEnabled(true);
			// Initial camera at the centre with zoom 14 and no tilt or bearing; the moveCamera
			// call below then applies the PostMap's own zoom.
			options.camera(new CameraPosition(
					new LatLng(postMap.getCenter()[0], postMap.getCenter()[1]),
					14,
					0,
					0
					));
			MapView mapView = new MapView(context, options);
			view = mapView;
			// onCreate runs before getMap() so the map is available; it receives the last saved
			// state the manager has seen.
			mapView.onCreate(latestSavedInstanceState);
			
			GoogleMap googleMap = mapView.getMap();
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
	        MarkerOptions opts = new MarkerOptions();
			LatLng position = new LatLng(postMap.getCenter()[0], postMap.getCenter()[1]);
			
			opts.position(position).draggable(true).icon(BitmapDescriptorFactory.defaultMarker(0.0f));
			builder.include(position);
			
			googleMap.addMarker(opts);
			int zoomLevel = postMap.getZoom();
			googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(position, zoomLevel));
			
		}else{
			view = new TextView(context);
			((TextView)view).setText("Map without center Error");
		}
		return view;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		latestSavedInstanceState = savedInstanceState;
		Log.d("MapViewManager", "onCreate");
        // Only views still in the LRU get lifecycle calls; evicted views waiting in the reuse
        // queue are skipped.
        for(MapView mapView : mapsViewsByPostMap.values()){
        	mapView.onCreate(savedInstanceState);
        }
    }
    
    public void onResume() {
    	Log.d("MapViewManager", "onResume");
    	for(MapView mapView : mapsViewsByPostMap.values()){
        	mapView.onResume();
        }
    }
    
    public void onDestroy() {
    	Log.d("MapViewManager", "onDestroy");
        for(MapView mapView : mapsViewsByPostMap.values()){
        	mapView.onDestroy();
        }
    }
    
    public void onPause() {
    	Log.d("MapViewManager", "onPause");
        for(MapView mapView : mapsViewsByPostMap.values()){
        	mapView.onPause();
        }
    }

    public void onLowMemory() {
    	Log.d("MapViewManager", "onLowMemory");
        for(MapView mapView : mapsViewsByPostMap.values()){
        	mapView.onLowMemory();
        }
    }
    
    public void onSaveInstanceState(Bundle outState) {
    	Log.d("MapViewManager", "onSaveInstanceState");
    	for(MapView mapView : mapsViewsByPostMap.values()){
        	mapView.onSaveInstanceState(outState);
        }
    }
    
    /**
     * Moves evicted views into the reuse queue. entryRemoved also fires for replacements and
     * explicit removals, and the evicted flag filters those out.
     */
    private class LruCacheTellsRemoval extends LruCache<PostMap, MapView>{

		public LruCacheTellsRemoval(int maxSize) {
			super(maxSize);
		}
		
		@Override
		protected void entryRemoved(boolean evicted, PostMap key, MapView oldValue,
				MapView newValue) {
			super.entryRemoved(evicted, key, oldValue, newValue);
			if(evicted){
				// Locks this cache, the same object the outer class synchronizes on.
				synchronized(this){
					mapsViewsByPostMap.remove(key);
					if(oldValue != null){
						mapsViewsToReuse.add(oldValue);
					}
					Log.d("MapViewMapManager", "entryRemoved PostMap:" + key + " MapView:" + oldValue );
				}
			}
		}
		
	}
}
