/*
 * Creates threads for an executor. Each thread is a daemon and is named with the given prefix plus
 * the next counter value, so the first is "<name>1". Each thread lowers itself to background
 * priority when it starts.
 */
package com.brateria.util.concurrent;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads of background priority named name + a running number.
 */
public class NamedThreadFactory implements ThreadFactory {

  private final String name;
  private final AtomicInteger count = new AtomicInteger();

  public NamedThreadFactory(String name) {
    this.name = name;
  }

  @Override
  public Thread newThread(final Runnable r) {
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        // Process.setThreadPriority applies to the calling thread, so it has to run inside the new
        // thread rather than in newThread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        r.run();
      }
    }, name + count.incrementAndGet());
    t.setDaemon(true);
    return t;
  }
}
