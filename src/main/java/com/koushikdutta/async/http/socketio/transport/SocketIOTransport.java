package com.koushikdutta.async.http.socketio.a;

import com.koushikdutta.async.g;

/**
 * Implemented by b_2 (d() returns true) and c_2 (d() returns false).
 */
public interface a_2 {
    public boolean c();
	public void a(com.koushikdutta.async.a.a_2 closed);
	public void a();
	public g b();
	public void a(String data);
	
	public static interface a_3 {
		public void a(String message);
	}

	public void a(a_3 callback);
	public boolean d();
}
