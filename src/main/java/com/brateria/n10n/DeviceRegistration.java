/*
 * Keeps this device's push registration on the server in step with login and with the push id, and
 * removes older registrations. onLogIn, onLogOut and onGcmRegistrationId update the current
 * DeviceReg and a State, persist both through save, and start background work. A second DeviceReg
 * holds a registration still waiting to be removed. Registering and unregistering each run as an
 * AsyncTask that retries through the main handler with growing delays until it succeeds or fails
 * for good. create builds the client, restores saved state and subscribes to the bus before any
 * bus event arrives, and destroy stops pending tasks.
 */
package com.brateria.n10n;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.brateria.data.Buses;
import com.brateria.data.Handlers;
import com.brateria.data.ManagerLifecycle;
import com.brateria.model.LoginResponse;
import com.brateria.model.bus.GcmRegistrationId;
import com.brateria.net.AuthClient;
import com.brateria.net.ClientFactory;
import com.brateria.util.IoUtils;
import com.brateria.util.ObjectUtils;
import com.brateria.util.TaggedLog;
import com.squareup.otto.Subscribe;

import retrofit.RetrofitError;

public class DeviceRegistration implements ManagerLifecycle {
    private static final TaggedLog log = TaggedLog.of(DeviceRegistration.class);

    private final Buses buses;
    private final Context context;
    private final GcmRegistration gcmReg;
    private final Handlers handlers;
    private final SharedPreferences prefs;

    private AuthClient authClient;
    /**
     * Registration being registered or already registered; its fields may be partial until the
     * token, user and push id are all known.
     */
    private DeviceReg deviceReg;
    /**
     * Earlier registration still waiting to be removed on the server; it is cleared only after an
     * unregister succeeds for this same object.
     */
    private DeviceReg deviceUnreg;
    private String gcmDeviceId;
    private State state;
    /**
     * Non-null while a register request runs or a retry waits on the main handler, which keeps
     * tryRegisterDevice from starting a second one.
     */
    private DeviceRegTask taskReg;
    private DeviceUnregTask taskUnreg;

    public DeviceRegistration(Buses buses, Context context, GcmRegistration gcmReg, Handlers handlers) {
        super();

        this.buses = buses;
        this.context = context;
        this.gcmReg = gcmReg;
        this.handlers = handlers;
        this.prefs = context.getSharedPreferences(DeviceRegistration.class.getSimpleName(), Context.MODE_PRIVATE);

        this.authClient = null;
        this.deviceReg = null;
        this.deviceUnreg = null;
        this.gcmDeviceId = null;
        this.state = State.Unregistered;
        this.taskReg = null;
        this.taskUnreg = null;
    }

    @Override
    public void create() {
        this.authClient = ClientFactory.makeAuthClient(context);

        // Saved state is loaded before subscribing so that bus events act on restored values, and
        // a removal left over from an earlier run resumes at once.
        load();

        buses.main().register(this);

        tryUnregisterDevice();
    }

    @Override
    public void destroy() {
        // A task may be waiting as a posted retry rather than running, so both the posted runnable
        // and the task itself are stopped.
        if (taskReg != null) {
            handlers.main().removeCallbacks(executeTaskReg);
            taskReg.cancel(true);
        }

        if (taskUnreg != null) {
            handlers.main().removeCallbacks(executeTaskUnreg);
            taskUnreg.cancel(true);
        }

        buses.main().unregister(this);
    }

    public void onLogIn(LoginResponse loginResponse) {
        authClient = ClientFactory.makeAuthClient(context);

        final DeviceReg newReg = new DeviceReg(loginResponse.getAuthToken(), gcmDeviceId,
                loginResponse.getUserSelf().getUuid());

        // Without a push id the new registration is incomplete; a sync is requested, and
        // registration waits for onGcmRegistrationId to supply the id.
        if (gcmDeviceId == null) {
            gcmReg.syncRegistration();
        }

        // A different user or push id while registering or registered first sends the old
        // registration through onLogOut, then falls through to store the new one. Matching data
        // while Registered changes nothing. Example: registered as user A, a login as user B
        // conflicts, A is queued for removal and B is registered.
        if (newReg.conflictsWith(deviceReg) && state != State.Unregistered) {
            // conflicting registration; unregister the old one
            onLogOut();
        } else if (state == State.Registered) {
            if (newReg.isComplete()) {
                log.d("registration up to date, skipping");
            }
            return;
        }

        deviceReg = newReg;
        // Only a complete registration moves to Registering; an incomplete one is saved and waits
        // for the missing value.
        if (deviceReg.isComplete()) {
            state = State.Registering;
        }

        save();

        tryRegisterDevice();
    }

