/*
 * Stores two maps of location queries, both keyed by string, as JSON in one private preference
 * file and rebuilds them on demand. Loads merge into a map the caller supplies rather than
 * returning a new one. A stored string that fails to parse is logged and deleted, so the next load
 * starts empty. getSharingLocationChannelUuids wraps a read of both maps in an Observable that
 * runs on a background scheduler and emits the union of their keys.
 */
package com.brateria.persist;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brateria.DasherApplication;
import com.brateria.location.LocationQuery;
import com.brateria.location.UpdateLocationQuery;
import com.brateria.util.CollectionUtils;
import com.brateria.util.GsonUtils;
import com.brateria.util.Log;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Subscriber;
import rx.Observable;

public class LocationServicePersistence {
    private final static String LOCATION_PREFERENCES_NAME = "locateSharedPreferences";
    private final static String LOCATION_QUERY_KEY = "locationQuery";
    private final static String UPDATE_LOCATION_QUERY_KEY = "updateLocationQuery";
    private static final String SHARING_LOCATION_STATUS = "shareStatus";

    private static final Gson gson = GsonUtils.uniqueInstance();
    /**
     * Full generic types are built here because the erased Map.class alone would not tell Gson to
     * turn each value into a list of LocationQuery.
     */
    private static final Type locationQueriesType = GsonUtils.staticType(Map.class, String.class, GsonUtils.staticType(List.class, LocationQuery.class));
    private static final Type updateLocationRequestsType = GsonUtils.staticType(Map.class, String.class, UpdateLocationQuery.class);


    public static void saveShareLocationRequests(Context context, Map<String, List<LocationQuery>> requests){
        final SharedPreferences prefs = context.getSharedPreferences(LOCATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LOCATION_QUERY_KEY, gson.toJson(requests));
        editor.apply();
    }

    /**
     * Entries already in outRequests stay unless the stored map has the same key, in which case
     * putAll replaces them; with nothing stored the map is left as it was.
     */
    public static void loadShareLocationRequests(Context context, Map<String, List<LocationQuery>> outRequests){
        final SharedPreferences prefs = context.getSharedPreferences(LOCATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
        final String json = prefs.getString(LOCATION_QUERY_KEY, null);

        if(json != null) {
            try{
                final Map<String, List<LocationQuery>> locationRequests = gson.fromJson(json, locationQueriesType);
                outRequests.putAll(locationRequests);
            }catch(JsonSyntaxException e){
                Log.e("LocationServicePersist", "Error loading json CLEANING PREFS", e);
                // Removing the bad entry means the parse error is logged once rather than on every
                // later load; the other stored map is left intact.
                prefs.edit().remove(LOCATION_QUERY_KEY).apply();
            }
        }
    }

    public static void saveUpdateLocationRequests(Context context, Map<String, UpdateLocationQuery> requests){
        final SharedPreferences prefs = context.getSharedPreferences(LOCATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(UPDATE_LOCATION_QUERY_KEY, gson.toJson(requests));
        editor.apply();
    }

    public static void loadUpdateLocationRequests(Context context, Map<String, UpdateLocationQuery> outRequests){
        final SharedPreferences prefs = context.getSharedPreferences(LOCATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
        final String json = prefs.getString(UPDATE_LOCATION_QUERY_KEY, null);

        if(json != null) {
            try{
                final Map<String, UpdateLocationQuery> locationRequests = gson.fromJson(json, updateLocationRequestsType);
                outRequests.putAll(locationRequests);
            }catch(JsonSyntaxException e){
                Log.e("LocationServicePersist", "Error loading json CLEANING PREFS", e);
                prefs.edit().remove(UPDATE_LOCATION_QUERY_KEY).apply();
            }
        }
    }

    /**
     * Wipes both stored maps together, along with any other key in this file.
     */
    public static void clear(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(LOCATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * The Observable is cold: nothing is read until subscription, and each subscriber triggers its
     * own read on the background scheduler. Any throwable from the load reaches onError instead of
     * escaping on that scheduler's thread.
     */
    public static Observable<Set<String>> getSharingLocationChannelUuids(final Context context) {
        final DasherApplication application = DasherApplication.app(context);

        return Observable.create(new Observable.OnSubscribe<Set<String>>() {
            @Override
            public void call(Subscriber<? super Set<String>> subscriber) {
                try {
                    final Set<String> result = loadSharingLocationChannelUuids(context);
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(application.deps().handlers().schedBg());
    }

    /**
     * Example: an update map with keys a and b and a share map with keys b and c give the set {a,
     * b, c}, with the shared b kept once. Both maps are created here, so no map the caller holds
     * is touched.
     */
    private static Set<String> loadSharingLocationChannelUuids(Context context) {
        final Set<String> result = CollectionUtils.newHashSet();

        final Map<String, UpdateLocationQuery> updateLocationQueryMap = CollectionUtils.newHashMap();
        loadUpdateLocationRequests(context, updateLocationQueryMap);
        result.addAll(updateLocationQueryMap.keySet());

        final Map<String, List<LocationQuery>> locationQueryMap = CollectionUtils.newHashMap();
        loadShareLocationRequests(context, locationQueryMap);
        result.addAll(locationQueryMap.keySet());

        return result;
    }
}
