package com.brateria.socketio;

/**
 * States reported by produceSocketStatusEvent: no socket, disconnected socket, or connected
 * socket.
 */
public enum SocketStatus {
  UNINITIALIZED, DISCONNECTED, CONNECTED
}
