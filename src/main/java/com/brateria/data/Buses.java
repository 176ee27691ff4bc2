/*
 * Pairs two Otto event buses: a background bus whose thread enforcer accepts only the background
 * handler's looper, and the application-wide main bus. The async methods wrap each post, register
 * or unregister in a Runnable and queue it on the matching handler. This keeps every
 * background-bus call on the thread its enforcer demands, and lets callers on any thread use the
 * buses without blocking.
 */
package com.brateria.data;

import android.os.Looper;

import com.brateria.DasherApplication;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class Buses {
  private final Handlers handlers;
  private final Bus bg;
  private final Bus main;

  public Buses(Handlers handlers) {
    this.handlers = handlers;
    // With RequireBgThread, any register, unregister or post on this bus throws
    // IllegalStateException unless it runs on the bg handler's looper.
    bg = new Bus(new RequireBgThread(), "bg");
    main = DasherApplication.bus;
  }

  public Bus bg() {
    return bg;
  }

  public Bus main() {
    return main;
  }

  public void bgPostAsync(final Object event) {
    handlers.bg().post(postTo(bg, event));
  }

  public void mainPostAsync(final Object event) {
    handlers.main().post(postTo(main, event));
  }

  /**
   * Registration is queued, so a subscriber receives nothing until the bg handler has run this
   * Runnable.
   */
  public void bgRegisterAsync(final Object o) {
    handlers.bg().post(new Runnable() {
      @Override public void run() {
        bg.register(o);
      }
    });
  }

  public void bgUnregisterAsync(final Object o) {
    handlers.bg().post(new Runnable() {
      @Override public void run() {
        bg.unregister(o);
      }
    });
  }

  private static Runnable postTo(final Bus bus, final Object event) {
    return new Runnable() {
      @Override public void run() {
        bus.post(event);
      }
    };
  }

  private class RequireBgThread implements ThreadEnforcer {
    @Override public void enforce(Bus bus) {
      Looper bgLooper = handlers.bg().getLooper();
      if (Looper.myLooper() != bgLooper) {
        throw new IllegalStateException("Event bus " + bus + " accessed from wrong thread "
            + Looper.myLooper() + "(expected " + bgLooper + ")");
      }
    }
  }
}