    public void onLogOut() {
        // A registration still in Registering is dropped without queuing a removal, because only a
        // Registered one is copied into deviceUnreg.
        if (state != State.Unregistered) {
            // The running or waiting register task is stopped and forgotten so that a later login
            // can start its own.
            if (taskReg != null) {
                handlers.main().removeCallbacks(executeTaskReg);
                taskReg.cancel(true);
                taskReg = null;
            }

            if (state == State.Registered) {
                deviceUnreg = deviceReg;
            }

            state = State.Unregistered;
            deviceReg = null;

            // Saved before the removal starts, so a restart still finds the pending unregister.
            save();

            tryUnregisterDevice();
        }
    }

    @Subscribe
    public void onGcmRegistrationId(GcmRegistrationId event) {
        gcmDeviceId = event.id;

        // Builds the registration from the new push id plus the token and user of the current one;
        // the conflict and skip rules then match onLogIn.
        final DeviceReg newReg = new DeviceReg(deviceReg != null ? deviceReg.authToken : null, gcmDeviceId,
                deviceReg != null ? deviceReg.userUuid : null);

        if (newReg.conflictsWith(deviceReg) && state != State.Unregistered) {
            // conflicting registration; unregister the old one
            onLogOut();
        } else if (state == State.Registered) {
            if (newReg.isComplete()) {
                log.d("registration up to date, skipping");
            }
            return;
        }

        deviceReg = newReg;
        if (deviceReg.isComplete()) {
            state = State.Registering;
        }

        save();

        tryRegisterDevice();
    }

    private void tryRegisterDevice() {
        // At most one register task exists at a time: one starts only in Registering with none
        // running or waiting. 50 is the starting delay that retries back off from.
        if (state == State.Registering && taskReg == null) {
            taskReg = new DeviceRegTask(50);
            taskReg.execute();
        }
    }

    private void tryUnregisterDevice() {
        // A removal starts only when one is pending and no unregister task is running or waiting.
        if (deviceUnreg != null && taskUnreg == null) {
            taskUnreg = new DeviceUnregTask(50);
            taskUnreg.execute();
        }
    }

    private void load() {
        // registration state
        final String stateStr = prefs.getString("state", State.Unregistered.name());
        // An unknown stored state name falls back to Unregistered.
        try {
            state = State.valueOf(stateStr);
        } catch (IllegalArgumentException e) {
            state = State.Unregistered;
        }

        final String loadedAuthToken = prefs.getString("authToken", null);
        final String loadedGcmDeviceId = prefs.getString("gcmDeviceId", null);
        final String loadedUserUuid = prefs.getString("userUuid", null);

        // A partial registration is restored if any one of its fields was saved.
        if (loadedAuthToken != null || loadedGcmDeviceId != null || loadedUserUuid != null) {
            deviceReg = new DeviceReg(loadedAuthToken, loadedGcmDeviceId, loadedUserUuid);
        }

        final String loadedUnregAuthToken = prefs.getString("unregAuthToken", null);
        final String loadedUnregGcmDeviceId = prefs.getString("unregGcmDeviceId", null);

        // A pending removal needs both a token and a push id; its user is never saved.
        if (loadedUnregAuthToken != null && loadedUnregGcmDeviceId != null) {
            deviceUnreg = new DeviceReg(loadedUnregAuthToken, loadedUnregGcmDeviceId, null);
        }
    }

