/*
 * Owns a main-thread Handler and a background Handler on its own HandlerThread, both made in
 * create and torn down in destroy, and exposes them as Handlers and as RxJava schedulers. The
 * accessors return null before create and after destroy.
 */
package com.brateria.data;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;

public class Handlers implements ManagerLifecycle {

    private Handler main;
    private Handler bg;

    @Override
    public void create() {
        main = new Handler(Looper.getMainLooper());
        HandlerThread bgThread = new HandlerThread("bg");
        bgThread.start();
        bg = new Handler(bgThread.getLooper());
    }

    @Override
    public void destroy() {
        // The background thread is recovered from its looper; quit stops it and join waits for it
        // to exit, and an interrupt during the wait is ignored, so the fields are still cleared.
        HandlerThread bgThread = (HandlerThread) bg.getLooper().getThread();
        bgThread.quit();
        try {
            bgThread.join();
        }
        catch (InterruptedException e1) {
            /* ignore */
        }
        bg = null;
        main = null;
    }

    public Handler bg() {
        return bg;
    }

    public Handler main() {
        return main;
    }

    public Scheduler schedBg() {
        return AndroidSchedulers.from(bg().getLooper());
    }

    public Scheduler schedMain() {
        return AndroidSchedulers.mainThread();
    }
}
