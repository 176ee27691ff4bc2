/*
 * Drives location sharing for one channel from an activity by talking to BackgroundLocationService
 * over a Messenger. onStart registers two local broadcast receivers and starts and binds the
 * service; once bound, the connection asks whether the channel shares, and sharingReceiver stores
 * the answer in sharing, sharingPostUuid and asking before passing it to Callbacks. shareLocation
 * then starts or stops sharing by message, and starting also sends a local on-my-way post. onStart
 * must come before shareLocation, and onStop undoes it.
 */
package com.brateria.ui.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.brateria.DasherApplication;
import com.brateria.data.TemplateProvider;
import com.brateria.location.BackgroundLocationService;
import com.brateria.location.LocationUtils;
import com.brateria.model.Channel;
import com.brateria.model.Post;
import com.brateria.model.PostDeliveryStatus;
import com.brateria.model.map.PostMap;
import com.brateria.model.pending.PendingOMWStop;
import com.brateria.ui.ChatActivity;
import com.brateria.util.GsonUtils;
import com.brateria.util.StringUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.UuidUtils;

import java.util.Date;

/**
 * Shares the location of one channel through BackgroundLocationService, as ChatActivity does:
 * binds the service, asks whether the channel shares, toggles sharing and reports the service's
 * answers through Callbacks.
 */
public class LocationServiceManager {
    private static final TaggedLog log = TaggedLog.of(LocationServiceManager.class);
    private static final Gson gson = GsonUtils.uniqueInstance();

    public interface Callbacks {
        void onLocationPosted(String msg);

        /** millisRemaining is null when the service did not tell it. */
        void onSharingLocationStateChange(Boolean sharingLocation, Long millisRemaining);
    }

    /**
     * What the user's pin shows: the image when imageUrl is set, otherwise label on color.
     */
    public static class MapPinExtrasHolder {
        public String title;
        public int color;
        public String imageUrl;
        public String label;
    }

    private final Activity activity;
    private final Callbacks callbacks;
    private final MapPinExtrasHolder pin;
    private final String channelUuid;
    private final LocalBroadcastManager lbm;

    /**
     * Set when the connection reports the service and cleared on disconnect or onStop; send
     * dereferences it, so each path into send checks it for null first.
     */
    private Messenger service;
    private boolean bound = false;
    /** True until the service has answered for this channel; sharing is not toggled before. */
    private boolean asking = true;
    private boolean sharing = false;
    /**
     * Uuid of the on-my-way post the current sharing belongs to; set locally on start, overwritten
     * by each service answer, and needed by stopSharing to end that post.
     */
    private String sharingPostUuid;

    public LocationServiceManager(Activity activity, Callbacks callbacks, MapPinExtrasHolder pin, String channelUuid) {
        this.activity = activity;
        this.callbacks = callbacks;
        this.pin = pin;
        this.channelUuid = channelUuid;
        this.lbm = LocalBroadcastManager.getInstance(activity);
    }

