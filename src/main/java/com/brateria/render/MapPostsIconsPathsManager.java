/*
 * Picks and applies Google Maps marker icons for posts and builds the polylines for their paths. A
 * factory chooses a setter or a default-icon provider from the post template name, whether it is
 * the current user's still-active post, and whether the pin has an icon URL. Setters either set a
 * MapMarkers descriptor right away or fetch the icon with Fresco. In the fetch case a
 * TargetSubscriber, run on the main-thread executor, hands the bitmap or the failure to a Target,
 * which sets the icon or a fallback and notifies the listener. Targets stay in mRetainedTargets
 * until they finish, and the context is held weakly, so any work that needs it is skipped once it
 * is gone.
 */
package com.brateria.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Marker;
import com.brateria.DasherApplication;
import com.brateria.model.Post;
import com.brateria.model.Template;
import com.brateria.model.User;
import com.brateria.model.UserSelf;
import com.brateria.model.map.MapPin;
import com.brateria.model.map.PathVertex;
import com.brateria.model.map.PostMap;
import com.brateria.ui.util.AvatarUtils;
import com.brateria.ui.util.MapMarkers;
import com.brateria.util.ExecutorUtils;
import com.brateria.util.Log;
import com.brateria.util.StringUtils;

import im.dasher.R;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

public class MapPostsIconsPathsManager {

    private static final String TAG = MapPostsIconsPathsManager.class.getName();

    /**
     * Current user, used to tell the user's own posts apart from others; when null, no post counts
     * as the user's own.
     */
    private UserSelf mUserSelf;
    /**
     * Weak so this manager does not keep the context alive; every method that needs it checks for
     * null and falls back to 0 colors or does nothing.
     */
    private WeakReference<Context> mContextRef;
    /**
     * Wraps the main handler so Fresco callbacks, and therefore marker.setIcon calls from the
     * targets, run on the main thread.
     */
    private Executor executor;
    private ImagePipeline imagePipeline;

    private MarkerDefaultIconProviderFactory mMarkerDefaultIconProviderFactory;
    private MarkerIconSetterFactory mMarkerIconSetterFactory;
    private MapMarkers mMapMarkers;

    /**
     * Strong references to targets whose image fetch is still pending; each target removes itself
     * once it has set an icon or a fallback.
     */
    private Set<Target> mRetainedTargets;


    public MapPostsIconsPathsManager(UserSelf userSelf, Context context) {
        mUserSelf = userSelf;
        mContextRef = new WeakReference<>(context);

        Handler handler = DasherApplication.app(context).deps().handlers().main();
        executor = new ExecutorUtils.HandlerExecutor(handler);
        imagePipeline = Fresco.getImagePipeline();
        mMarkerDefaultIconProviderFactory = new MarkerDefaultIconProviderFactory();
        mMarkerIconSetterFactory = new MarkerIconSetterFactory();
        mMapMarkers = MapMarkers.getInstance(context);

        mRetainedTargets = new HashSet<>();
    }

    private void log(String msg) {
        Log.d(TAG, msg);
    }


    /**
     * Returns an icon synchronously, without fetching anything, chosen by template in the same way
     * as the setters but without checking the pin's icon URL.
     */
    public BitmapDescriptor defaultMarkerIconBitmapDescriptor(Post post, PostMap postMap, boolean pickUpPlace) {
        MarkerDefaultIconProvider markerDefaultIconProvider = mMarkerDefaultIconProviderFactory.getMarkerDefaultIconProvider(post, postMap);
        return markerDefaultIconProvider.getDefaultIcon(post, postMap, pickUpPlace);
    }


    /**
     * Picks the icon setter matching the post's template and applies it to the marker.
     */
    public void setupMarkerIconBitmapDescriptor(Post post, MapPin mapPin, PostMap postMap, Marker marker,
                                                boolean pickUpPlace, AsyncActionListener asyncActionListener) {
        // The chosen setter may finish synchronously or later on the main thread;
        // asyncActionListener is notified in either case, except when an async setter finds the
        // context already gone.
        MarkerIconSetter markerIconSetter = mMarkerIconSetterFactory.getMarkerIconSetter(post, mapPin, postMap);
        markerIconSetter.set(marker, post, postMap, mapPin, pickUpPlace, asyncActionListener);
    }

