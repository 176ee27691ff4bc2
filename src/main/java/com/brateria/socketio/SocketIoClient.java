package com.brateria.socketio;

/**
 * Calls a bound component makes on the socket service: typing signals and reconnect.
 */
public interface SocketIoClient {
  void typing(final String channelUuid);
  void endTyping(final String channelUuid);
  void reconnect();
}
