/*
 * Keeps one socket.io connection, authenticated with the stored login token, alive for as long as
 * components are bound to this service. onCreate starts an asynchronous connect. Once connected,
 * initSocket registers a listener for every EventType, parses each event's first argument with
 * Gson into that type's model, and posts the result to the background bus. Subscription create and
 * delete events also emit subscribe or unsubscribe for their channel. Failed connects retry on the
 * main handler with randomized, growing delays starting at 2000 ms, and an in-app "connected"
 * broadcast forces a reconnect. Bound callers send typing events through the Client binder, and
 * onDestroy tears everything down in reverse order.
 */
package com.brateria.socketio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.ReconnectCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.SocketIORequest;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.ErrorCallback;
import com.koushikdutta.async.http.socketio.ExceptionCallback;
import com.koushikdutta.async.http.socketio.JSONCallback;
import com.koushikdutta.async.http.socketio.StringCallback;
import com.koushikdutta.async.http.socketio.transport.SocketIOTransport;
import com.brateria.DasherApplication;
import com.brateria.data.Buses;
import com.brateria.data.Handlers;
import com.brateria.model.LoginResponse;
import com.brateria.model.bus.SocketStatusEvent;
import com.brateria.model.socketio.ChannelEvent;
import com.brateria.persist.ServerUrlPersistence;
import com.brateria.util.GsonUtils;
import com.brateria.util.IoUtils;
import com.brateria.util.TaggedLog;
import com.squareup.otto.Produce;

