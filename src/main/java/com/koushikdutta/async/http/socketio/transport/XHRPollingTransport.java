package com.koushikdutta.async.http.socketio.a;

import android.net.Uri;

import com.koushikdutta.async.g;
import com.koushikdutta.async.http.d_2;
import com.koushikdutta.async.http.e;
import com.koushikdutta.async.http.f;

/**
 * Polls with repeated GETs and sends each outgoing string as its own POST, so c() is true from
 * construction until a() is called.
 */
public class c_2 implements a_2 {
	private com.koushikdutta.async.http.a_2 a;
	private String f;
	private boolean e;
	
	private Uri b;
	
	public c_2(com.koushikdutta.async.http.a_2 client, String baseUrl, String pollPath) {
		this.a = client;
		this.b = Uri.parse(baseUrl);
		this.f = pollPath;
		// The first poll starts here, so results can arrive before a callback has been set with
		// a(a_3); c(String) drops them while c is null.
		e();
		e = true;
	}

	@Override
	public boolean c() {
		return e;
	}
	
	private com.koushikdutta.async.a.a_2 d;
	@Override
	public void a(com.koushikdutta.async.a.a_2 closed) {
		this.d = closed;
	}

	@Override
	public void a() {
		e = false;
		a((Exception) null);
	}
	
	private void a(Exception ex) {
		// With no close callback registered, both close and request errors are dropped silently.
		if (d == null)
			return;
		d.a(ex);
	}

	@Override
	public g b() {
		return a.b();
	}

	@Override
	public void a(String data) {
		// Strings starting with "5" go through b(String), which posts with no callback, so its
		// response is ignored and failures are not reported.
		if (data.startsWith("5"))
			b(data);
		else {
			e request = new d_2(f());
			request.a(new com.koushikdutta.async.http.a.b_2(data));
			a.a(request, new com.koushikdutta.async.http.a_2.c_2() {
				@Override
				public void a(Exception ex, f response, String result) {
					if (ex != null) {
						c_2.this.a(ex);
						return;
					}
					c_2.this.c(result);
				}
			});
		}
	}
	
	private void b(String data) {
		if (data.startsWith("5")) {
			e request = new d_2(f());
			request.a(new com.koushikdutta.async.http.a.b_2(data));
			a.a(request, (com.koushikdutta.async.http.a_2.c_2) null);
		}
	}
	

	private void e() {
		a.a(new com.koushikdutta.async.http.c_2(f()), new com.koushikdutta.async.http.a_2.c_2() {
			@Override
			public void a(Exception ex, f response, String result) {
				if (ex != null) {
					c_2.this.a(ex);
					return;
				}
				c_2.this.c(result);
				// Each successful poll immediately starts the next one; an error ends the loop
				// because e() is not called again.
				c_2.this.e();
			}
		});
	}
	
	private void c(String result) {
		if (c != null) {
			if (!result.contains("\ufffd")) {
				// only one message
				c.a(result);
			}
			else {
		        String [] parts = result.split("\ufffd");
		        for (int i = 1; i < parts.length; i += 2) {
		        	c.a(parts[i + 1]);
		        }
			}
		}
	}

	private String f() {
		// The millisecond timestamp gives every request its own URL.
		final String t = String.valueOf(System.currentTimeMillis());
		return b.buildUpon().appendQueryParameter("t", t).build().toString();
	}

	private a_2.a_3 c;
	
	@Override
	public void a(a_2.a_3 callback) {
		this.c = callback;
	}

	@Override
	public boolean d() {
		return false;
	}
}
