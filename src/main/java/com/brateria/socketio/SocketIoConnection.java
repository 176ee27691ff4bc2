package com.brateria.socketio;

import com.brateria.util.BaseServiceConnection;

/**
 * Connection passed to bindService for the socket service, typed to its SocketIoClient binder.
 */
public class SocketIoConnection extends BaseServiceConnection<SocketIoClient> {
  // intentionally left blank
}