import java.net.SocketException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketIoService extends Service {
  /**
   * Resolves to "com.brateria.socketio.data".
   */
  public static final String EXTRA_DATA = pkgPrefix("data");

  private static final TaggedLog log = TaggedLog.of(SocketIoService.class);
  /**
   * The same bounds go both to the library's own reconnect settings and to the backoff in
   * retryConnect.
   */
  private static final long reconnectDelayMs = 2000L;
  private static final long reconnectDelayMaxMs = 32000L;

  private LocalBroadcastManager broadcastManager = null;
  private Buses buses = null;
  private final Client binder = new Client();
  private final Gson gson = GsonUtils.uniqueInstance();
  private Handlers handlers = null;

  /**
   * Volatile because the connect callback writes these fields, while binder calls, the broadcast
   * receiver and the status producer read them.
   */
  private volatile SocketIOClient socket = null;
  private volatile Future<?> socketFuture = null;
  /**
   * Reset to 2000 ms after each successful connect and advanced after each retry scheduled by
   * retryConnect.
   */
  private long nextReconnectDelayMs = reconnectDelayMs;
  private final LogCallback logCb = new LogCallback();

  private final BroadcastReceiver onNetworkConnectedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // While the first connect is still pending, or after destroy, socket is null and the
      // broadcast is ignored.
      if (socket != null) {
        socket.reconnect();
      }
    }
  };

  public static SocketIoConnection bind(final Context ctx) {
    return bind(new SocketIoConnection(), ctx);
  }

  public static <C extends ServiceConnection> C bind(final C conn, final Context ctx) {
    final Intent intent = new Intent(ctx, SocketIoService.class);
    final boolean bound = ctx.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    // Returns null when bindService refuses, so callers must check the result before using or
    // unbinding the connection.
    return bound ? conn : null;
  }

  public static void unbind(final ServiceConnection conn, final Context ctx) {
    ctx.unbindService(conn);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
    final DasherApplication app = DasherApplication.app(this);
    buses = app.deps().buses();
    handlers = app.deps().handlers();

    // socketCreate throws when there is no login, before the receiver and bus registrations below,
    // so a failed create leaves none of them registered.
    socketCreate();
    registerReciever();
    buses.main().register(this);

    log.d("onCreate");
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Started intents are stopped at once and not restarted, so only bindings keep this service
    // alive.
    stopSelf(startId);
    return Service.START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return binder;
  }

  @Override
  public void onDestroy() {
    buses.main().unregister(this);
    unregisterReciever();
    socketDestroy();

    log.d("onDestroy");
    super.onDestroy();
  }

  private void socketCreate() {
    final Uri url = Uri.parse(ServerUrlPersistence.getBaseSocketUrl(this));
    final SocketIORequest.Config options = new SocketIORequest.Config();
    options.setReconnectDelay(reconnectDelayMs);
    options.setReconnectDelayMax(reconnectDelayMaxMs);
    options.setRandomizeReconnectDelay(true);
    final SocketIORequest req = new SocketIORequest(url.toString(), "", null, options);
    final LoginResponse auth = DasherApplication.app(this).loginResponse();
    if (auth == null) {
      throw new RuntimeException("no auth");
    }
    req.setHeader("auth-token", auth.getAuthToken());

    log.d("connecting to socket.io: " + url);
    socketFuture = SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), req, new ConnectCallback() {
      @Override
      public void onConnectCompleted(final Exception ex, final SocketIOClient client) {
        // socket is set even when ex is non-null. A null client leaves socket null and schedules
        // no retry, and only a non-null client that is not connected goes to retryConnect.
        socketFuture = null;
        socket = client;

        if (ex != null) {
          // socket errors are logged without the stack trace
          final Exception logException = ex instanceof SocketException ? null : ex;
          // Cancellation is expected, for example when socketDestroy cancels socketFuture, so it
          // is not logged.
          if (!(ex instanceof CancellationException)) {
            log.w("Error connecting socket.io (will retry): " + ex.getMessage(), logException);
          }
        }

        if ((socket != null)) {
          if (socket.isConnected()) {
            // A success resets the backoff, so the next run of failures starts again from 2000 ms.
            nextReconnectDelayMs = reconnectDelayMs;
            initSocket(socket);
          } else {
            retryConnect(client);
          }
        }
      }
    });
  }

  private void socketDestroy() {
    if (socketFuture != null) {
      socketFuture.cancel(false);
      socketFuture = null;
    }

    if (socket != null) {
      socket.disconnect();

      final SocketIOTransport transport = socket.getTransport();
      if (transport != null) {
        transport.disconnect();
      }

      socket = null;
    }
  }

  private void initSocket(final SocketIOClient socket) {
    log.d("socket.io connected isConnected=" + socket.isConnected() + " transport=" +
        socket.getTransport().getClass().getSimpleName());

    // Registers one listener per EventType, keyed by the wire name it arrives under.
    for (EventType type: EventType.values()) {
      socket.on(type.key, onSocketEventCb(type));
    }
    socket.setDisconnectCallback(logCb);
    // resubscribe to everything after a reconnect
    socket.setReconnectCallback(new ReconnectCallback() {
      @Override
      public void onReconnect() {
        logCb.onReconnect();
        emit("subscribe-all", null);
      }
    });

    socket.setStringCallback(logCb);
    socket.setJSONCallback(logCb);
    socket.setErrorCallback(logCb);
    socket.setExceptionCallback(logCb);

    // First subscription after connecting; emit sends it with no argument array because arg is
    // null.
    emit("subscribe-all", null);
  }

  private void onSocketEvent(final EventType event, final Object args) {
    log.d(event.key + "(" + args + ")");
    // args is the first element of the event's array, or null when the array is missing or empty;
    // null and non-object values are logged and dropped.
    if (!(args instanceof JSONObject)) {
      log.e("event '" + event.key + "' received with unsupported args: " + args, null);
      return;
    }

    final Object item;
    // make error check granular enough to provide real feedback
    try {
      // orgJsonToGson can throw JSONException and fromJson can throw JsonSyntaxException; either
      // one logs the payload and drops the event.
      final JsonObject gsonJson = GsonUtils.orgJsonToGson((JSONObject) args);
      item = gson.fromJson(gsonJson, event.type);
    } catch (JSONException ex) {
      log.e("event '" + event.key + "' received with unparseable args: "
          + args.toString(), ex);
      return;
    } catch (JsonSyntaxException ex) {
      log.e("event '" + event.key + "' received with invalid args: "
          + args.toString(), ex);
      return;
    }

    // Only ChannelEvent models carry a channel. For example, SubscriptionCreate with channel "c1"
    // emits "subscribe" with the single argument {"channel_uuids":["c1"]}.
    if (item instanceof ChannelEvent) {
      final String channelUuid = ((ChannelEvent) item).getChannelUuid();
      switch (event) {
        case SubscriptionCreate:
          emitChannelSubscribe(channelUuid);
          break;

        case SubscriptionDelete:
          emitChannelUnsubscribe(channelUuid);
          break;

        default: break;
      }
    }

    // Every parsed event, subscription ones included, reaches the background bus through the
    // background handler rather than being posted from the socket's callback.
    handlers.bg().post(new Runnable() {
      @Override
      public void run() {
        buses.bg().post(item);
      }
    });
  }

  private void emitChannelSubscribe(final String channelUuid) {
    // key is only log text, shared by the success and failure messages.
    final String key = "emit(subscribe " + channelUuid + ")";
    try {
      final JSONArray channelUuidArg = new JSONArray();
      channelUuidArg.put(channelUuid);

      final JSONObject channelsArg = new JSONObject();
      channelsArg.put("channel_uuids", channelUuidArg);

      emit("subscribe", channelsArg);
      log.d(key);
    } catch (JSONException ex) {
      log.e(key, ex);
    }
  }

  private void emitChannelUnsubscribe(final String channelUuid) {
    final String key = "emit(unsubscribe " + channelUuid + ")";
    try {
      final JSONArray channelUuidArg = new JSONArray();
      channelUuidArg.put(channelUuid);

      final JSONObject channelsArg = new JSONObject();
      channelsArg.put("channel_uuids", channelUuidArg);

      emit("unsubscribe", channelsArg);
      log.d(key);
    } catch (JSONException ex) {
      log.e(key, ex);
    }
  }

  private void emitTypingEvent(final EventType event, final String channelUuid) {
    // For example, Typing on channel "c1" emits "typing" with the argument array
    // [{"channel_uuid":"c1"}].
    final String key = "emit(" + event.key + " " + channelUuid + ")";
    try {
      final JSONObject data = new JSONObject();
      data.put("channel_uuid", channelUuid);

      emit(event.key, data);
      log.d(key);
    } catch (JSONException ex) {
      log.e(key, ex);
    }
  }

  /**
   * A null arg sends null args, which is how subscribe-all is sent. socket is read once into a
   * local so a concurrent socketDestroy cannot null it between the check and the call; with no
   * socket, the emit is silently dropped.
   */
  private void emit(final String event, final JSONObject arg) {
    JSONArray args = null;
    if (arg != null) {
      args = new JSONArray();
      args.put(arg);
    }

    final SocketIOClient current = socket;
    if (current != null) {
      current.emit(event, args);
    }
  }

  // passes the first event argument on to onSocketEvent
  private EventCallback onSocketEventCb(final EventType event) {
    return new EventCallback() {
      @Override
      public void onEvent(final JSONArray arguments, final Acknowledge acknowledge) {
        try {
          // arguments.get can throw JSONException, which is rethrown unchecked because onEvent
          // cannot declare it.
          final Object head = ((arguments == null) || (arguments.length() <= 0)) ?
              null : arguments.get(0);
          onSocketEvent(event, head);
        } catch (JSONException ex) {
          throw new RuntimeException("error parsing socket.io event '" + event.key + "': " +
              arguments, ex);
        }
      }
    };
  }

  /**
   * Schedules client.reconnect on the main handler after a randomized delay derived from the
   * current delay, then computes the next delay from the current one and reconnectDelayMaxMs.
   */
  private void retryConnect(final SocketIOClient client) {
    handlers.main().postDelayed(new Runnable() {
      @Override
      public void run() {
        // socketDestroy clears socket, so a retry left over from a destroyed service does nothing.
        if (socket == client) {
          client.reconnect();
        }
      }
    }, IoUtils.randomDelay(nextReconnectDelayMs));
    nextReconnectDelayMs = IoUtils.exponentialBackoff(nextReconnectDelayMs, reconnectDelayMaxMs);
  }

  /**
   * Otto calls this when a subscriber registers on the main bus, giving it the current status:
   * UNINITIALIZED while socket is null, otherwise CONNECTED or DISCONNECTED from isConnected.
   */
  @Produce
  public SocketStatusEvent produceSocketStatusEvent() {
    final SocketStatus status = (socket == null) ? SocketStatus.UNINITIALIZED :
        socket.isConnected() ? SocketStatus.CONNECTED : SocketStatus.DISCONNECTED;
    return new SocketStatusEvent(status);
  }

  private void registerReciever() {
    // Registered on LocalBroadcastManager, so only in-app broadcasts with action "connected"
    // trigger a reconnect.
    broadcastManager.registerReceiver(onNetworkConnectedReceiver,
        new IntentFilter("connected"));
  }

  private void unregisterReciever() {
    broadcastManager.unregisterReceiver(onNetworkConnectedReceiver);
  }

  private static String pkgPrefix(final String name) {
    return SocketIoService.class.getPackage().getName() + "." + name;
  }

  /**
   * Returned by onBind for every binding; each call goes straight to the shared socket and does
   * nothing while no socket exists.
   */
  private class Client extends Binder implements SocketIoClient {
    @Override
    public void typing(final String channelUuid) {
      emitTypingEvent(EventType.Typing, channelUuid);
    }

    @Override
    public void endTyping(final String channelUuid) {
      emitTypingEvent(EventType.TypingEnd, channelUuid);
    }

    @Override
    public void reconnect() {
      // Local copy for the same reason as in emit.
      final SocketIOClient current = socket;
      if (current != null) {
        log.d("reconnect isConnected=" + current.isConnected());
        current.reconnect();
      }
    }
  }

  // log only
  private class LogCallback implements DisconnectCallback, ErrorCallback, EventCallback, ExceptionCallback, JSONCallback, ReconnectCallback,
      StringCallback {
    /**
     * Also called by the reconnect callback in initSocket, which replaces this object as the
     * reconnect handler.
     */
    @Override
    public void onReconnect() {
      log.d("socket.io connect");
    }

    @Override
    public void onDisconnect(final Exception e) {
      log.d("socket.io disconnect");
    }

    @Override
    public void onEvent(final JSONArray arguments, final Acknowledge acknowledge) {
      log.d("socket.io event: " + arguments);
    }

    @Override
    public void onError(final String error) {
      log.e("socket.io error: " + error, null);
    }

    @Override
    public void onException(final Exception e) {
      log.e("socket.io exception", e);
    }

    @Override
    public void onJSON(final JSONObject json, final Acknowledge acknowledge) {
      log.d("socket.io json: " + json);
    }

    @Override
    public void onString(final String str, final Acknowledge acknowledge) {
      log.d("socket.io string: " + str);
    }
  }
}
