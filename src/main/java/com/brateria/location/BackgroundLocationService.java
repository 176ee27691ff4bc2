package com.brateria.location;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.brateria.DasherApplication;
import com.brateria.model.bus.LiveLocationStatusEvent;
import com.brateria.model.map.MapPin;
import com.brateria.model.map.PathVertex;
import com.brateria.model.map.PostMap;
import com.brateria.model.pending.PendingOMWFirstPost;
import com.brateria.model.pending.PendingOMWPush;
import com.brateria.net.RequestQueue;
import com.brateria.persist.LocationServicePersistence;
import com.brateria.ui.ChatActivity;
import com.brateria.ui.Constants;
import com.brateria.util.GsonUtils;
import com.brateria.util.TaggedLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shares the device location with the chats that asked for it, for an hour each. Chats send it
 * Messages (what = LocationUtils.LOCATION_SERVICE_PARAMS, a Bundle with "channel_uuid" and
 * "shareIntention") and hear back through the local broadcast "receiveSharingSignal". The first
 * accepted fix creates a chat's on-my-way post on the server; later fixes are pushed onto its
 * path. The service keeps itself started while any chat shares and stops when none does.
 */
public class BackgroundLocationService extends Service {
	private static final TaggedLog log = TaggedLog.of(BackgroundLocationService.class);

	private static final String PREFS_NAME = "backgroundLocation";
	private static final String PREF_LAST_LOCATION = "lastLocation";
	/** Debug log of every fix, dumped by DevActivity. Values must be Strings. */
	private static final String LOG_PREFS_NAME = "LOCATION";
	/** Same hour as LocationUtils.getRemainingOmwTime. */
	private static final long SHARING_TIME = 3600 * 1000;
	/** Path points kept on the server: one hour of fixes. */
	private static final int PATH_LIMIT = (int) (SHARING_TIME / Constants.UPDATE_INTERVAL);
	private static final String PATH_VAR = "map.path";
	private static final Gson gson = GsonUtils.uniqueInstance();

	/** Chats waiting for the first fix, by channel uuid; the last request of a chat counts. */
	private final Map<String, List<LocationQuery>> shareRequests = new HashMap<>();
	/** Chats whose on-my-way post exists, by channel uuid. */
	private final Map<String, UpdateLocationQuery> updateRequests = new HashMap<>();

	private Messenger messenger;
	private LocalBroadcastManager lbm;
	private LocationManager locationManager;
	/** Non-null while location updates are requested. */
	private LocationFilter locationFilter;

	public static class LocationMini {
		private double latitude;
		private double longitude;
		private long time;

		LocationMini(Location location) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			time = location.getTime();
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		/** Epoch ms of the fix. */
		public long getTime() {
			return time;
		}
	}