    private void save() {
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString("state", state.name());

        // Each field is written when present and removed when null, so the stored keys mirror the
        // in-memory values.
        if (deviceReg != null && deviceReg.authToken != null) {
            editor.putString("authToken", deviceReg.authToken);
        } else {
            editor.remove("authToken");
        }

        if (deviceReg != null && deviceReg.gcmDeviceId != null) {
            editor.putString("gcmDeviceId", deviceReg.gcmDeviceId);
        } else {
            editor.remove("gcmDeviceId");
        }

        if (deviceReg != null && deviceReg.userUuid != null) {
            editor.putString("userUuid", deviceReg.userUuid);
        } else {
            editor.remove("userUuid");
        }

        if (deviceUnreg != null && deviceUnreg.authToken != null) {
            editor.putString("unregAuthToken", deviceUnreg.authToken);
        } else {
            editor.remove("unregAuthToken");
        }

        if (deviceUnreg != null && deviceUnreg.gcmDeviceId != null) {
            editor.putString("unregGcmDeviceId", deviceUnreg.gcmDeviceId);
        } else {
            editor.remove("unregGcmDeviceId");
        }

        // apply writes in the background without blocking the caller.
        editor.apply();
    }

    //
    // state
    //

    private static enum State {
        Unregistered,
        Registering,
        Registered
    }

    //
    // registration
    //

    private enum DeviceRegResult {
        Fail,
        Retry,
        Success
    }

    /**
     * Holder for token, push id and user; the unregister flow tells registrations apart by object
     * identity, not by field values.
     */
    private static class DeviceReg {
        public String authToken;
        public String gcmDeviceId;
        public String userUuid;

        DeviceReg(String authToken, String gcmDeviceId, String userUuid) {
            super();

            this.authToken = authToken;
            this.gcmDeviceId = gcmDeviceId;
            this.userUuid = userUuid;
        }

        public boolean isComplete() {
            return authToken != null && gcmDeviceId != null && userUuid != null;
        }

        public boolean conflictsWith(DeviceReg other) {
            // Only this object's non-null fields are compared, and a null or identical other never
            // conflicts. Example: this has push id p and user u, other has p and v, so the users
            // differ and it conflicts; with a null user here it would not.
            return other != this && (other != null && ((gcmDeviceId != null && !ObjectUtils.equals(gcmDeviceId, other.gcmDeviceId)) || (userUuid != null && !ObjectUtils
                    .equals(userUuid, other.userUuid))));
        }
    }

    private class DeviceRegTask extends AsyncTask<Void, Void, DeviceRegResult> {
        /**
         * Delay this attempt was scheduled with, the base for the next backoff if it must retry.
         */
        private final long lastDelay;
        private DeviceReg regInfo;

        DeviceRegTask(long lastDelay) {
            super();

            this.lastDelay = lastDelay;
        }

        @Override
        protected void onPreExecute() {
            // Takes the registration on the main thread, so the request uses the values current at
            // start even if deviceReg is replaced meanwhile.
            regInfo = deviceReg;
        }

        @Override
        protected DeviceRegResult doInBackground(Void... params) {
            DeviceRegResult result;

            try {
                authClient.registerDeviceSync(regInfo.authToken, regInfo.gcmDeviceId, "android");

                // A task cancelled during the request reports Fail rather than Success.
                if (isCancelled()) {
                    return DeviceRegResult.Fail;
                }

                log.d("DeviceReg success");
                result = DeviceRegResult.Success;
            } catch (RetrofitError e) {
                RetrofitError.Kind kind = e.getKind();
                int status = e.getResponse() != null ? e.getResponse().getStatus() : -1;

                // Network errors and HTTP statuses outside 400 to 499 retry; client errors and
                // every other kind fail for good. Example: 503 retries, 403 fails.
                if (kind == RetrofitError.Kind.NETWORK || (kind == RetrofitError.Kind.HTTP && (status < 400 || status >= 500))) {
                    result = DeviceRegResult.Retry;
                } else {
                    log.e("DeviceReg error", e);
                    result = DeviceRegResult.Fail;
                }
            }

            return result;
        }

        @Override
        protected void onCancelled() {
            // onLogOut may already have started a newer task, so the field is cleared only while
            // it still points to this one.
            if (DeviceRegistration.this.taskReg == this) {
                DeviceRegistration.this.taskReg = null;
            }
        }