    /**
     * Generate PolylineOptions to add to GoogleMap.
     * boundsBuilderOut is optional. If not null, will be filled with position of bounds and coordinate.
     */
    public PolylineOptions generatePolylineForSelfPath(LatLngBounds.Builder boundsBuilderOut, List<LatLng> coordinates) {
        PolylineOptions polylineOptions = new PolylineOptions();
        // If the context has been collected, the returned options are empty and boundsBuilderOut
        // is left untouched.
        Context context = mContextRef.get();
        if (context != null) {
            // Shifts bind tighter than |, so the ARGB color first has its top byte cleared and
            // then has alpha ORed in; for example 0xFF2196F3 becomes 0x002196F3 and then
            // 0xB42196F3.
            int color = context.getResources().getColor(R.color.blue_active_omw);
            // keep the RGB part, force alpha to 0xB4
            polylineOptions.color(color << 8 >>> 8 | 0xb4000000);
            // Points are added in list order, so the line follows the list; an empty list gives a
            // polyline with no points.
            for (LatLng c : coordinates) {
                polylineOptions.add(c);
                if (boundsBuilderOut != null) boundsBuilderOut.include(c);
            }
        }
        return polylineOptions;
    }

    /**
     * Generate PolylineOptions to add to GoogleMap.
     * boundsBuilderOut is optional. If not null, will be filled with position of bounds and coordinate.
     */
    public PolylineOptions generatePolylineForPathVertex(Post post, PostMap postMap, LatLngBounds.Builder boundsBuilderOut,
                                                         List<PathVertex> pathVertexList) {
        // colorPath returns 0 when the context is gone, and the alpha mask then turns it into
        // 0xB4000000, a translucent black.
        int color = colorPath(post, postMap);
        PolylineOptions polylineOptions = new PolylineOptions();
        // keep the RGB part, force alpha to 0xB4
        polylineOptions.color(color << 8 >>> 8 | 0xb4000000);

        for (PathVertex pathVertex : pathVertexList) {
            // Each vertex position is read as a latitude at index 0 and a longitude at index 1, so
            // every position array must hold at least two values.
            LatLng latLng = new LatLng(pathVertex.getPosition()[0], pathVertex.getPosition()[1]);
            polylineOptions.add(latLng);
            if (boundsBuilderOut != null) boundsBuilderOut.include(latLng);
        }
        return polylineOptions;
    }

    /**
     * Returns the pin to place on the map, or null. A pin that has its own two-value position is
     * returned unchanged. A pin without one gets the position of the last path vertex. Example:
     * pin position null and path [(1,2),(3,4)] gives a copy at (3,4).
     */
    public MapPin pinToUse(PostMap postMap) {
        MapPin pin = postMap.getPin();
        List<PathVertex> path = postMap.getPath();
        boolean hasPin = pin != null && pin.getPosition() != null && pin.getPosition().length == 2;
        boolean hasPath = path != null && path.size() > 0;

        // A null pin gives null even when a path exists, because the pin supplies everything
        // except the position.
        if (pin == null || !(hasPin || hasPath)) {
            return null;
        }

        if (!hasPin) {
            if (hasPath) {
                // The pin is copied so the caller's PostMap keeps its own pin without a position.
                pin = pin.copy();
                double[] position = path.get(path.size() - 1).getPosition();
                pin.setPosition(new double[]{position[0], position[1]});
            } else {
                return null;
            }
        }
        return pin;
    }


    /**
     * A post map with no expiry date counts as active forever; otherwise it is active only while
     * the expiry lies strictly after the current time.
     */
    private boolean postMapIsActive(PostMap postMap) {
        Date now = new Date();
        if (postMap.getExpires() != null) {
            log("OMW Expires " + postMap.getExpires() + " OMW now " + now + " " + postMap.getExpires().after(now) +
                    " rem.: " + (postMap.getExpires().getTime() - now.getTime()) + " [TIMER]"
            );
        }
        return postMap.getExpires() == null || postMap.getExpires().after(now);
    }

    private boolean isUserSelfPost(Post post) {
        // Matches on UUID; a null mUserSelf means no post counts as the user's own.
        if (mUserSelf != null && mUserSelf.getUuid().equals(post.getUser().getUuid())) return true;
        return false;
    }


    /* Avatar utils */

    private int color(User user) {
        Context context = mContextRef.get();
        // Avatar color derived from the user's name; 0 when the context is gone.
        return context == null ? 0 : AvatarUtils.getColor(user.getName(), context);
    }

    private int color(Post post) {
        Context context = mContextRef.get();
        return context == null ? 0 : AvatarUtils.getColor(post.getUser().getName(), context);
    }

    private String initials(Post post) {
        return AvatarUtils.genInitials(post.getUser());
    }

