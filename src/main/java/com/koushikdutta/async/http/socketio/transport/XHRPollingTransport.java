package com.koushikdutta.async.http.socketio.transport;

import android.net.Uri;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;

/**
 * Polls with repeated GETs and sends each outgoing string as its own POST, so isConnected() is true
 * from construction until disconnect() is called.
 */
public class XHRPollingTransport implements SocketIOTransport {
	private com.koushikdutta.async.http.AsyncHttpClient client;
	private String pollPath;
	private boolean connected;
	
	private Uri sessionUrl;
	
	public XHRPollingTransport(com.koushikdutta.async.http.AsyncHttpClient client, String baseUrl, String pollPath) {
		this.client = client;
		this.sessionUrl = Uri.parse(baseUrl);
		this.pollPath = pollPath;
		// The first poll starts here, so results can arrive before a callback has been set with
		// setStringCallback; sendResult drops them while stringCallback is null.
		doLongPolling();
		connected = true;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}
	
	private com.koushikdutta.async.callback.CompletedCallback closedCallback;
	@Override
	public void setClosedCallback(com.koushikdutta.async.callback.CompletedCallback closed) {
		this.closedCallback = closed;
	}

	@Override
	public void disconnect() {
		connected = false;
		close((Exception) null);
	}
	
	private void close(Exception ex) {
		// With no close callback registered, both close and request errors are dropped silently.
		if (closedCallback == null)
			return;
		closedCallback.onCompleted(ex);
	}

	@Override
	public AsyncServer getServer() {
		return client.getServer();
	}

	@Override
	public void send(String data) {
		// Strings starting with "5" go through postMessage, which posts with no callback, so its
		// response is ignored and failures are not reported.
		if (data.startsWith("5"))
			postMessage(data);
		else {
			AsyncHttpRequest request = new AsyncHttpPost(computedRequestUrl());
			request.setBody(new com.koushikdutta.async.http.body.StringBody(data));
			client.executeString(request, new com.koushikdutta.async.http.AsyncHttpClient.StringCallback() {
				@Override
				public void onCompleted(Exception ex, AsyncHttpResponse response, String result) {
					if (ex != null) {
						XHRPollingTransport.this.close(ex);
						return;
					}
					XHRPollingTransport.this.sendResult(result);
				}
			});
		}
	}
	
	private void postMessage(String data) {
		if (data.startsWith("5")) {
			AsyncHttpRequest request = new AsyncHttpPost(computedRequestUrl());
			request.setBody(new com.koushikdutta.async.http.body.StringBody(data));
			client.executeString(request, (com.koushikdutta.async.http.AsyncHttpClient.StringCallback) null);
		}
	}
	

	private void doLongPolling() {
		client.executeString(new com.koushikdutta.async.http.AsyncHttpGet(computedRequestUrl()), new com.koushikdutta.async.http.AsyncHttpClient.StringCallback() {
			@Override
			public void onCompleted(Exception ex, AsyncHttpResponse response, String result) {
				if (ex != null) {
					XHRPollingTransport.this.close(ex);
					return;
				}
				XHRPollingTransport.this.sendResult(result);
				// Each successful poll immediately starts the next one; an error ends the loop
				// because doLongPolling() is not called again.
				XHRPollingTransport.this.doLongPolling();
			}
		});
	}
	
	private void sendResult(String result) {
		if (stringCallback != null) {
			if (!result.contains("\ufffd")) {
				// only one message
				stringCallback.onStringAvailable(result);
			}
			else {
		        String [] parts = result.split("\ufffd");
		        for (int i = 1; i < parts.length; i += 2) {
		        	stringCallback.onStringAvailable(parts[i + 1]);
		        }
			}
		}
	}

	private String computedRequestUrl() {
		// The millisecond timestamp gives every request its own URL.
		final String t = String.valueOf(System.currentTimeMillis());
		return sessionUrl.buildUpon().appendQueryParameter("t", t).build().toString();
	}

	private SocketIOTransport.StringCallback stringCallback;
	
	@Override
	public void setStringCallback(SocketIOTransport.StringCallback callback) {
		this.stringCallback = callback;
	}

	@Override
	public boolean heartbeats() {
		return false;
	}
}
