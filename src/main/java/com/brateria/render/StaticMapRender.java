/*
 * Each request first checks an in-memory LRU cache, then the disk cache on a single background
 * thread. It queues a fresh render only when no stored snapshot is at least as new as the post's
 * update time. Renders run one at a time on one shared MapView, and the working field marks the
 * render in progress. The queue, the memory cache and working change only on the main thread,
 * through mainHandler. A render draws the path and pin, waits for the map (and any marker icon) to
 * load, then composes the snapshot with the view's drawing cache off the main thread.
 */
package com.brateria.render;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.brateria.model.Post;
import com.brateria.model.map.MapPin;
import com.brateria.model.map.PostMap;
import com.brateria.ui.util.CenterPlaceholderDrawable;
import com.brateria.util.BitmapUtils;
import com.brateria.util.ExecutorUtils;
import com.brateria.util.GsonUtils;
import com.brateria.util.Log;
import com.brateria.util.TaggedLog;
import com.brateria.util.ViewUtils;

import im.dasher.R;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * <p>Renders a {@link PostMap} as a static image preview, using a {@link MapView} to render a live map
 * and taking its snapshot.</p>
 *
 * <p>Call {@link #processMap(Post, JsonObject, String, Date, ImageView)} with the image view that shows the
 * preview. Snapshots are cached in memory and on disk; requests made while a map is being rendered are
 * queued and processed once the previous one finishes.</p>
 */
public class StaticMapRender {

  private static final Gson gson = GsonUtils.uniqueInstance();
  /**
   * One thread runs disk loads and snapshot compositing in submission order, keeping both off the
   * main thread.
   */
  private static final Executor backgroundExecutor = ExecutorUtils.namedSingleThreadExecutor("staticMapRender");
  private static final TaggedLog log = TaggedLog.of(StaticMapRender.class);

  private final MapView mapView;
  private final int pointMarkerOptionsColor;

  /**
   * Pending renders keyed by post uuid. A repeat request for a uuid replaces its value but keeps
   * the original queue position, since re-putting a key does not change LinkedHashMap insertion
   * order.
   */
  private final LinkedHashMap<String, MapToRender> renderQueue;
  /**
   * Bound to the constructor's thread, so the constructor must run on a Looper thread; every later
   * post lands there.
   */
  private final Handler mainHandler;
  private final MapSnapshotImageCache diskCache;
  private final MemoryCache memCache;
  /**
   * Posted rather than calling processNext inline, so the next render starts only after the
   * current message has finished.
   */
  private final Runnable doProcessNext = new Runnable() {
    @Override
    public void run() {
      processNext();
    }
  };

  private final MapPostsIconsPathsManager mMapPostsIconsPathsManager;

  /**
   * Render in progress, or null when idle; processNext starts a new render only while this is
   * null.
   */
  private MapToRender working;
  /**
   * Holds each RenderMarkersAsyncDone from registration until its onActionDone removes it, keeping
   * the listener strongly reachable. It is synchronized so concurrent adds and removes are
   * serialized.
   */
  private final Set<MapPostsIconsPathsManager.AsyncActionListener> markersIconsListenerRetainSet;

  public StaticMapRender(Context ctx, MapView mapView, MapSnapshotImageCache diskCache) {
    this.mapView = mapView;
    this.pointMarkerOptionsColor = ctx.getResources().getColor(R.color.point_marker_options);

    this.renderQueue = new LinkedHashMap<>(16);
    this.mainHandler = new Handler();
    this.diskCache = diskCache;
    this.memCache = new MemoryCache();
    this.working = null;
    this.mMapPostsIconsPathsManager = new MapPostsIconsPathsManager(null, ctx);
    this.markersIconsListenerRetainSet = Collections.synchronizedSet(new HashSet<MapPostsIconsPathsManager.AsyncActionListener>());
  }

  /**
   * Must be called on the main thread, since it sets the image view directly. The memory entry or
   * a placeholder shows at once. The background task may then show a disk entry and, if that is
   * absent or older than postUpdatedAt, queue a render whose callback replaces the image.
   */
  public void processMap(final Post post, final JsonObject postMapJson, final String postUuid, final Date postUpdatedAt, final ImageView target) {
    BitmapDiskCache.Entry memEntry = memCache.get(postUuid);
    if (memEntry != null) {
      target.setImageBitmap(memEntry.bitmap);
      // Example: an entry cached at t=5 with the post updated at t=4 or t=5 gives <= 0, so the
      // cached image is final. An update at t=6 shows it only as a preview and falls through to
      // the disk check and a re-render.
      if (postUpdatedAt.compareTo(memEntry.at) <= 0) {
        log.d("loaded from mem '%s'", postUuid);
        return;
      } else {
        log.d("previewed from mem '%s'", postUuid);
      }
    } else {
      final Resources res = target.getResources();
      target.setImageDrawable(new CenterPlaceholderDrawable(
          ViewUtils.getDrawable(res, R.drawable.placeholder_map), res.getColor(R.color.placeholder_bg)));
    }

    // Created before the background hop; the disk preview and the eventual render both deliver
    // through this same callback.
    final LoadedCallback cb = newLoadedCallback(target);
    executeBg(new Runnable() {
      @Override
      public void run() {
        final BitmapDiskCache.Entry diskEntry = diskCache.load(postUuid);
        // A missing disk entry always needs a render; otherwise only a post updated after the
        // stored time does.
        final boolean needsUpdate = diskEntry != null ? postUpdatedAt.compareTo(diskEntry.at) > 0 : true;
        if (diskEntry != null) {
          // Image and cache updates are posted to the main thread, the only thread that touches
          // memCache.
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              log.d("%s from disk '%s'", needsUpdate ? "previewed" : "loaded", postUuid);
              cb.onSnapshotReady(diskEntry.bitmap);
              memCache.put(postUuid, diskEntry);
            }
          });
        }

        if (needsUpdate) {
          log.d("queueing update '%s'", postUuid);
          // JSON is parsed here on the background thread; processMapToRender checks postMap for
          // null before drawing from it.
          final MapToRender mr = new MapToRender(post, gson.fromJson(postMapJson, PostMap.class),
              postUuid, postUpdatedAt, cb);
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              renderQueue.put(postUuid, mr);
              // Starts this render only if nothing is working; otherwise it waits until the
              // running render finishes and calls processNext.
              processNext();
            }
          });
        }
      }
    });
  }

  private void processNext() {
    if (working == null) {
      // Takes the oldest entry, since LinkedHashMap iterates in insertion order, and dequeues it
      // by removing through the iterator.
      Iterator<Map.Entry<String, MapToRender>> it = renderQueue.entrySet().iterator();
      if (it.hasNext()) {
        working = it.next().getValue();
        it.remove();
      }

      if (working != null) {
        processMapToRender(working);
      }
    }
  }

  private void processMapToRender(final MapToRender mapToRender) {
    log.d("dequed update '%s'", mapToRender.postUuid);
    mapView.getMapAsync(new OnMapReadyCallback() {
      @Override
      public void onMapReady(GoogleMap googleMap) {
        // The MapView is shared, so clearing drops the previous render's path and marker before
        // this one is drawn.
        googleMap.clear();

        final MarkerOptions markerOptions = new MarkerOptions();
        if (mapToRender.postMap != null && mapToRender.postMap.getPath() != null) {
          renderPath(mapToRender.post, mapToRender.postMap, mapToRender,
              googleMap, markerOptions);
        }
        if (mapToRender.postMap != null) {
          MapPin pinToUse = mMapPostsIconsPathsManager.pinToUse(mapToRender.postMap);
          if (pinToUse != null) {
            Marker marker = renderPin(pinToUse, mapToRender,
                  googleMap, markerOptions);
            // A stored marker makes onMapLoaded wait for the icon manager before taking the
            // snapshot; without one the snapshot is taken directly.
            mapToRender.marker = marker;
          }
        }

        // The snapshot is only taken once the map reports it has loaded; the callback unregisters
        // itself there.
        googleMap.setOnMapLoadedCallback(new RenderOnMapLoadedCallback(mapToRender));
      }
    });
  }

  private Marker renderPin(MapPin pin, MapToRender mapToRender,
      GoogleMap googleMap, MarkerOptions markerOptions) {
    // The position is read as [latitude, longitude]. A null array or any other length draws
    // nothing and returns null, so no icon wait happens.
    final double[] pos = pin.getPosition();
    // Add the marker and move the camera to the pin's position
    if (pos != null && pos.length == 2) {
      final LatLng latLng = new LatLng(pos[0], pos[1]);
      Marker marker = addMarkerToMap(googleMap, markerOptions, latLng);

      // Zoom is truncated to an int, e.g. 14.7 becomes 14.
      googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, mapToRender.postMap.getZoom().intValue()));

      return marker;
    }

    return null;
  }

  private void renderPath(Post post, final PostMap postMap, MapToRender mapToRender,
      GoogleMap googleMap, MarkerOptions markerOptions) {
    googleMap.addPolyline(mMapPostsIconsPathsManager.generatePolylineForPathVertex(post, postMap, null,
        mapToRender.postMap.getPath()));
  }

  private Marker addMarkerToMap(GoogleMap googleMap,
      MarkerOptions markerOptions, LatLng latLng) {
    // The shared options object is mutated in place, so its position and icon carry into any later
    // marker added with it. Hue 0 selects the red default marker.
    markerOptions.position(latLng)
    .draggable(true)
    .icon(BitmapDescriptorFactory.defaultMarker(0.0F));

    return googleMap.addMarker(markerOptions);
  }

  /**
   * Returns null if Maps initialization fails or getMapAsync throws a NullPointerException, so
   * callers must handle a missing view. Both initialization and the view use the application
   * context rather than the caller's.
   */
  public static MapView createMapView(Context context, Bundle savedInstanceState) {
    Context app = context.getApplicationContext();
    try {
      MapsInitializer.initialize(app);
    } catch (Exception e) {
      Log.e("MapRender", "MapsInitializer error", e);
      return null;
    }

    final GoogleMapOptions options = new GoogleMapOptions();
    options.mapType(1);
    options.scrollGesturesEnabled(false);
    MapView mapView = new MapView(app, options);
    mapView.onCreate(savedInstanceState);

    try {
      mapView.getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
          googleMap.getUiSettings().setZoomControlsEnabled(false);
        }
      });
    } catch (NullPointerException e) {
      Log.e("MapRender", "getMapAsync() error", e);
      return null;
    }

    return mapView;
  }

  /**
   * API 12 and up get the subclass that can drop its view on detach; older versions keep the view
   * for the callback's lifetime.
   */
  private static LoadedCallback newLoadedCallback(ImageView target) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? new LoadedCallbackHoneycombMr1(target) : new LoadedCallback(target);
  }

  private static void executeBg(Runnable outAction) {
    backgroundExecutor.execute(outAction);
  }

  private static class MemoryCache {
    /**
     * The budget is 16,000,000 bytes as measured by sizeOf. A 500x400 ARGB_8888 snapshot counts
     * 800,000 bytes, so about 20 such entries fit before the least recently used ones are evicted.
     */
    private final LruCache<String, BitmapDiskCache.Entry> bitmapCache = new LruCache<String, BitmapDiskCache.Entry>(4_000_000 * 4) {
      @Override
      protected int sizeOf(String key, BitmapDiskCache.Entry entry) {
        // Entries without a bitmap add no weight toward the budget.
        return entry.bitmap != null ? byteCount(entry.bitmap) : 0;
      }
    };

    public BitmapDiskCache.Entry get(String uuid) {
      return bitmapCache.get(uuid);
    }

    public void put(String uuid, BitmapDiskCache.Entry entry) {
      bitmapCache.put(uuid, entry);
    }

    private static int byteCount(Bitmap bitmap) {
      int bytes = BitmapUtils.byteCount(bitmap);
      if (bytes < 0) {
        // Size unknown, count it as 512kb.
        bytes = 512 * 1024;
      }
      return bytes;
    }
  }

  private static class LoadedCallback implements GoogleMap.SnapshotReadyCallback {
    protected ImageView target;

    LoadedCallback(ImageView target) {
      this.target = target;
    }

    @Override
    public void onSnapshotReady(Bitmap snapshot) {
      // Target is null once the subclass has seen the view detach; the bitmap is then recycled
      // rather than set.
      if (target != null) {
        target.setImageBitmap(snapshot);
      } else {
        snapshot.recycle();
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  private static class LoadedCallbackHoneycombMr1
      extends LoadedCallback
      implements View.OnAttachStateChangeListener {

    LoadedCallbackHoneycombMr1(ImageView target) {
      super(target);
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    /**
     * Unregisters and clears target, so a render that finishes later recycles its bitmap instead
     * of setting it on a detached view.
     */
    @Override
    public void onViewDetachedFromWindow(View v) {
      target.removeOnAttachStateChangeListener(this);
      target = null;
    }
  }

  /**
   * One queued render. marker is filled in during drawing and tells onMapLoaded whether to wait
   * for icons; loadedCallback receives the final image.
   */
  class MapToRender {
    Post post;
    PostMap postMap;
    String postUuid;
    Date postUpdatedAt;
    LoadedCallback loadedCallback;
    Marker marker;

    MapToRender(Post post, PostMap postMap, String postUuid, Date postUpdatedAt, LoadedCallback loadedCallback) {
      this.post = post;
      this.postMap = postMap;
      this.postUuid = postUuid;
      this.postUpdatedAt = postUpdatedAt;
      this.loadedCallback = loadedCallback;
    }
  }

  class RenderOnMapLoadedCallback implements GoogleMap.OnMapLoadedCallback {
    private MapToRender mapToRender;

    RenderOnMapLoadedCallback(MapToRender mapToRender) {
      this.mapToRender = mapToRender;
    }

    @Override
    public void onMapLoaded() {
      // Removing the callback keeps later load events on the shared map from triggering another
      // snapshot for this request.
      GoogleMap googleMap = mapView.getMap();
      googleMap.setOnMapLoadedCallback(null);
      log.d("onLoaded '%s'", mapToRender.postUuid);

      if (mapToRender.marker == null) {
        log.d("direct snapshot call on '%s'", mapToRender.postUuid);
        googleMap.snapshot(new RenderSnapshotReadyCallback(mapToRender));
      } else {
        RenderMarkersAsyncDone renderingDoneCallback = new RenderMarkersAsyncDone(mapToRender);
        markersIconsListenerRetainSet.add(renderingDoneCallback);
        log.d("delayed snapshot call on '%s' by icons+paths manager", mapToRender.postUuid);
        // The snapshot is deferred until the manager finishes setting the marker icon, so the
        // image includes that icon; the pin is looked up again from postMap here.
        mMapPostsIconsPathsManager.setupMarkerIconBitmapDescriptor(mapToRender.post, mMapPostsIconsPathsManager.pinToUse(mapToRender.postMap), mapToRender.postMap, mapToRender.marker, true, renderingDoneCallback);
      }
      log.d("ending onMapLoaded for '%s'", mapToRender.postUuid);
    }

  }

  class RenderMarkersAsyncDone implements MapPostsIconsPathsManager.AsyncActionListener {
    MapToRender mapToRender;
    RenderMarkersAsyncDone(MapToRender mapToRender) {
      this.mapToRender = mapToRender;
    }

    @Override
    public void onActionDone() {
      // Removed first, releasing the retained listener once the icon work has reported done.
      markersIconsListenerRetainSet.remove(this);
      log.d("onActionDone for '%s' calling snapshot now", mapToRender.postUuid);
      mapView.getMap().snapshot(new RenderSnapshotReadyCallback(mapToRender));
      log.d("snapshot called on '%s'", mapToRender.postUuid);
    }
  }

  class RenderSnapshotReadyCallback implements GoogleMap.SnapshotReadyCallback {
    private MapToRender mapToRender;

    RenderSnapshotReadyCallback(MapToRender mapToRender) {
      this.mapToRender = mapToRender;
    }

    @Override
    public void onSnapshotReady(final Bitmap snapshot) {
      log.d("onSnapshot '%s'", mapToRender.postUuid);
      // The view owns its drawing cache, so it is copied at once as an immutable bitmap. If no
      // cache is available, bitmap stays null.
      mapView.setDrawingCacheEnabled(true);
      final Bitmap drawingCache = mapView.getDrawingCache();
      final Bitmap bitmap = drawingCache != null ? drawingCache.copy(drawingCache.getConfig(), false) : null;
      // Draw the snapshot and the map view's drawing cache into a new bitmap in the background
      executeBg(new Runnable() {
        @Override
        public void run() {
          boolean posted = false;
          try {
            // Output size and config follow the drawing-cache copy, with the snapshot drawn first
            // and the drawing cache on top. If bitmap is null this throws, and the catch skips the
            // render so the queue keeps moving.
            final Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(snapshot, new Matrix(), null);
            canvas.drawBitmap(bitmap, 0, 0, null);

            // Delivery, the memory-cache update and the queue advance happen together on the main
            // thread.
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                log.d("loaded from mapView '%s'", mapToRender.postUuid);
                mapToRender.loadedCallback.onSnapshotReady(bmOverlay);
                memCache.put(mapToRender.postUuid, new BitmapDiskCache.Entry(mapToRender.postUpdatedAt, bmOverlay));
                working = null;
                mainHandler.post(doProcessNext);
              }
            });
            // Marks that the main-thread reset is queued. A later failure in the disk save must
            // not post a second reset, which could clear working while the next render is already
            // running.
            posted = true;

            String uuid = mapToRender.postUuid;
            // The disk save runs after delivery is posted, so a slow or failing write does not
            // delay the image.
            diskCache.save(uuid, new BitmapDiskCache.Entry(mapToRender.postUpdatedAt, bmOverlay));
          } catch (Exception e) {
            Log.e("MapRender", "Error using/taking the map snapshot", e);
            if (!posted) {
              mainHandler.post(new Runnable() {
                @Override
                public void run() {
                  working = null;
                  mainHandler.post(doProcessNext);
                }
              });
            }
          }
        }
      });
    }
  }
}
