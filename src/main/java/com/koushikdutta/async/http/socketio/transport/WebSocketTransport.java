package com.koushikdutta.async.http.socketio.a;

import com.koushikdutta.async.a.d;
import com.koushikdutta.async.g;
import com.koushikdutta.async.http.w;

public class b_2 implements a_2 {
    private w a;
    private String c;
    public b_2(w socket, String path) {
        this.a = socket;
        this.c = path;
        this.a.a(new d.a_2());
    }

    @Override
    public boolean c() {
        return a.i();
    }

    @Override
    public void a(com.koushikdutta.async.a.a_2 closed) {
        a.a(closed);
    }

    @Override
    public void a() {
        a.d();
    }

    @Override
    public g b() {
        return a.l();
    }

    @Override
    public void a(String data) {
        a.a(data);
    }

    private a_2.a_3 b;
    @Override
    public void a(final a_2.a_3 callback) {
        // Setting the same callback again is a no-op, so no second wrapper is installed on the
        // socket.
        if (b == callback)
            return;
        if (callback == null)
            a.a((w.b_2)null);
        else {
            a.a(new w.b_2() {
                @Override
                public void a(String message) {
                    callback.a(message);
                }
            });
        }
        b = callback;
    }

    @Override
    public boolean d() {
        // Always true here, while the polling c_2 returns false.
        return true;
    }
}
