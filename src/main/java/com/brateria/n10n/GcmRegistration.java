/*
 * Obtains a GCM registration id, reusing a copy cached in private preferences when the stored app
 * version code and android id still match, and otherwise calling GoogleCloudMessaging.register on
 * a background thread. create must run before syncRegistration, because the task uses the gcm
 * instance it sets and this object must be registered on the main bus. syncRegistration moves
 * state from Empty to Registering and starts a GcmRegTask. On SERVICE_NOT_AVAILABLE the task
 * schedules a fresh task on the main handler. On success it stores regId, marks Complete, caches
 * the id and posts it on the bus, and produceGcmRegistrationId hands the current id to later
 * subscribers.
 */
package com.brateria.n10n;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brateria.data.Buses;
import com.brateria.data.Handlers;
import com.brateria.data.ManagerLifecycle;
import com.brateria.model.bus.GcmRegistrationId;
import com.brateria.util.IoUtils;
import com.brateria.util.TaggedLog;
import com.squareup.otto.Produce;

import im.dasher.R;

import java.io.IOException;

public class GcmRegistration implements ManagerLifecycle {
	
	private static final TaggedLog log = TaggedLog.of(GcmRegistration.class);
	/**
	 * Empty until syncRegistration runs, Registering while a task is pending or retrying, and
	 * Complete once an id is posted; nothing here moves it back to Empty.
	 */
	private static enum State { Empty, Registering, Complete };
	private static enum GcmRegResult { Fail, Retry, Success };
	
	private final Buses buses;
	private final Context context;
	private final Handlers handlers;
	private final SharedPreferences prefs;
	private final String senderId;
	
	private GcmRegistrationId regId;
	private State state;
	
	private GoogleCloudMessaging gcm;	// required by task, and task is only valid since gcm is initialized
	/**
	 * The running or next-scheduled task, or null when none is outstanding, which is how
	 * syncRegistration and destroy tell whether work is pending.
	 */
	private GcmRegTask task;
	/**
	 * Reads the task field when it runs rather than capturing a task, so a retry only has to
	 * replace task and post this one runnable, and destroy can remove it by the same reference.
	 */
	private final Runnable executeTask = new Runnable() {
		@Override
		public void run() {
			if (null != task) {
				task.execute();
			}
		}
	};
	
	public GcmRegistration(final Buses buses, final Context context, final Handlers handlers) {
		this.buses = buses;
		this.context = context;
		this.handlers = handlers;
		this.prefs = context.getSharedPreferences(GcmRegistration.class.getSimpleName(), Context.MODE_PRIVATE);
		this.senderId = context.getString(R.string.gcm_sender_id);
		
		this.regId = null;
		this.state = State.Empty;
		this.task = null;
	}

	@Override
	public void create() {
		gcm = GoogleCloudMessaging.getInstance(context);
		buses.main().register(this);
	}
	
	@Override
	public void destroy() {
		if (null != task) {
			handlers.main().removeCallbacks(executeTask);
			task.cancel(true);
		}
		buses.main().unregister(this);
	}
	
	public void syncRegistration() {
		// Only a call made while Empty starts work; while Registering or Complete, repeated calls
		// do nothing, and after a Fail result state stays Registering, so no new task is started.
		if (state==State.Empty) {
			state = State.Registering;
			if (null == task) {
				task = new GcmRegTask(50);	// initial delay 50ms
				task.execute();
			}
		}
	}

	@Produce
	public GcmRegistrationId produceGcmRegistrationId() {
		// Null until a registration succeeds; Otto calls this for each subscriber that registers
		// on the main bus, so late subscribers still receive an id posted earlier.
		return regId;
	}
	
	private class GcmRegTask extends AsyncTask<Void, Void, GcmRegResult> {
		private String id;
		/**
		 * Delay used to schedule this task, before jitter; the next retry's backoff is computed
		 * from it.
		 */
		private final long lastDelay;
		
		GcmRegTask(final long lastDelay) {
			this.lastDelay = lastDelay;
		}
		