	/**
	 * The last fix this service received, or null before the first one.
	 */
	public static LocationMini getLastLocation(Context context) {
		String json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_LAST_LOCATION, null);
		return json == null ? null : gson.fromJson(json, LocationMini.class);
	}

	/**
	 * The map of an on-my-way post at one point: centred there, with a one-point path and a pin
	 * without position, so the pin follows the last path point. It expires an hour after
	 * startedAt.
	 */
	public static PostMap generatePostMap(double latitude, double longitude, double speed, long startedAt, long at,
			String color, String label, String imageUrl, String title) {
		PathVertex vertex = pathVertex(latitude, longitude, speed, at);

		MapPin pin = new MapPin();
		pin.setIcon(imageUrl);
		pin.setTitle(title);
		pin.setLabel(label);
		pin.setColor(color);

		PostMap postMap = new PostMap();
		postMap.setCenter(new double[]{latitude, longitude});
		postMap.setExpires(new Date(startedAt + SHARING_TIME));
		postMap.setPath(new ArrayList<>(Collections.singletonList(vertex)));
		postMap.setPin(pin);
		return postMap;
	}

	private static PathVertex pathVertex(double latitude, double longitude, double speed, long at) {
		PathVertex vertex = new PathVertex();
		vertex.setPosition(new double[]{latitude, longitude});
		vertex.setAt(new Date(at));
		vertex.setSpeed(speed);
		return vertex;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		messenger = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what != LocationUtils.LOCATION_SERVICE_PARAMS) return false;
				onParams(msg.getData());
				return true;
			}
		}));
		lbm = LocalBroadcastManager.getInstance(this);
		lbm.registerReceiver(logoutReceiver, new IntentFilter("logout"));
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		// Sharing survives the process: requests saved before it died go on.
		LocationServicePersistence.loadShareLocationRequests(this, shareRequests);
		LocationServicePersistence.loadUpdateLocationRequests(this, updateRequests);
		dropExpired();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started and bound by a chat; a service that shares nothing stops again and lives only
		// while bound.
		updateLocationUpdates();
		if (!isSharing()) stopSelf(startId);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		lbm.unregisterReceiver(logoutReceiver);
		if (locationFilter != null) locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}

	/**
	 * Every check, start or stop is answered, because the chat stays locked until it hears back.
	 */
	private void onParams(Bundle b) {
		String channelUuid = b.getString(ChatActivity.EXTRA_CHANNEL_UUID);
		String intention = b.getString(ChatActivity.SHARE_INTENTION);
		log.d("%s '%s'", intention, channelUuid);
		dropExpired();

		if (ChatActivity.START_SHARING_LOCATION.equals(intention)) {
			String color = b.containsKey(ChatActivity.EXTRA_COLOR) ? Integer.toHexString(b.getInt(ChatActivity.EXTRA_COLOR)) : null;
			LocationQuery query = new LocationQuery(b.getString("postMapUuid"), b.getString(ChatActivity.EXTRA_TITLE),
					b.getString("imageUrl"), b.getString(ChatActivity.EXTRA_LABEL), color, new Date());
			// A new start replaces whatever the chat shared before.
			updateRequests.remove(channelUuid);
			shareRequests.put(channelUuid, new ArrayList<>(Collections.singletonList(query)));
			save();
			// Started, so sharing goes on after the chat unbinds.
			startService(new Intent(this, BackgroundLocationService.class));
			postStatus(true, channelUuid);
		} else if (ChatActivity.STOP_SHARING_LOCATION.equals(intention)) {
			boolean wasSharing = shareRequests.remove(channelUuid) != null;
			wasSharing |= updateRequests.remove(channelUuid) != null;
			save();
			if (wasSharing) postStatus(false, channelUuid);
		}

		replySharing(channelUuid);
		updateLocationUpdates();
		if (!isSharing()) stopSelf();
	}

	private void replySharing(String channelUuid) {
		Intent intent = new Intent(ChatActivity.RECEIVE_SHARE_LOCATION_SIGNAL);
		intent.putExtra(ChatActivity.EXTRA_CHANNEL_UUID, channelUuid);
		intent.putExtra("isActive", isSharing());

		List<LocationQuery> queries = shareRequests.get(channelUuid);
		UpdateLocationQuery update = updateRequests.get(channelUuid);
		if (queries != null) {
			LocationQuery query = lastQuery(queries);
			intent.putExtra("postMapUuid", query.getPostMapUuid());
			intent.putExtra("remMs", LocationUtils.getRemainingOmwTime(query.getStartTime(), new Date()));
		} else if (update != null) {
			intent.putExtra("postMapUuid", update.getUuid());
			intent.putExtra("remMs", update.getRemainingTime());
		}
		intent.putExtra(ChatActivity.IS_SHARING, queries != null || update != null);
		lbm.sendBroadcast(intent);
	}

	/**
	 * The request of a chat that counts: its last one.
	 */
	private static LocationQuery lastQuery(List<LocationQuery> queries) {
		return queries.get(queries.size() - 1);
	}

	private boolean isSharing() {
		return !shareRequests.isEmpty() || !updateRequests.isEmpty();
	}

	/**
	 * Ends the sharing of every chat whose hour is over.
	 */
	private void dropExpired() {
		boolean changed = false;
		Date now = new Date();
		for (Iterator<Map.Entry<String, List<LocationQuery>>> it = shareRequests.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, List<LocationQuery>> e = it.next();
			if (LocationUtils.getRemainingOmwTime(lastQuery(e.getValue()).getStartTime(), now) <= 0) {
				it.remove();
				changed = true;
				postStatus(false, e.getKey());
			}
		}
		for (Iterator<Map.Entry<String, UpdateLocationQuery>> it = updateRequests.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, UpdateLocationQuery> e = it.next();
			if (e.getValue().expired()) {
				it.remove();
				changed = true;
				postStatus(false, e.getKey());
			}
		}
		if (changed) save();
	}

	private void save() {
		LocationServicePersistence.saveShareLocationRequests(this, shareRequests);
		LocationServicePersistence.saveUpdateLocationRequests(this, updateRequests);
	}

	private void postStatus(boolean sharing, String channelUuid) {
		DasherApplication.app(this).deps().buses().main().post(new LiveLocationStatusEvent.LiveLocationStatus(sharing, channelUuid));
	}

	/**
	 * Listens to GPS and network while any chat shares, with a new filter each time listening
	 * starts.
	 */
	private void updateLocationUpdates() {
		if (isSharing() && locationFilter == null) {
			locationFilter = new LocationFilter(locationManager);
			for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				if (locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, Constants.UPDATE_INTERVAL, 0, locationListener, Looper.getMainLooper());
				}
			}
		} else if (!isSharing() && locationFilter != null) {
			locationManager.removeUpdates(locationListener);
			locationFilter = null;
		}
	}

	private void onLocation(Location location) {
		getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
				.putString(PREF_LAST_LOCATION, gson.toJson(new LocationMini(location))).apply();
		dropExpired();
		if (!isSharing()) {
			updateLocationUpdates();
			stopSelf();
			return;
		}

		// Chats waiting for their first post are served with the looser first-fix accuracy.
		boolean accepted = locationFilter.accept(location, !shareRequests.isEmpty());
		logFix(location, accepted);
		if (!accepted) return;

		RequestQueue queue = DasherApplication.app(this).deps().requestQueue();
		double speed = location.hasSpeed() ? location.getSpeed() : 0.0;

		String vertex = gson.toJson(pathVertex(location.getLatitude(), location.getLongitude(), speed, location.getTime()));
		for (Map.Entry<String, UpdateLocationQuery> e : updateRequests.entrySet()) {
			queue.enqueue(new PendingOMWPush(e.getKey(), e.getValue().getUuid(), PATH_LIMIT, PATH_VAR, vertex));
		}

		String origin = DasherApplication.app(this).origin();
		for (Map.Entry<String, List<LocationQuery>> e : shareRequests.entrySet()) {
			LocationQuery q = lastQuery(e.getValue());
			PostMap postMap = generatePostMap(location.getLatitude(), location.getLongitude(), speed,
					q.getStartTime().getTime(), location.getTime(), q.getColor(), q.getLabel(), q.getImageUrl(), q.getTitle());
			JsonObject context = new JsonObject();
			context.addProperty("origin", origin);
			context.add("map", gson.toJsonTree(postMap));
			queue.enqueue(new PendingOMWFirstPost(e.getKey(), q.getPostMapUuid(), context.toString()));
			updateRequests.put(e.getKey(), new UpdateLocationQuery(q.getStartTime(), q.getPostMapUuid()));
		}
		shareRequests.clear();
		save();
	}

	private void logFix(Location location, boolean accepted) {
		// Zero-padded epoch ms, so DevActivity's sorted dump is in time order.
		getSharedPreferences(LOG_PREFS_NAME, MODE_PRIVATE).edit()
				.putString(String.format(Locale.US, "%013d", System.currentTimeMillis()),
						String.format(Locale.US, "%s %f,%f acc=%.0f %s", location.getProvider(), location.getLatitude(),
								location.getLongitude(), location.getAccuracy(), accepted ? "accepted" : "rejected"))
				.apply();
	}

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			onLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * After a logout nothing is shared any more; the app has already cleared the saved requests.
	 */
	private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			shareRequests.clear();
			updateRequests.clear();
			updateLocationUpdates();
			stopSelf();
		}
	};
}
