package com.brateria.util;

import android.os.SystemClock;

/**
 * Measures milliseconds from its creation, with splits for timing the steps of a task.
 */
public class Stopwatch {

  private long startMs;
  private long splitStartMs;

  public Stopwatch() {
    startMs = splitStartMs = SystemClock.elapsedRealtime();
  }

  /** Milliseconds since the start. */
  public long elapsedMs() {
    return SystemClock.elapsedRealtime() - startMs;
  }

  /** Milliseconds since the previous split (or the start). */
  public long splitMs() {
    long now = SystemClock.elapsedRealtime();
    long split = now - splitStartMs;
    splitStartMs = now;
    return split;
  }

  /** Milliseconds since the start; then starts again. */
  public long resetMs() {
    long now = SystemClock.elapsedRealtime();
    long total = now - startMs;
    startMs = splitStartMs = now;
    return total;
  }
}