        @Override
        protected void onPostExecute(DeviceRegResult result) {
            // Retries only while still Registering, so a logout during the request ends the loop.
            // The new task keeps currentDelay as its base while the actual wait is randomDelay of
            // it, and taskReg stays set during the wait.
            if (state == State.Registering && result == DeviceRegResult.Retry) {
                long currentDelay = IoUtils.exponentialBackoff(lastDelay, 60 * 1000);
                long nextDelay = IoUtils.randomDelay(currentDelay);
                log.d("DeviceReg retry in %dms", nextDelay);

                DeviceRegistration.this.taskReg = new DeviceRegTask(currentDelay);
                handlers.main().postDelayed(DeviceRegistration.this.executeTaskReg, nextDelay);
            } else {
                DeviceRegistration.this.taskReg = null;

                // A success that arrives after a logout leaves the state alone.
                if (state == State.Registering && result == DeviceRegResult.Success) {
                    state = State.Registered;
                    save();
                }
            }
        }
    }

    private final Runnable executeTaskReg = new Runnable() {
        @Override
        public void run() {
            // A null taskReg means the waiting retry was cancelled before its delay ended.
            if (taskReg != null) {
                taskReg.execute();
            }
        }
    };

    private class DeviceUnregTask extends AsyncTask<Void, Void, DeviceRegResult> {
        private final long lastDelay;
        private DeviceReg unregInfo;

        DeviceUnregTask(long lastDelay) {
            super();

            this.lastDelay = lastDelay;
        }

        @Override
        protected void onPreExecute() {
            // Takes the pending removal on the main thread, so a newer one queued during the
            // request can be detected afterwards.
            unregInfo = deviceUnreg;
        }

        @Override
        protected DeviceRegResult doInBackground(Void... params) {
            DeviceRegResult result;

            try {
                authClient.unregisterDeviceSync(unregInfo.authToken, unregInfo.gcmDeviceId, "android");

                log.d("DeviceUnreg success");
                result = DeviceRegResult.Success;
            } catch (RetrofitError e) {
                RetrofitError.Kind kind = e.getKind();
                int status = e.getResponse() != null ? e.getResponse().getStatus() : -1;

                // Example: 401 ends as success, 502 retries, 400 fails; unlike registration, HTTP
                // statuses below 400 fail here.
                if (kind == RetrofitError.Kind.HTTP && (status == 404 || status == 401)) {
                    // treated as already unregistered
                    log.d("DeviceUnreg success");
                    result = DeviceRegResult.Success;
                } else if (kind == RetrofitError.Kind.NETWORK || (kind == RetrofitError.Kind.HTTP && status > 499)) {
                    result = DeviceRegResult.Retry;
                } else {
                    log.e("DeviceUnreg error", e);
                    result = DeviceRegResult.Fail;
                }
            }

            return result;
        }

        @Override
        protected void onCancelled() {
            DeviceRegistration.this.taskUnreg = null;
        }

        @Override
        protected void onPostExecute(DeviceRegResult result) {
            // Retries while any removal is still pending, with the same backoff as registration.
            if (deviceUnreg != null && result == DeviceRegResult.Retry) {
                long currentDelay = IoUtils.exponentialBackoff(lastDelay, 60 * 1000);
                long nextDelay = IoUtils.randomDelay(currentDelay);
                log.d("DeviceUnreg retry in %dms", nextDelay);

                DeviceRegistration.this.taskUnreg = new DeviceUnregTask(currentDelay);
                handlers.main().postDelayed(DeviceRegistration.this.executeTaskUnreg, nextDelay);
            } else {
                DeviceRegistration.this.taskUnreg = null;

                if (result == DeviceRegResult.Success) {
                    // If onLogOut queued a newer removal during the request, this success doesn't
                    // clear it and another task starts for the new one. A Fail leaves deviceUnreg
                    // set, so the next create or logout tries again.
                    if (deviceUnreg == unregInfo) {
                        deviceUnreg = null;
                        save();
                    } else {
                        tryUnregisterDevice();
                    }
                }
            }
        }
    }

    private final Runnable executeTaskUnreg = new Runnable() {
        @Override
        public void run() {
            if (taskUnreg != null) {
                taskUnreg.execute();
            }
        }
    };
}