    private String initials(User user) {
        return AvatarUtils.genInitials(user);
    }

    /**
     * Active path of the current user uses blue_active_omw, active path of another user uses that
     * user's avatar color, and any expired path uses gray_inactive_omw.
     */
    private int colorPath(Post post, PostMap postMap) {
        Context context = mContextRef.get();

        return context == null ? 0 : (postMapIsActive(postMap) ?
                (isUserSelfPost(post) ? context.getResources().getColor(R.color.blue_active_omw) : color(post)) :
                context.getResources().getColor(R.color.gray_inactive_omw));
    }

    /**
     * Must be called before the fetch starts, so the target is strongly held while the subscriber
     * waits.
     */
    private void retainTarget(Target target) {
        mRetainedTargets.add(target);
    }

    private void releaseTarget(Target target) {
        mRetainedTargets.remove(target);
    }


    /**
     * MARKER ICON SETTER
     */
    private interface MarkerIconSetter {
        /**
         * Applies an icon to the marker and notifies asyncActionListener once the icon, or a
         * fallback, is in place.
         */
        void set(Marker marker, Post post,
                 PostMap postMap, MapPin mapPin,
                 boolean pickUpPlace, AsyncActionListener asyncActionListener);
    }

    /**
     * One shared instance per setter kind, created along with the manager; the setters hold no
     * per-call state of their own.
     */
    private class MarkerIconSetterFactory {
        private MarkerIconSetter omwAvatar = new MarkerOmwAvatarIconSetter();
        private MarkerIconSetter omwInitials = new MarkerOmwInitialsIconSetter();
        private MarkerIconSetter place = new MarkerPlaceIconSetter();
        private MarkerIconSetter whereAmIAvatar = new MarkerWhereAmIAvatarIconSetter();
        private MarkerIconSetter whereAmIInitials = new MarkerWhereAmIInitialsIconSetter();
        private MarkerOmwSelfIconSetter uself = new MarkerOmwSelfIconSetter();


        /**
         * Fallback for every case not matched below, so a missing template, an unknown type or a
         * missing icon URL all end up with the place setter.
         */
        private MarkerIconSetter def = place;

        public MarkerIconSetter getMarkerIconSetter(Post post, MapPin mapPin, PostMap postMap) {
            if (post == null) {
                return def;
            }

            Template template = post.getTemplate();
            if (template == null) {
                return def;
            }

            String type = template.getName();
            if (type == null) {
                return def;

            } else if ("message_onmyway".equals(type)) {
                // The current user's active on-my-way post always gets the fixed self icon,
                // whatever its pin holds.
                if (isUserSelfPost(post) && postMapIsActive(postMap)) {
                    return uself;
                }
                // A non-null icon URL takes the avatar route even when it is blank; the avatar
                // setter then falls back to initials at once.
                if (mapPin.getIcon() != null) { // image url
                    return omwAvatar;
                } else if (!StringUtils.isBlank(post.getUser().getName())) {
                    return omwInitials;
                }
            } else if ("message_place".equals(type)) {
                if (mapPin.getIcon() != null) {
                    return place;
                }
            } else if ("message_whereami".equals(type)) {
                if (mapPin.getIcon() != null) {
                    return whereAmIAvatar;
                } else if (!StringUtils.isBlank(post.getUser().getName())) {
                    return whereAmIInitials;
                }
            }
            // Reached when there is neither an icon URL nor a non-blank name, for example an
            // on-my-way post with a null icon and a blank user name.
            return def;
        }
    }

    private class MarkerDefaultIconSetter implements MarkerIconSetter {

        @Override
        public void set(Marker marker, Post post, PostMap postMap, MapPin mapPin, boolean pickUpPlace, AsyncActionListener asyncActionListener) {
            try {
                marker.setIcon(mMapMarkers.getMarkerPOIBitmapDescriptor(pickUpPlace));
            } finally {
                if (asyncActionListener != null) asyncActionListener.onActionDone();
            }
        }
    }

    private class MarkerOmwAvatarIconSetter implements MarkerIconSetter {

