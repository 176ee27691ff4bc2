/*
 * Shows one channel's recent posts on a Google map, with one marker and path polylines per post,
 * and keeps them in step with bus updates. onStart registers on the bus and requests the map.
 * onMapReady centres on the last stored location and syncs the current user. The first
 * UserSelfEvent starts subscription and channel-posts syncs, and each matching ChannelPostsUpdate
 * is converted by a task that calls onPostMaps. onPostMaps diffs against usedPostMaps, draws,
 * moves or removes markers, then fetches another page or frames the camera. The user's own active
 * on-my-way path is also extended live from my-location fixes, and the composer bar starts and
 * stops location sharing.
 */
package com.brateria.ui;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.Gson;
import com.brateria.data.ChannelPostsUpdateToPostMapsTask;
import com.brateria.data.PostManager;
import com.brateria.data.SubscriptionManager;
import com.brateria.data.UserSelfManager;
import com.brateria.location.BackgroundLocationService;
import com.brateria.model.Channel;
import com.brateria.model.Post;
import com.brateria.model.Template;
import com.brateria.model.UserSelf;
import com.brateria.model.bus.ChannelPostsUpdate;
import com.brateria.model.bus.SubscriptionEvent;
import com.brateria.model.bus.UserSelfEvent;
import com.brateria.model.map.MapPin;
import com.brateria.model.map.PathVertex;
import com.brateria.model.map.PostMap;
import com.brateria.render.MapPostsIconsPathsManager;
import com.brateria.ui.compose.ComposerBarOmw;
import com.brateria.ui.util.ActivityCompat;
import com.brateria.ui.util.LocationServiceManager;
import com.brateria.ui.util.PostsUtils;
import com.brateria.ui.util.SupportMapFragmentTouchableWrapper;
import com.brateria.util.GsonUtils;
import com.brateria.util.Log;
import com.brateria.util.LogUtils;
import com.brateria.util.PermissionUtils;
import com.brateria.util.StringUtils;
import com.brateria.widget.DasherActionBar;
import com.squareup.otto.Subscribe;

import im.dasher.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.functions.Action1;

/**
 * Acts as its own listener for permission results, map readiness, converted post maps and user
 * camera moves; its bus subscriptions are live only between onStart and onStop.
 */