    /**
     * Starts and binds the service through the application context, so it goes on sharing after
     * the activity has gone.
     */
    public void onStart() {
        if (bound) return;
        // Receivers are registered before binding so the reply to the check sent from
        // onServiceConnected cannot arrive unheard.
        lbm.registerReceiver(sharingReceiver, new IntentFilter(ChatActivity.RECEIVE_SHARE_LOCATION_SIGNAL));
        lbm.registerReceiver(postedReceiver, new IntentFilter("fp"));
        Intent intent = new Intent(activity, BackgroundLocationService.class);
        // The service gets the auth token in the start intent; loginResponse must be non-null
        // here, so this only works while logged in.
        intent.putExtra("authToken", DasherApplication.app(activity).loginResponse().getAuthToken());
        Context appContext = activity.getApplicationContext();
        appContext.startService(intent);
        bound = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void onStop() {
        if (!bound) return;
        lbm.unregisterReceiver(sharingReceiver);
        lbm.unregisterReceiver(postedReceiver);
        activity.getApplicationContext().unbindService(connection);
        bound = false;
        service = null;
        // Resetting asking makes shareLocation wait for a fresh answer after the next onStart,
        // since the state may have changed meanwhile.
        asking = true;
    }

    /**
     * Starts sharing when the channel does not share, otherwise stops it. Does nothing until the
     * service has answered whether the channel shares.
     */
    public void shareLocation() {
        // Example: right after binding, asking is true, so a tap is ignored; once the service
        // reports IS_SHARING false, asking is false and sharing false, so the next tap starts
        // sharing.
        if (service == null || asking) return;
        if (!sharing) {
            startSharing();
        } else {
            stopSharing();
        }
    }

    public void askServiceIfSharingLocation() {
        if (service != null) send(ChatActivity.CHECK_IF_SHARING_LOCATION, new Bundle());
    }

    private void startSharing() {
        String postMapUuid = UuidUtils.newHexUuid();
        Bundle b = new Bundle();
        b.putString("postMapUuid", postMapUuid);
        b.putString(ChatActivity.EXTRA_TITLE, pin.title);
        if (pin.imageUrl != null) {
            b.putString("imageUrl", pin.imageUrl);
        } else {
            b.putString(ChatActivity.EXTRA_LABEL, pin.label);
            b.putInt(ChatActivity.EXTRA_COLOR, pin.color);
        }
        send(ChatActivity.START_SHARING_LOCATION, b);
        // sharing is set at once so a second tap stops rather than starts again; the service's
        // next broadcast overwrites both fields.
        sharing = true;
        sharingPostUuid = postMapUuid;
        sendOnMyWay(postMapUuid);
    }

    /**
     * The local on-my-way post, as ChatActivity makes it; the service creates it on the server
     * with the first fix.
     */
    private void sendOnMyWay(String postMapUuid) {
        DasherApplication app = DasherApplication.app(activity);
        BackgroundLocationService.LocationMini last = BackgroundLocationService.getLastLocation(activity);
        // Without a stored last fix the local post is placed at latitude and longitude 0.0.
        double latitude = last != null ? last.getLatitude() : 0.0;
        double longitude = last != null ? last.getLongitude() : 0.0;
        long startedAt = System.currentTimeMillis();
        // The same timestamp is passed twice, and the colour goes as hex without padding, e.g.
        // 0xFF2196F3 becomes "ff2196f3" and 0x00FF00 becomes "ff00".
        PostMap postMap = BackgroundLocationService.generatePostMap(latitude, longitude, 0.0, startedAt, startedAt,
                Integer.toHexString(pin.color), pin.label, pin.imageUrl, pin.title);

        JsonObject params = new JsonObject();
        params.addProperty("origin", app.origin());
        params.add("map", gson.toJsonTree(postMap));
        Channel channel = new Channel();
        channel.setUuid(channelUuid);
        // The post takes postMapUuid as its uuid, the same value sent to the service and kept in
        // sharingPostUuid; only the uuid is set on the bare Channel.
        Post post = Post.fromParams(channel, TemplateProvider.getInstance(activity).getTemplateForName("message_onmyway"),
                postMapUuid, params, app.loginResponse().getUserSelf(), PostDeliveryStatus.POST_SENDING, new Date(startedAt));
        app.deps().postManager().postSend(channelUuid, post).subscribe();
    }

    /**
     * sharing is not cleared here; it turns false only when sharingReceiver reports the service's
     * new state. The stop is queued for the post only when a post uuid is known.
     */
    private void stopSharing() {
        send(ChatActivity.STOP_SHARING_LOCATION, new Bundle());
        if (!StringUtils.isBlank(sharingPostUuid)) {
            DasherApplication.app(activity).deps().requestQueue()
                    .enqueue(new PendingOMWStop(channelUuid, sharingPostUuid, new Date()));
        }
    }

    /**
     * Every message carries the channel uuid and the intention in its data bundle under one
     * message code, so the service tells requests apart by SHARE_INTENTION. A RemoteException,
     * e.g. when the service process has died, is only logged.
     */
    private void send(String intention, Bundle b) {
        b.putString(ChatActivity.EXTRA_CHANNEL_UUID, channelUuid);
        b.putString(ChatActivity.SHARE_INTENTION, intention);
        Message msg = Message.obtain(null, LocationUtils.LOCATION_SERVICE_PARAMS);
        msg.setData(b);
        try {
            service.send(msg);
        } catch (RemoteException e) {
            log.e(intention + ": " + e.getMessage(), e);
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new Messenger(binder);
            askServiceIfSharingLocation();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private final BroadcastReceiver sharingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other channels' broadcasts are ignored. A missing IS_SHARING reads as false, and
            // remMs is passed on only when present, otherwise null as Callbacks states.
            if (!channelUuid.equals(intent.getStringExtra(ChatActivity.EXTRA_CHANNEL_UUID))) return;
            sharing = intent.getBooleanExtra(ChatActivity.IS_SHARING, false);
            sharingPostUuid = intent.getStringExtra("postMapUuid");
            asking = false;
            callbacks.onSharingLocationStateChange(sharing, intent.hasExtra("remMs") ? intent.getLongExtra("remMs", 0L) : null);
        }
    };

    /** PendingOMWFirstPost tells when the post is on the server. */
    private final BroadcastReceiver postedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (channelUuid.equals(intent.getStringExtra("channelUuid"))) {
                callbacks.onLocationPosted("first post " + intent.getStringExtra("uuid"));
            }
        }
    };
}