        @Override
        public void set(Marker marker, Post post, PostMap postMap, MapPin mapPin, boolean pickUpPlace, AsyncActionListener asyncActionListener) {
            // When the context is gone nothing happens, so neither the icon nor the listener is
            // ever touched.
            Context context = mContextRef.get();
            if (context != null) {
                // Active state is captured now, so an expiry that passes during the fetch does not
                // change the icon style.
                UserAvatarTarget target = new UserAvatarTarget(marker, post.getUser(), postMapIsActive(postMap), asyncActionListener);
                retainTarget(target);

                // Centers the round avatar icon on the coordinate instead of the default
                // bottom-center anchor.
                marker.setAnchor(0.5f, 0.5f);
                String icon = mapPin.getIcon();
                if (!StringUtils.isBlank(icon)) {
                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(icon))
                            .setImageType(ImageRequest.ImageType.SMALL)
                            .build();
                    DataSource<CloseableReference<CloseableImage>>
                            dataSource = imagePipeline.fetchDecodedImage(request, null);
                    dataSource.subscribe(new TargetSubscriber(target), executor);
                } else {
                    // A blank URL skips the fetch and applies the initials fallback synchronously
                    // on the calling thread.
                    target.onBitmapFailed();
                }
            }
        }
    }

    private class MarkerOmwInitialsIconSetter implements MarkerIconSetter {

        @Override
        public void set(Marker marker, Post post, PostMap postMap, MapPin mapPin, boolean pickUpPlace, AsyncActionListener asyncActionListener) {
            // Fully synchronous: sets initials in the avatar color and centers them, then notifies
            // the listener.
            try {
                marker.setIcon(mMapMarkers.getMarkerOmwInitialsBitmapDescriptor(
                        initials(post), color(post), postMapIsActive(postMap)));
                marker.setAnchor(0.5f, 0.5f);
            } finally {
                if (asyncActionListener != null) asyncActionListener.onActionDone();
            }
        }
    }

    /**
     * Fetches the pin image for a place marker; a blank URL or a failed fetch falls back to the
     * generic POI icon for pickUpPlace.
     */
    private class MarkerPlaceIconSetter implements MarkerIconSetter {
        @Override
        public void set(Marker marker, Post post, PostMap postMap, MapPin mapPin, boolean pickUpPlace, AsyncActionListener asyncActionListener) {
            Context context = mContextRef.get();
            if (context != null) {
                PoiTarget poiTarget = new PoiTarget(marker, pickUpPlace, asyncActionListener);
                retainTarget(poiTarget);
                String icon = mapPin.getIcon();
                if (!StringUtils.isBlank(icon)) {
                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(icon))
                            .setImageType(ImageRequest.ImageType.SMALL)
                            .build();
                    DataSource<CloseableReference<CloseableImage>>
                            dataSource = imagePipeline.fetchDecodedImage(request, null);
                    dataSource.subscribe(new TargetSubscriber(poiTarget), executor);
                } else {
                    poiTarget.onBitmapFailed();
                }
            }
        }
    }

    /**
     * Same fetch flow as the on-my-way avatar, but it uses the where-am-I descriptors and does not
     * change the anchor.
     */
    private class MarkerWhereAmIAvatarIconSetter implements MarkerIconSetter {

        @Override
        public void set(Marker marker, Post post, PostMap postMap, MapPin mapPin, boolean pickUpPlace, AsyncActionListener asyncActionListener) {
            Context context = mContextRef.get();
            if (context != null) {
                UserAvatarWhereAmITarget target = new UserAvatarWhereAmITarget(marker, post.getUser(), asyncActionListener);
                retainTarget(target);
                String icon = mapPin.getIcon();
                if (!StringUtils.isBlank(icon)) {
                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(icon))
                            .setImageType(ImageRequest.ImageType.SMALL)
                            .build();
                    DataSource<CloseableReference<CloseableImage>>
                            dataSource = imagePipeline.fetchDecodedImage(request, null);
                    dataSource.subscribe(new TargetSubscriber(target), executor);
                } else {
                    target.onBitmapFailed();
                }
            }
        }
    }

    /**
     * Synchronous initials icon for where-am-I posts; the marker's anchor is left unchanged.
     */
    private class MarkerWhereAmIInitialsIconSetter implements MarkerIconSetter {

        @Override
        public void set(Marker marker, Post post, PostMap postMap, MapPin mapPin, boolean pickUpPlace, AsyncActionListener asyncActionListener) {
            try {
                marker.setIcon(mMapMarkers.getMarkerWhereAmIInitialsBitmapDescriptor(
                        initials(post), color(post)));
            } finally {
                if (asyncActionListener != null) asyncActionListener.onActionDone();
            }
        }
    }

    /**
     * Uses the fixed self icon with a centered anchor; nothing is fetched.
     */
    private class MarkerOmwSelfIconSetter implements MarkerIconSetter {

        @Override
        public void set(Marker marker, Post post, PostMap postMap, MapPin mapPin, boolean pickUpPlace, AsyncActionListener asyncActionListener) {
            try {
                marker.setIcon(mMapMarkers.getMarkerUserSelfOmw());
                marker.setAnchor(0.5f, 0.5f);
            } finally {
                if (asyncActionListener != null) asyncActionListener.onActionDone();
            }
        }
    }

    /**
     * MARKER ICON PROVIDER
     */
    private interface MarkerDefaultIconProvider {
        BitmapDescriptor getDefaultIcon(Post post, PostMap postMap, boolean pickUpPlace);
    }

    private class MarkerDefaultIconProviderFactory {
        private MarkerDefaultIconProvider place = new MarkerDefPlaceIconProvider();
        private MarkerDefaultIconProvider omw = new MarkerDefOmwIconProvider();
        private MarkerDefaultIconProvider uself = new MarkerDefOmwSelfIconProvider();
        private MarkerDefaultIconProvider whereami = new MarkerDefWhereAmIIconProvider();
        private MarkerDefaultIconProvider def = new MarkerDefIconProvider();

        /**
         * Same template checks as the setter factory, but there is no pin argument, so on-my-way
         * and where-am-I posts always get initials-based icons.
         */
        public MarkerDefaultIconProvider getMarkerDefaultIconProvider(Post post, PostMap postMap) {
            if (post == null) {
                return def;
            }
            Template template = post.getTemplate();
            if (template == null) {
                return def;
            }
            String type = template.getName();
            if (type == null) {
                return def;
            }
            if ("message_onmyway".equals(type)) {
                if (isUserSelfPost(post) && postMapIsActive(postMap)) {
                    return uself;
                }
                return omw;
            } else if ("message_place".equals(type)) {
                return place;
            } else if ("message_whereami".equals(type)) {
                return whereami;
            } else {
                return def;
            }
        }
    }

    private class MarkerDefIconProvider implements MarkerDefaultIconProvider {
        @Override
        public BitmapDescriptor getDefaultIcon(Post post, PostMap postMap, boolean pickUpPlace) {
            // Ignores pickUpPlace and always asks for the non-pick-up POI icon.
            return mMapMarkers.getMarkerPOIBitmapDescriptor(false);
        }
    }

    private class MarkerDefWhereAmIIconProvider implements MarkerDefaultIconProvider {
        @Override
        public BitmapDescriptor getDefaultIcon(Post post, PostMap postMap, boolean pickUpPlace) {
            return mMapMarkers.getMarkerWhereAmIInitialsBitmapDescriptor(initials(post), color(post));
        }
    }

    private class MarkerDefOmwSelfIconProvider implements MarkerDefaultIconProvider {
        @Override
        public BitmapDescriptor getDefaultIcon(Post post, PostMap postMap, boolean pickUpPlace) {
            return mMapMarkers.getMarkerUserSelfOmw();
        }
    }

    private class MarkerDefOmwIconProvider implements MarkerDefaultIconProvider {
        @Override
        public BitmapDescriptor getDefaultIcon(Post post, PostMap postMap, boolean pickUpPlace) {
            return mMapMarkers.getMarkerOmwInitialsBitmapDescriptor(
                    initials(post), color(post), postMapIsActive(postMap));
        }
    }

    private class MarkerDefPlaceIconProvider implements MarkerDefaultIconProvider {
        @Override
        public BitmapDescriptor getDefaultIcon(Post post, PostMap postMap, boolean pickUpPlace) {
            return mMapMarkers.getMarkerPOIBitmapDescriptor(pickUpPlace);
        }
    }

    /**
     * TARGETS CALLBACKS
     */

    private interface Target {
        /**
         * Called at most once per fetch, because TargetSubscriber drops its reference after the
         * first callback.
         */
        void onBitmapLoaded(Bitmap bitmap);

        void onBitmapFailed();
    }

    /**
     * Holds what is needed to draw the on-my-way avatar once the bitmap arrives, or the initials
     * icon if it fails.
     */
    private class UserAvatarTarget implements Target {
        private Marker marker;
        private User user;
        private boolean isActive;
        /**
         * Weak, so a pending fetch does not keep the listener alive; if it has been collected,
         * completion is just not reported.
         */
        private WeakReference<AsyncActionListener> listenerRef;

        public UserAvatarTarget(Marker marker, User user, boolean isActive, AsyncActionListener listener) {
            this.marker = marker;
            this.user = user;
            this.isActive = isActive;
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap) {
            try {
                // An error while building or setting the icon is only logged, so the target is
                // still released and the listener still runs.
                try {
                    marker.setIcon(mMapMarkers
                            .getMarkerOmwBitmapDescriptor(bitmap, isActive, color(user)));
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
                // Drops the strong reference taken by retainTarget, so the target can be collected
                // after this callback.
                releaseTarget(this);
            } catch (Exception e) {
                // target stays retained
            } finally {
                // get() is called twice, so the listener can be collected between the check and
                // the call.
                if (listenerRef.get() != null) listenerRef.get().onActionDone();
            }
        }

        @Override
        public void onBitmapFailed() {
            try {
                // If setting the fallback throws, the release is skipped too and the target stays
                // in mRetainedTargets.
                defaultActionOnMarker();
                releaseTarget(this);
            } catch (Exception e) {
                // marker keeps its current icon
            } finally {
                if (listenerRef.get() != null) listenerRef.get().onActionDone();
            }
        }

        private void defaultActionOnMarker() {
            marker.setIcon(mMapMarkers
                    .getMarkerOmwInitialsBitmapDescriptor(initials(user), color(user), isActive));
        }
    }

    /**
     * Where-am-I variant of the avatar target; it has no active state, so its icon does not depend
     * on expiry.
     */
    private class UserAvatarWhereAmITarget implements Target {
        private Marker marker;
        private User user;
        private WeakReference<AsyncActionListener> listenerRef;

        public UserAvatarWhereAmITarget(Marker marker, User user, AsyncActionListener listener) {
            this.marker = marker;
            this.user = user;
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap) {
            try {
                try {
                    marker.setIcon(mMapMarkers
                            .getMarkerWhereAmIBitmapDescriptor(bitmap, color(user)));
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
                releaseTarget(this);
            } catch (Exception e) {
                // target stays retained
            } finally {
                if (listenerRef.get() != null) listenerRef.get().onActionDone();
            }
        }

        @Override
        public void onBitmapFailed() {
            try {
                defaultActionOnMarker();
                releaseTarget(this);
            } catch (Exception e) {
                // marker keeps its current icon
            } finally {
                if (listenerRef.get() != null) listenerRef.get().onActionDone();
            }
        }

        private void defaultActionOnMarker() {
            marker.setIcon(mMapMarkers
                    .getMarkerWhereAmIInitialsBitmapDescriptor(initials(user), color(user)));
        }
    }

    private class PoiTarget implements Target {
        private Marker marker;
        /**
         * Passed on as the pickUpPlace flag to both the fetched and the fallback POI descriptors.
         */
        private boolean isPin;
        private WeakReference<AsyncActionListener> listenerRef;

        public PoiTarget(Marker marker, boolean isPin, AsyncActionListener listener) {
            this.marker = marker;
            this.isPin = isPin;
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap) {
            try {
                try {
                    marker.setIcon(mMapMarkers
                            .getMarkerPOIBitmapDescriptor(bitmap, isPin));
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
                releaseTarget(this);
            } catch (Exception e) {
                // target stays retained
            } finally {
                if (listenerRef.get() != null) listenerRef.get().onActionDone();
            }
        }

        @Override
        public void onBitmapFailed() {
            try {
                defaultActionOnMarker();
                releaseTarget(this);
            } catch (Exception e) {
                // marker keeps its current icon
            } finally {
                if (listenerRef.get() != null) listenerRef.get().onActionDone();
            }
        }

        private void defaultActionOnMarker() {
            marker.setIcon(mMapMarkers
                    .getMarkerPOIBitmapDescriptor(isPin));
        }
    }

    /**
     * Adapts Fresco's bitmap subscriber to Target. Because it is static, it reaches the manager
     * only through the target it holds.
     */
    private static class TargetSubscriber extends BaseBitmapDataSubscriber {
        private Target target;

        TargetSubscriber(Target target) {
            this.target = target;
        }

        @Override
        protected void onNewResultImpl(Bitmap bitmap) {
            if (target != null) target.onBitmapLoaded(bitmap);
            // Clearing the field makes sure the target is called at most once, even if more
            // results arrive.
            target = null;
        }

        @Override
        protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
            if (target != null) target.onBitmapFailed();
            target = null;
        }
    }

    /**
     * Called when asynchronous task finished
     */
    public interface AsyncActionListener {
        /**
         * Runs once a setter's icon work has finished, whether it succeeded or fell back.
         */
        void onActionDone();
    }

}
