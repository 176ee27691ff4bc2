/*
 * Puts an existing AsyncHttp WebSocket behind the SocketIOTransport interface. Connection state,
 * closing, the close callback, the server and sending are each passed straight to the socket.
 * Received text frames reach the transport's StringCallback through a small wrapper installed on
 * the socket.
 */
package com.koushikdutta.async.http.socketio.transport;

import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.WebSocket;

public class WebSocketTransport implements SocketIOTransport {
    private WebSocket webSocket;
    private String path;
    public WebSocketTransport(WebSocket socket, String path) {
        this.webSocket = socket;
        this.path = path;
        // The socket's data callback is replaced at construction, so any handler set on this
        // socket earlier stops receiving its raw data once the transport owns it.
        this.webSocket.setDataCallback(new DataCallback.NullDataCallback());
    }

    @Override
    public boolean isConnected() {
        return webSocket.isOpen();
    }

    @Override
    public void setClosedCallback(com.koushikdutta.async.callback.CompletedCallback closed) {
        webSocket.setClosedCallback(closed);
    }

    @Override
    public void disconnect() {
        webSocket.close();
    }

    @Override
    public AsyncServer getServer() {
        return webSocket.getServer();
    }

    @Override
    public void send(String data) {
        webSocket.send(data);
    }

    private SocketIOTransport.StringCallback stringCallback;
    @Override
    public void setStringCallback(final SocketIOTransport.StringCallback callback) {
        // Setting the same callback again is a no-op, so no second wrapper is installed on the
        // socket.
        if (stringCallback == callback)
            return;
        if (callback == null)
            webSocket.setStringCallback((WebSocket.StringCallback) null);
        else {
            // The wrapper adapts the socket's own callback type to the transport's interface. It
            // captures the final parameter, so each new callback gets a new wrapper.
            webSocket.setStringCallback(new WebSocket.StringCallback() {
                @Override
                public void onStringAvailable(String message) {
                    callback.onStringAvailable(message);
                }
            });
        }
        // The field is updated only after the socket has its new handler, null included, so the
        // identity check above compares against what is really installed.
        stringCallback = callback;
    }

    @Override
    public boolean heartbeats() {
        // Always true here, while the polling XHRPollingTransport returns false.
        return true;
    }
}
