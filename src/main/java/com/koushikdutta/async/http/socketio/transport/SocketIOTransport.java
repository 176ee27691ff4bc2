/*
 * Declares what a socket.io transport must offer: connection state, closing and a close callback,
 * its AsyncServer, sending a string, delivering received strings to a single StringCallback, and
 * whether it sends heartbeats.
 */
package com.koushikdutta.async.http.socketio.transport;

import com.koushikdutta.async.AsyncServer;

/**
 * Implemented by WebSocketTransport (heartbeats() returns true) and XHRPollingTransport (heartbeats() returns false).
 */
public interface SocketIOTransport {
    public boolean isConnected();
	public void setClosedCallback(com.koushikdutta.async.callback.CompletedCallback closed);
	public void disconnect();
	public AsyncServer getServer();
	public void send(String data);
	
	public static interface StringCallback {
		public void onStringAvailable(String message);
	}

	public void setStringCallback(StringCallback callback);
	public boolean heartbeats();
}