public class ChannelMapActivity extends ActivityCompat
        implements
            android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback,
            OnMapReadyCallback,
            ChannelPostsUpdateToPostMapsTask.ToPostMapsListener,
            SupportMapFragmentTouchableWrapper.MapUpdateAfterUserInteractionListener    {

    /**
     * Used for error logs and the rx log actions, while log() writes under a literal tag instead.
     */
    private static final String TAG = ChannelMapActivity.class.getName();

    /**
     * Zoom for the first camera move to the last known location and for centring on a single
     * position.
     */
    private static final float ZOOM_DEFAULT = 14;

    /**
     * Passed to ChannelPostsUpdateToPostMapsTask as a maximum age in milliseconds; 1000*60*60*24
     * is 86,400,000, well inside int range.
     */
    private static final int MAX_AGE = 1000 * 60 * 60 * 24; // 1 day

    /**
     * Required: mChannelUuid.equals is called on every bus event, so a missing extra makes those
     * handlers fail.
     */
    public static final String EXTRA_CHANNEL_UUID = "channelUuid";

    /**
     * Becomes mSpecialPostUuid, whose post gets the special icon, drives camera centring and is
     * kept when absent from an update; many calls do mSpecialPostUuid.equals, so it must be
     * present.
     */
    public static final String EXTRA_POST_UUID = "postUuid";

    /**
     * Each post gets at most one marker, so its marker list starts with room for one; the
     * live-location code also sizes a two-point list as this plus one.
     */
    public static final int POST_MARKERS_ARRAY_CAPACITY = 1;
    public static final int TARGETS_RETAIN_MAP_INITIAL_CAP = 12;

    private PostManager postManager = null;

    private SubscriptionManager subscriptionManager = null;

    private UserSelfManager userSelfManager = null;

    private String mChannelUuid;
    private String mSpecialPostUuid;

    /**
     * Markers added since the bounds builder was last reset; closeLatLngBoundsAndPositionCamera
     * fits bounds only when this is above 1, then resets it to 0.
     */
    private int mPostsAddedToMapCount = 0;

    private DasherActionBar mDasherActionBar;

    /**
     * Where the camera centres: the special post's marker, or the live fix when the special post
     * is the user's own on-my-way post.
     */
    private LatLng mPositionToCenter = null;

    private UserSelf userSelf;
    private Post mSpecialPost;
    private PostMap mSpecialPostMap;
    private GoogleMap mMap;
    /**
     * Collects marker positions and path points for one render pass; created lazily in onPostMaps
     * and nulled once the camera is positioned, and OnPostRetrievedAction does nothing while it is
     * null.
     */
    private LatLngBounds.Builder mLatLngBoundsBuilder;

    private MapPostsIconsPathsManager mMapPostsIconsPathsManager = null;

    /**
     * The user's own active "message_onmyway" post and its map; GMapOnLocationListener extends
     * this post's path with each new fix.
     */
    private Post mCurrentSelfOmwPost;
    private PostMap mCurrentSelfOmwPostMap;

    /**
     * Set once by the touch wrapper callback and never cleared, so after any user gesture no
     * automatic camera move happens again.
     */
    private boolean userHasMovedCamera = false;
    /**
     * Makes the bounds-fit or zoom move happen at most once per activity instance; later passes
     * only pan.
     */
    private boolean codeHasZoomedCamera = false;

    private RuntimePermissionHelper locationPermHelper;
    private GMapOnLocationListener onLocationChangeListener = null;
    private LocationServiceManager locationServiceManager = null;
    private LocationServiceManagerCallbacks locationServiceManagerCallbacks = null;

    private ComposerBarOmw composerBarOmw;
    private ComposerBarOmwCallbacks composerBarOmwCallbacks = new ComposerBarOmwCallbacks();

    /**
     * Posts currently drawn, keyed by post uuid, each with the PostMap used to draw it so
     * filterChanged can spot changes; null until the first render.
     */
    private Map<String, PostMapAndMarker> usedPostMaps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If super.onCreate left the activity finishing, none of the fields below are set up.
        if (!isFinishing()) {
            log("onCreate");
            setContentView(R.layout.activity_channel_map);

            mChannelUuid = getIntent().getStringExtra(EXTRA_CHANNEL_UUID);
            mSpecialPostUuid = getIntent().getStringExtra(EXTRA_POST_UUID);
            postManager = app().deps().postManager();
            subscriptionManager = app().deps().subscriptionManager();
            userSelfManager = app().deps().userSelfManager();
            locationServiceManagerCallbacks = new LocationServiceManagerCallbacks();
            // The manager gets pin display details from the intent extras and the channel uuid,
            // and reports back through locationServiceManagerCallbacks.
            locationServiceManager = new LocationServiceManager(this, locationServiceManagerCallbacks, getMapPinHolderFromExtras(), mChannelUuid);
            // The helper guards fine location, showing the denied and help prompt strings against
            // the content view.
            locationPermHelper = new RuntimePermissionHelper(this, Manifest.permission.ACCESS_FINE_LOCATION, R.string.composer_location_permission_denied_prompt, R.string.composer_location_permission_help_prompt, findViewById(android.R.id.content));

            composerBarOmwCallbacks = new ComposerBarOmwCallbacks();
            composerBarOmw = new ComposerBarOmw(findViewById(android.R.id.content), composerBarOmwCallbacks);
            mDasherActionBar = DasherActionBar.getDasherActionBar(this, true);

            onLocationChangeListener = new GMapOnLocationListener();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // When the helper reports the location request granted, the my-location layer is turned on
        // if the map is already ready, and the start click that needed the permission is re-run.
        if (locationPermHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            if (mMap != null) mMap.setMyLocationEnabled(true);
            composerBarOmwCallbacks.onStartClicked();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with unregister in onStop, so bus events only arrive while the activity is
        // started.
        app().deps().buses().main().register(this);

        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.channel_map);
        // getMapAsync answers in onMapReady; being in onStart, onMapReady runs again after each
        // restart.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Without fine location permission the layer stays off until onRequestPermissionsResult
        // turns it on.
        if (PermissionUtils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            mMap.setMyLocationEnabled(true);
        }

        // Before any posts arrive, the camera starts on the last location stored by the background
        // service, if there is one.
        final BackgroundLocationService.LocationMini lastLocation =
                BackgroundLocationService.getLastLocation(this);
        if (lastLocation != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                            lastLocation.getLatitude(), lastLocation.getLongitude()),
                            ZOOM_DEFAULT));
        }

        // My-location fixes drive the live extension of the user's own on-my-way path.
        mMap.setOnMyLocationChangeListener(onLocationChangeListener);

        // Posted to the content view's queue so the sync starts after the current callback; its
        // result comes back as a UserSelfEvent.
        findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
                log("calling sync");
                userSelfManager.sync();
            }
        });

        // Started only once the map exists, and stopped in onStop.
        locationServiceManager.onStart();
    }

    @Subscribe
    public void onUserSelfEvent(UserSelfEvent event) {
        // Only the first event creates the icon and path manager and starts the channel sync;
        // later events just refresh userSelf. Rendering and isUserSelfPost both depend on this
        // having happened.
        if (userSelf == null) {
            userSelf = event.userSelf;
            mMapPostsIconsPathsManager = new MapPostsIconsPathsManager(userSelf, this);
            onStartAfterUserSelf();
        } else {
            userSelf = event.userSelf;
        }
    }

    /**
     * The subscription sync is answered by a SubscriptionEvent that sets the title, and the posts
     * sync by a ChannelPostsUpdate that feeds onPostMaps.
     */
    protected void onStartAfterUserSelf() {
        findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
                log("calling sync");
                subscriptionManager.subscriptionSync(mChannelUuid);
                postManager.channelPostsSync(mChannelUuid, true);
            }
        });
    }

    /**
     * Reads the extras "title", "color" (0 when absent), "urlIcon" and "label" into the holder the
     * location service manager uses for its pin.
     */
    private LocationServiceManager.MapPinExtrasHolder getMapPinHolderFromExtras() {
        final LocationServiceManager.MapPinExtrasHolder holder =
                new LocationServiceManager.MapPinExtrasHolder();

        final Intent intent = getIntent();
        holder.title = intent.getStringExtra("title");
        holder.color = intent.getIntExtra("color", 0);
        holder.imageUrl = intent.getStringExtra("urlIcon");
        holder.label = intent.getStringExtra("label");

        return holder;
    }

    @Override
    protected void onStop() {
        super.onStop();

        app().deps().buses().main().unregister(this);

        locationServiceManager.onStop();
    }

    /**
     * Prefixes the current thread id so UI-thread and background work can be told apart in the
     * log.
     */
    private void log(final String msg) {
        Log.d("ChannelMapActivity", "[" + Thread.currentThread().getId() + "] " + msg);
    }

    @Subscribe
    public void onChannelPostsUpdate(final ChannelPostsUpdate event) {
        // Updates for other channels are ignored.
        if (event.channelUuid.equals(mChannelUuid)) {
            log("onChannelPostsUpdate");
            // A new task per event filters the posts by MAX_AGE and the special post uuid and
            // hands its result to onPostMaps through this activity as listener.
            final ChannelPostsUpdateToPostMapsTask task =
                    new ChannelPostsUpdateToPostMapsTask(this, MAX_AGE, mSpecialPostUuid);
            task.execute(event);
        }
    }

    /**
     * Applies one batch of post maps: filterChanged removes stale drawings and splits the rest
     * into new and changed posts, new ones go to addPostMap, changed ones to updPostMap, and
     * unchanged ones are left alone.
     */
    private void renderMapFor(final Map<String, Pair<Post, PostMap>> newPostMaps) {

        // The first render clears anything already on the map and starts the record of drawn
        // posts.
        if (usedPostMaps == null) {
            usedPostMaps = new HashMap<>(newPostMaps.size());
            mMap.clear();
        }

        final FilterResult filterResult = filterChanged(newPostMaps);

        // One MarkerOptions is reused for every new post; addPostMap overwrites its position,
        // title and icon each time.
        final MarkerOptions pointMarkerOptions = new MarkerOptions();
        final Date now = new Date();

        log("renderMapFor - filterResult.newPosts " + filterResult.newPosts.size() + " filterResult.updPosts" + filterResult.updPosts.size());

        for (final String postUuid : filterResult.newPosts.keySet()) {
            final Pair<Post, PostMap> postPair = filterResult.newPosts.get(postUuid);
            addPostMap(pointMarkerOptions, now, postUuid, postPair.first, postPair.second);
        }

        for (final String postUuid : filterResult.updPosts.keySet()) {
            final Pair<Post, PostMap> postPair = filterResult.updPosts.get(postUuid);
            updPostMap(postPair.first, postPair.second);
        }
    }

    /**
     * Refreshes a drawn post in place: own on-my-way tracking, path polylines, marker position and
     * snippet; title and icon stay as first drawn.
     */
    private void updPostMap(final Post post, final PostMap pm) {

        final String postUuid = post.getUuid();

        // An active own on-my-way post becomes the one the live listener extends; if this post was
        // the tracked one and no longer qualifies, for example after expiring, tracking stops.
        if (isUserSelfOmw(post, pm, true)) {
            mCurrentSelfOmwPost = post;
            mCurrentSelfOmwPostMap = pm;
        } else if (mCurrentSelfOmwPost != null && mCurrentSelfOmwPost.getUuid().equals(postUuid)) {
            mCurrentSelfOmwPost = null;
            mCurrentSelfOmwPostMap = null;
        }

        if (usedPostMaps.containsKey(postUuid)) {

            final List<PathVertex> pathVertexList = pm.getPath();
            final List<Polyline> markerPaths = new ArrayList<>();

            final PostMapAndMarker postMapAndMarker = usedPostMaps.get(postUuid);
            // Old polylines are removed from the map before the new path is drawn, so the previous
            // route does not linger.
            if (postMapAndMarker.polylines != null) {
                for (final Polyline polyline : postMapAndMarker.polylines) {
                    polyline.remove();
                }
            }

            // The manager also adds the path points to the shared bounds builder.
            if (pathVertexList != null) {
                final List<Polyline> polylines =
                        drawPathVertexOnMap(post, pm, mLatLngBoundsBuilder, pm.getPath());
                markerPaths.addAll(polylines);
                postMapAndMarker.polylines = markerPaths;
            }

            // Only the first marker is moved, since a post gets at most one; the manager picks
            // which pin to use.
            if (postMapAndMarker.markers != null && !postMapAndMarker.markers.isEmpty()) {
                final com.google.android.gms.maps.model.Marker marker = postMapAndMarker.markers.get(0);
                final MapPin pinToUse = mMapPostsIconsPathsManager.pinToUse(pm);
                if (pinToUse != null) {
                    final String subtitleFrom = subtitleFrom(post, pm, pinToUse);
                    if (subtitleFrom != null) {
                        marker.setSnippet(subtitleFrom);
                    }

                    // A pin position is [latitude, longitude].
                    final LatLng positionToCenter = new LatLng(
                            pinToUse.getPosition()[0],
                            pinToUse.getPosition()[1]);

                    marker.setPosition(positionToCenter);

                    // A moved special post also moves the camera target for the next positioning.
                    if (mSpecialPostUuid.equals(postUuid)) {
                        log("(New postThatIsSpecial) positionToCenter changed to " + positionToCenter);
                        mPositionToCenter = positionToCenter;
                        mSpecialPostMap = pm;
                    }
                }
            }
        }
    }

    /**
     * Draws a new post's path and marker and records it in usedPostMaps. A pin without a usable
     * position but with a path is placed at the last path vertex. The record is kept even when no
     * marker was drawn, so filterChanged treats the post as drawn.
     */
    private void addPostMap(final MarkerOptions pointMarkerOptions, final Date now, final String postUuid, final Post post, final PostMap pm) {

        log("PostMap: " + pm);

        MapPin pin = pm.getPin();
        final List<PathVertex> path = pm.getPath();

        final List<com.google.android.gms.maps.model.Marker> addedMarkers = new ArrayList<>(POST_MARKERS_ARRAY_CAPACITY);

        if (isUserSelfOmw(post, pm, true)) {
            mCurrentSelfOmwPost = post;
            mCurrentSelfOmwPostMap = pm;
        } else if (mCurrentSelfOmwPost != null && mCurrentSelfOmwPost.getUuid().equals(post.getUuid())) {
            mCurrentSelfOmwPost = null;
            mCurrentSelfOmwPostMap = null;
        }

        // Stays null when the post has no path, which later code checks before removing or
        // extending polylines.
        List<Polyline> polylines = null;
        if (path != null) {
            polylines = new ArrayList<>();
            polylines.addAll(drawPathVertexOnMap(post, pm, mLatLngBoundsBuilder, pm.getPath()));
        }

        // A usable position has exactly two values, latitude and longitude.
        final boolean hasPinPosition = (pin != null && pin.getPosition() != null && pin.getPosition().length == 2);
        final boolean hasPath = (path != null && path.size() > 0);

        // Without a pin no marker is drawn, even when the post has a path.
        if (pin != null && (hasPinPosition || hasPath)) {

            if (!hasPinPosition) {
                if (!hasPath) {
                    // unlikely scenario
                    return;
                }
                // A copy keeps the PostMap's own pin unchanged; for example a path ending at
                // [40.1, -3.7] puts the marker at 40.1, -3.7.
                final MapPin newPin = pin.copy();
                final double[] lastPathCoordinates = path.get(path.size() - 1).getPosition();
                newPin.setPosition(new double[]{lastPathCoordinates[0], lastPathCoordinates[1]});
                pin = newPin;
            }
            final LatLng positionToCenter = new LatLng(
                    pin.getPosition()[0],
                    pin.getPosition()[1]);

            // The default icon depends on whether this is the special post.
            pointMarkerOptions
                    .position(positionToCenter)
                    .draggable(false)
                    .title(titleFrom(post, pin))
                    .icon(mMapPostsIconsPathsManager
                            .defaultMarkerIconBitmapDescriptor(post, pm, mSpecialPostUuid.equals(post.getUuid())));

            final String subtitleFrom = subtitleFrom(post, pm, pin);
            if (subtitleFrom != null) {
                pointMarkerOptions.snippet(subtitleFrom);
            }

            log("MARKER " + post.getUuid() + " ADD");

            final com.google.android.gms.maps.model.Marker markerAux = addMarkerToMap(mMap, pointMarkerOptions);

            // Counted even when addMarker returns null, so the bounds-fit test can count a marker
            // that was not placed.
            mPostsAddedToMapCount++;

            // The special post's marker position becomes the camera target.
            if (mSpecialPostUuid.equals(postUuid)) {
                log("(New postThatIsSpecial) positionToCenter changed to " + positionToCenter);
                mPositionToCenter = positionToCenter;
                mSpecialPostMap = pm;
            }

            if (markerAux != null) {

                addedMarkers.add(markerAux);

                // Only placed markers widen the bounds used to frame the camera.
                mLatLngBoundsBuilder.include(positionToCenter);

                Log.d("ChannelMapActivity", "Will download " + pin.getIcon());

                // The created marker goes to the manager, which sets up its icon from the pin; the
                // log line above says the icon is downloaded.
                mMapPostsIconsPathsManager.setupMarkerIconBitmapDescriptor(post, pin, pm, markerAux, mSpecialPostUuid.equals(postUuid), null);

            } else {
                Log.d("ChannelMapActivity", "markerAux was null");
            }

        }

        // The record keeps the map even with an empty marker list, so later diffs compare against
        // it.
        final PostMapAndMarker postMapAndMarker = new PostMapAndMarker(pm, addedMarkers, polylines);
        usedPostMaps.put(postUuid, postMapAndMarker);
    }

    /**
     * Uses the pin's subtitle when not blank (falling back to the post map's pin when none is
     * given); otherwise builds the elapsed time since the post's update, plus ", " and the speed
     * when there is one. Returns null if the update time cannot be parsed, and callers then leave
     * the snippet as it was.
     */
    public String subtitleFrom(final Post post, final PostMap postMap, final MapPin pin) {
        String subtitle = null;

        final MapPin actualPin = pin == null ? postMap.getPin() : pin;

        if (actualPin != null && !StringUtils.isBlank(actualPin.getSubtitle())) {
            subtitle = actualPin.getSubtitle();
        } else {
            try {
                final StringBuilder subtitleBuilder = new StringBuilder();
                subtitleBuilder.append(StringUtils.calculateElapsedTimeAgo(post.getUpdatedAt(), this));
                final String speedStr = speedStrFrom(postMap);
                if (speedStr != null) {
                    subtitleBuilder.append(", ").append(speedStr);
                }
                subtitle = subtitleBuilder.toString();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return subtitle;
    }

    /**
     * Speed comes only from the last path vertex; zero, negative or an empty or missing path gives
     * null, so no speed part is added.
     */
    private String speedStrFrom(final PostMap postMap) {
        String speedStr = null;
        final List<PathVertex> pathVertexList = postMap.getPath();
        if (pathVertexList != null && pathVertexList.size() > 0) {
            final double speed = pathVertexList.get(pathVertexList.size() - 1).getSpeed();
            if (speed > 0) {
                speedStr = StringUtils.stringLocalizedForSpeed(speed);
            }
        }
        return speedStr;
    }

    /**
     * The pin title wins when not blank; otherwise a user-location post shows its author's name,
     * and anything else gets no title.
     */
    public String titleFrom(final Post post, final MapPin pin) {
        String title = null;
        if (pin != null && !StringUtils.isBlank(pin.getTitle())) {
            title = pin.getTitle();
        } else if (PostsUtils.isUserLocationPost(post)) {
            title = post.getUser().getName();
        }
        return title;
    }

    /**
     * Splits a batch against what is drawn and removes stale drawings. It changes the incoming
     * map: posts already drawn are taken out, so what is left is returned as new. For example with
     * A, B and special S drawn and an update of A unchanged, B changed and active, and C, S is
     * kept, A is skipped, B is returned as updated and C as new.
     */
    private FilterResult filterChanged(final Map<String, Pair<Post, PostMap>> newPostMapPairMap) {

        log("onPostMaps - filter changed");

        final FilterResult filterResult = new FilterResult();

        final Map<String, Pair<Post, PostMap>> updPostMapPairMap = new HashMap<>();

        // With nothing drawn yet, the whole batch is new.
        if (usedPostMaps == null || usedPostMaps.isEmpty()) {
            filterResult.newPosts = newPostMapPairMap;
            filterResult.updPosts = new HashMap<>(0);
        } else {

            // remove no longer present or expired posts
            final Set<String> toRemove = new HashSet<>();

            for (final Map.Entry<String, PostMapAndMarker> currentPostEntry : usedPostMaps.entrySet()) {
                final String currentPostUuid = currentPostEntry.getKey();
                if (!newPostMapPairMap.containsKey(currentPostUuid)) {
                    // The special post keeps its drawing even when an update leaves it out.
                    if (!mSpecialPostUuid.equals(currentPostUuid)) {
                        log("filterChanged - remove post: " + currentPostUuid + " and MARKER because it is not in the update and is not special");
                        toRemove.add(currentPostUuid);
                    }
                } else {
                    // If the post map hasn't changed, skip its marker work
                    final Pair<Post, PostMap> postMapPostPair = newPostMapPairMap.get(currentPostUuid);
                    // Change detection relies on PostMap.equals.
                    if (currentPostEntry.getValue().postMap.equals(postMapPostPair.second)) {
                        newPostMapPairMap.remove(currentPostUuid);
                    } else {
                        // A changed post that has expired is removed rather than redrawn; an
                        // unchanged post is left alone whatever its expiry.
                        if (postMapIsActive(postMapPostPair.second)) {
                            newPostMapPairMap.remove(currentPostUuid);
                            updPostMapPairMap.put(currentPostUuid, postMapPostPair);
                        } else {
                            log("filterChanged - remove post: " + currentPostUuid + " and MARKER because it's expired");
                            toRemove.add(currentPostUuid);
                        }
                    }
                }
            }

            // Removals wait until iteration ends, because removing from usedPostMaps while looping
            // over its entry set would throw ConcurrentModificationException.
            for (final String currentPostUuid : toRemove) {
                log("filterChanged - Removed post: " + currentPostUuid + " and MARKER");
                removePostFromUsedAndMap(currentPostUuid);
            }
            filterResult.newPosts = newPostMapPairMap;
            filterResult.updPosts = updPostMapPairMap;
        }

        return filterResult;
    }

    /**
     * Removes a post's polylines and markers from the map and forgets it; an unknown uuid does
     * nothing.
     */
    private void removePostFromUsedAndMap(final String postUuid) {
        final PostMapAndMarker removedPostMapAndMarker = usedPostMaps.remove(postUuid);
        if (removedPostMapAndMarker != null) {
            if (removedPostMapAndMarker.polylines != null) {
                for (final Polyline polyline : removedPostMapAndMarker.polylines) {
                    polyline.remove();
                }
            }
            if (removedPostMapAndMarker.markers != null) {
                for (final com.google.android.gms.maps.model.Marker marker : removedPostMapAndMarker.markers) {
                    // Each marker is removed in its own try, so one failure does not stop the
                    // others.
                    try {
                        log("MARKER " + postUuid + " REMOVE");
                        marker.remove();
                    } catch (IllegalArgumentException argEx) {
                        Log.e(TAG, "Error removing marker, it was already removed?", argEx);
                    }
                }
            }
        }
    }

    /**
     * Draws one polyline styled by the manager for the user's own live path; the live listener
     * passes null bounds, so those segments never widen the camera bounds.
     */
    private List<Polyline> drawPathOnMap(
            LatLngBounds.Builder bounds,
            List<LatLng> pathListLatLng) {
        PolylineOptions polyLines = mMapPostsIconsPathsManager.generatePolylineForSelfPath(bounds, pathListLatLng);
        return Arrays.asList(mMap.addPolyline(polyLines));
    }

    /**
     * The whole vertex list becomes one polyline, and the manager adds its points to the bounds
     * when given a builder.
     */
    private List<Polyline> drawPathVertexOnMap(final Post post, PostMap postMap, final LatLngBounds.Builder bounds, List<PathVertex> pathVertexList) {
        final PolylineOptions polyLines = mMapPostsIconsPathsManager.generatePolylineForPathVertex(post, postMap, bounds, pathVertexList);
        return Arrays.asList(mMap.addPolyline(polyLines));
    }

    @Override
    public void onMapUpdateAfterUserInteraction() {
        log("User moved or zoomed the map!");
        userHasMovedCamera = true;
    }


    private com.google.android.gms.maps.model.Marker addMarkerToMap(
            final GoogleMap googleMap,
            final MarkerOptions pointMarkerOptions) {

        log("addMarkerToMap - pointMarkerOptions " + pointMarkerOptions.getPosition() + " " + pointMarkerOptions.getTitle());

        // The map may give back null here; addPostMap checks for it.
        final com.google.android.gms.maps.model.Marker marker = googleMap.addMarker(pointMarkerOptions);

        return marker;
    }

    /**
     * Switches which post is special, along with its post and map.
     */
    private void replaceSpecialPost(Post post, PostMap postMap) {
        mSpecialPostUuid = post.getUuid();
        mSpecialPost = post;
        mSpecialPostMap = postMap;
    }

    /**
     * Keeps mSpecialPost in step with the newest copy from a batch; mSpecialPostMap is set
     * separately when the post is drawn.
     */
    private void updateSpecialPost(final Map<String, Pair<Post, PostMap>> newPostMapPairMap) {
        if (newPostMapPairMap.containsKey(mSpecialPostUuid)) {
            mSpecialPost = newPostMapPairMap.get(mSpecialPostUuid).first;
        }
    }

    private void updateSpecialPost(final Post post) {
        if (mSpecialPostUuid.equals(post.getUuid())) {
            mSpecialPost = post;
        }
    }

    /**
     * Called by the conversion task with one page of post maps. The bounds builder survives across
     * pages so all pages of a sync share one frame. When more pages are needed, the next page
     * request ends up back here through another ChannelPostsUpdate. On the last page the camera is
     * positioned if the special post was drawn; otherwise the special post is fetched on its own.
     */
    @Override
    public void onPostMaps(
            final Map<String, Pair<Post, PostMap>> newPostMapPairMap,
            final boolean needsToFetchMore) {
        if (mLatLngBoundsBuilder == null) {
            mLatLngBoundsBuilder = LatLngBounds.builder();
        }

        log("onPostMaps - PostMaps count " + newPostMapPairMap.size());

        updateSpecialPost(newPostMapPairMap);

        renderMapFor(newPostMapPairMap);

        if (needsToFetchMore) {
            log("onPostMaps - needs to fetch more received");
            postManager
                    .channelPostsPage(mChannelUuid)
                    .subscribe(LogUtils.logOkAction(TAG, "channelPostsPage ok")
                            ,LogUtils.logErrorAction(TAG, "channelPostsPage error"));
        } else {
            if (mSpecialPostMap != null) {
                log("onPostMaps - mSpecialPostMap was not null, closing the camera");
                closeLatLngBoundsAndPositionCamera();
            } else {
                log("onPostMaps - mSpecialPostMap was null, calling get for it");
                // Fetched on the background scheduler and delivered on the main one, because the
                // result draws on the map.
                postManager.postGet(mSpecialPostUuid)
                        .subscribeOn(app().deps().handlers().schedBg())
                        .observeOn(app().deps().handlers().schedMain())
                        .subscribe(new OnPostRetrievedAction(), new OnPostRetrieveErrorAction());
            }
        }

    }

    /**
     * Ends a render pass: unless the user moved the camera, it fits all markers of the pass once,
     * or zooms once on the target, then pans to the target. The builder and count are reset even
     * when the user moved the camera, so a late OnPostRetrievedAction finds no open pass.
     */
    private void closeLatLngBoundsAndPositionCamera() {

        if (!userHasMovedCamera) {

            CameraUpdate cameraUpdate = null;

            LatLngBounds bounds = null;
            try {
                // LatLngBounds.Builder.build throws IllegalStateException when nothing was
                // included, leaving bounds null.
                bounds = mLatLngBoundsBuilder.build();
            } catch (Exception ignored) { }

            // For example three markers added in this pass fit the bounds with the padding
            // dimension, while one marker zooms to ZOOM_DEFAULT on the target.
            if (mPostsAddedToMapCount > 1 && bounds != null) {
                log("--- Camera: >1 " + bounds);
                if (!codeHasZoomedCamera) {
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDimensionPixelSize(R.dimen.map_marker_bounds_padding));
                    codeHasZoomedCamera = true;
                }
            } else if (mPositionToCenter != null) {
                log("--- Camera: =1 center somewhere");
                if (!codeHasZoomedCamera) {
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(mPositionToCenter, ZOOM_DEFAULT);
                    codeHasZoomedCamera = true;
                }
            }

            if (cameraUpdate != null) {
                log("--- Camera: move " + cameraUpdate);
                mMap.moveCamera(cameraUpdate);
            }

            // Runs on every pass, so after the first zoom later passes still pan to the special
            // post without changing zoom.
            if (mPositionToCenter != null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLng(mPositionToCenter));
            }
        }

        mLatLngBoundsBuilder = null;
        mPostsAddedToMapCount = 0;
    }

    /**
     * Handles the separately fetched special post, but only while a render pass is still open. The
     * post's "map" context object is parsed into a PostMap with Gson, drawn after removing any
     * earlier drawing of it, and the camera is then positioned. A post that is not the special one
     * only closes the pass.
     */
    private class OnPostRetrievedAction implements Action1<Post> {

        @Override
        public void call(final Post post) {

            if (mLatLngBoundsBuilder != null) {
                log("OnPostRetrievedAction - Post: " + post);

                final String postUuid = post.getUuid();

                if (post != null && mSpecialPostUuid.equals(postUuid)) {

                    updateSpecialPost(post);
                    final Gson gson = GsonUtils.uniqueInstance();

                    // Posts without a JSON object under "map" leave the pass open.
                    final com.google.gson.JsonElement mapElement = post.getContext().get("map");

                    if (mapElement != null && mapElement.isJsonObject()) {
                        final PostMap postMap = gson.fromJson(mapElement, PostMap.class);

                        if (usedPostMaps.containsKey(postUuid)) {
                            final PostMapAndMarker usedPostMapAndMarker = usedPostMaps.get(postUuid);
                            if (postMap.equals(usedPostMapAndMarker)) {
                                return;
                            } else {
                                log("onPostRetrieved - Removed post: " + postUuid + " and MARKER");
                                removePostFromUsedAndMap(postUuid);
                            }
                        }

                        // else... try to render it

                        final MarkerOptions pointMarkerOptions = new MarkerOptions();
                        final Date now = new Date();

                        addPostMap(pointMarkerOptions, now, postUuid, post, postMap);

                        closeLatLngBoundsAndPositionCamera();
                    }
                } else {
                    closeLatLngBoundsAndPositionCamera();
                }
            }
        }

    }

    /**
     * Fetch errors are received here and do nothing.
     */
    private class OnPostRetrieveErrorAction implements Action1<Throwable> {
        @Override
        public void call(final Throwable throwable) {
        }
    }

    /**
     * Up/home acts as back; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Only this channel's subscription sets the action bar title and user count.
     */
    @Subscribe
    public void onSubscriptionEvent(final SubscriptionEvent event) {
        final Channel channel = event.subscription.getChannel();
        if (mChannelUuid.equals(channel.getUuid())) {
            mDasherActionBar.setTitle(channel.getName(this));
            setupChatUsersCountInSubtitle(channel);
        }
    }

    /**
     * The subtitle shows the count only for more than one user; a count of one or zero clears it,
     * and a null user uuid list leaves it unchanged. The count comes from getUserCount, not the
     * list's size.
     */
    private void setupChatUsersCountInSubtitle(final Channel channel) {
        if (channel.getUserUuids() != null) {
            final int damnCount = channel.getUserCount() ;
            if (damnCount > 1) {
                final String usersCountStr = getResources().getQuantityString(R.plurals.chat__user_count,
                        damnCount,
                        StringUtils.formatInteger(damnCount));
                mDasherActionBar.setSubtitle(usersCountStr);
            } else {
                mDasherActionBar.setSubtitle("");
            }
        }
    }

    private class ComposerBarOmwCallbacks implements ComposerBarOmw.Callbacks {
        @Override
        public void onStartClicked() {
            // When the check fails nothing else happens here; a grant reported to
            // onRequestPermissionsResult calls this method again.
            if (locationPermHelper.checkPermission()) {
                log("OMW StartClicked");
                // The bar is toggled with null state, and the real sharing state arrives later
                // through onSharingLocationStateChange.
                composerBarOmw.toggleComposerOmwOption(null, null);
                locationServiceManager.shareLocation();
            }
        }

        @Override
        public void onStopClicked() {
            log("OMW StopClicked");
            composerBarOmw.toggleComposerOmwOption(null, null);
            locationServiceManager.shareLocation();
        }

        @Override
        public void onTimerFinished() {
            // Asks the service rather than assuming sharing ended with the timer.
            log("OMW Timer finished, asking status to the service..");
            locationServiceManager.askServiceIfSharingLocation();
        }
    }


    private class LocationServiceManagerCallbacks implements LocationServiceManager.Callbacks {
        @Override
        public void onLocationPosted(final String msg) {
            ChannelMapActivity.this.log("onLocationPosted: " + msg);
            // After each posted location the sharing state is re-read, which refreshes the
            // composer bar through onSharingLocationStateChange.
            locationServiceManager.askServiceIfSharingLocation();
        }

        @Override
        public void onSharingLocationStateChange(final Boolean sharingLocation, final Long millisRemaining) {
            log("onSharingLocationStateChange: " + sharingLocation + " for " + millisRemaining + " [TIMER]");
            // Passes the sharing state and remaining milliseconds on to the composer bar's toggle.
            composerBarOmw.toggleComposerOmwOption(sharingLocation, millisRemaining);
        }
    }

    /**
     * We may be displaying others location, it's updates come from Post updates. BUT we need to
     * redraw user location in real time.
      */
    private class GMapOnLocationListener implements GoogleMap.OnMyLocationChangeListener {
        @Override
        public void onMyLocationChange(final Location newLocation) {

            // Tracking is dropped as soon as the tracked post is missing, no longer the user's, or
            // expired.
            if (!isUserSelfOmw(mCurrentSelfOmwPost, mCurrentSelfOmwPostMap, true)) {
                mCurrentSelfOmwPost = null;
                mCurrentSelfOmwPostMap = null;
                return;
            }

            final String mCurrentSelfOmwPostUuid = mCurrentSelfOmwPost.getUuid();

            if (mCurrentSelfOmwPostUuid == null) {
                return;
            }

            if (usedPostMaps == null) {
                return;
            }

            if (!usedPostMaps.containsKey(mCurrentSelfOmwPostUuid)) {
                return;
            }

            final PostMapAndMarker postMapAndMarker = usedPostMaps.get(mCurrentSelfOmwPostUuid);

            // The new segment starts from the last drawn point, so a tracked post drawn without a
            // path gets no live updates.
            if (postMapAndMarker.polylines == null
                    || postMapAndMarker.polylines.isEmpty()) {
                return;
            }

            final List<Polyline> polylines = postMapAndMarker.polylines;
            final Polyline lastPolyline = polylines.get(polylines.size() - 1);
            final List<LatLng> polyMarkerPositions = lastPolyline.getPoints();

            // Two points: the end of the last drawn polyline and the new fix, for example (40.00,
            // -3.70) to (40.01, -3.71).
            final List<LatLng> linePositions = new ArrayList<>(POST_MARKERS_ARRAY_CAPACITY + 1);
            linePositions.add(polyMarkerPositions.get(polyMarkerPositions.size() - 1));

            final LatLng newLocMapLatLng = new LatLng(newLocation.getLatitude(), newLocation.getLongitude());
            linePositions.add(newLocMapLatLng);

            final List<Polyline> newPolylines = drawPathOnMap(null, linePositions);

            // Added to the post's record so the next update or removal also removes the live
            // segments.
            polylines.addAll(newPolylines);

            if (!postMapAndMarker.markers.isEmpty()) {
                final com.google.android.gms.maps.model.Marker postMarker = postMapAndMarker.markers.get(0);
                postMarker.setPosition(newLocMapLatLng);
            }

            // Only when the user's own post is the special one does the live fix become the camera
            // target, and panning still stops once the user moves the camera.
            if (mSpecialPostUuid.equals(mCurrentSelfOmwPostUuid)) {
                mPositionToCenter = newLocMapLatLng;
                log("(myLocChange) positionToCenter changed to " + mPositionToCenter);
                if (!userHasMovedCamera) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(mPositionToCenter));
                }
            }
        }
    }

    /**
     * True for a non-null post and map whose template is named "message_onmyway", posted by the
     * current user and, when asked, not expired. Every caller passes true.
     */
    private boolean isUserSelfOmw(final Post userPost, final PostMap postMap, final boolean considerDateOfValidity) {
        if (userPost != null && postMap != null) {
            final Template template = userPost.getTemplate();
            if (template != null) {
                final String templateName = template.getName();
                if (templateName != null
                        && "message_onmyway".equals(templateName)) {
                    return isUserSelfPost(userPost) && (!considerDateOfValidity || postMapIsActive(postMap));
                }
            }
        }
        return false;
    }

    private boolean isUserSelfPost(final Post userPost) {
        // Needs userSelf, which is only set by the first UserSelfEvent.
        return userSelf.getUuid().equals(userPost.getUser().getUuid());
    }

    private boolean postMapIsActive(PostMap postMap) {
        final Date now = new Date();
        if (postMap.getExpires() != null) {

        }
        // A map with no expiry is always active; an expiry equal to now already counts as
        // inactive.
        return postMap.getExpires() == null || postMap.getExpires().after(now);
    }

    /**
     * Result of filterChanged: posts to draw fresh and drawn posts to refresh in place.
     */
    private static class FilterResult {
        public Map<String, Pair<Post, PostMap>> newPosts;
        public Map<String, Pair<Post, PostMap>> updPosts;
    }

    /**
     * One drawn post: the PostMap compared by filterChanged, plus the map objects to remove later.
     * markers is empty when no marker was placed, and polylines is null when the post had no path.
     */
    private static class PostMapAndMarker {
        public PostMap postMap;
        public List<com.google.android.gms.maps.model.Marker> markers;
        public List<Polyline> polylines;

        public PostMapAndMarker(final PostMap postMap, final List<com.google.android.gms.maps.model.Marker> markers,
                                final List<Polyline> polylines) {
            this.postMap = postMap;
            this.markers = markers;
            this.polylines = polylines;
        }
    }

}
