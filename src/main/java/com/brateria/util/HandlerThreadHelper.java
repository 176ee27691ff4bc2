/*
 * Owns one background HandlerThread and a Handler bound to its looper. create must run before
 * handler(), which throws until then and again after destroy. destroy quits and joins the thread
 * and clears the handler, so create can be called again.
 */
package com.brateria.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Helps with setting up and tearing down a handler/looper.
 */
public class HandlerThreadHelper {
  private final String threadName;
  private Handler handler;

  public HandlerThreadHelper(String threadName) {
    this.threadName = threadName;
  }

  public void create() {
    if (handler != null) {
      throw new IllegalStateException("handler already created '" + threadName + "'");
    }

    HandlerThread thread = new HandlerThread(threadName);
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  public Handler handler() {
    if (handler == null) {
      throw new IllegalStateException("handler destroyed '" + threadName + "'");
    }

    return handler;
  }

  public void destroy() {
    if (handler != null) {
      // The handler's looper runs on the HandlerThread started in create, so this cast recovers
      // that thread.
      HandlerThread oldThread = (HandlerThread) handler.getLooper().getThread();
      oldThread.quit();
      try {
        // Waits for the looper thread to finish; an interruption is ignored and the handler is
        // still cleared.
        oldThread.join();
      } catch (InterruptedException e) {
      }

      handler = null;
    }
  }
}