		// try loading the cached id immediately, and if it exists, finish the task
		@Override protected void onPreExecute() {
			id = loadStoredId();
			if (null != id) {
				// Cancelling before the background work starts makes the framework call
				// onCancelled instead of a second onPostExecute, so the result arrives only
				// through this direct call; isCancelled is then true there, which skips rewriting
				// the id just read from storage.
				GcmRegTask.this.cancel(false);
				log.d("GcmRegTask loaded cached %s", id);
				onPostExecute(GcmRegResult.Success);
			}
		}
		
		@Override protected GcmRegResult doInBackground(final Void... vs) {
			GcmRegResult result = GcmRegResult.Fail;
			
			try {
				id = gcm.register(senderId);
				
				// An id that arrives after cancellation is discarded as Fail, so a destroy during
				// register leaves nothing posted.
				if (isCancelled()) {
					result = GcmRegResult.Fail;
				} else {
					result = GcmRegResult.Success;
					log.d("GcmRegTask loaded %s", id);
				}
			}
			catch (final IOException e) {
				final String msg = e.getMessage();
				// Only this message counts as transient; any other IOException ends the attempt as
				// Fail.
				if ("SERVICE_NOT_AVAILABLE".equals(msg)) {
					result = GcmRegResult.Retry;
				} else {
					log.e("GcmRegTask error", e);
					result = GcmRegResult.Fail;
				}
			}
			
			return result;
		}
		
		@Override protected void onPostExecute(final GcmRegResult result) {
			if (State.Registering == state && GcmRegResult.Retry == result) {
				// don't clear the task, we're retrying after a delay
				final long delay = IoUtils.exponentialBackoff(lastDelay, 60000L);
				final long randomDelay = IoUtils.randomDelay(delay);
				log.d("GcmRegTask retry in %dms", randomDelay);
				// The new task keeps the un-jittered delay, so a 50 ms first delay feeds the
				// backoff call and only the posted wait is randomised.
				task = new GcmRegTask(delay);
				handlers.main().postDelayed(executeTask, randomDelay);
			} else {
				// clear the task
				task = null;
				
				// report success
				if (State.Registering == state && GcmRegResult.Success == result) {
					regId = new GcmRegistrationId(id);
					state = State.Complete;
					if (!isCancelled()) {
						saveStoredId(id);
					}
					buses.main().post(regId);
				}
			}
		}
		
	}
	
	private String loadStoredId() {
		String registrationId = null;
		// The cache counts only when the stored version code equals the installed one; a missing
		// key reads as Integer.MIN_VALUE, so a fresh install misses, and an app update forces a
		// new register call.
		if (prefs.getInt("appVersion", Integer.MIN_VALUE) == currentAppVersion()) {
			final String loadedAndroidId  = prefs.getString("androidId",null);
			final String currentAndroidId = this.currentAndroidId();
			if (null != loadedAndroidId  &&  loadedAndroidId.equals(currentAndroidId)) {
				registrationId =  prefs.getString("registrationId",null);
				if (null != registrationId) {
					log.d("loadRegId %s",registrationId);
				}
			}
		}
		return registrationId;
	}
	
	/**
	 * A null id removes all three keys instead of writing them; apply commits asynchronously, so
	 * the data may not be on disk when this returns.
	 */
	private void saveStoredId(final String registrationId) {
		final SharedPreferences.Editor edit = prefs.edit();
		if (null != registrationId) {
			edit.putString("androidId",this.currentAndroidId());
			edit.putInt("appVersion",this.currentAppVersion());
			edit.putString("registrationId",registrationId);
			log.d("storeRegId %s",registrationId);
		} else {
			edit.remove("androidId");
			edit.remove("appVersion");
			edit.remove("registrationId");
			log.d("storeRegId:clear");
		}
		edit.apply();
	}
	
	private int currentAppVersion() {
		final String pkgName = context.getPackageName();
		final PackageManager pkgMgr = context.getPackageManager();
		try {
			return pkgMgr.getPackageInfo(pkgName,0).versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			// A missing own package is treated as unrecoverable and rethrown unchecked.
			throw new RuntimeException("error getting package info for '"+pkgName+"'",e);
		}
	}
	
	private String currentAndroidId() {
		// fixed value rather than a per-device id
		return "android_id";
	}
}
