/*
 * Picks background executors by Android API level and builds executors for Fresco's image pipeline
 * and for a Handler. Below Honeycomb, the static block makes a named single-thread executor for
 * serial work and an executor that starts one AsyncTask per runnable. From Honeycomb on, both
 * fields stay null, and executeBgSerial and bgThreadPoolExecutor use AsyncTask's SERIAL_EXECUTOR
 * and THREAD_POOL_EXECUTOR instead. ExecutorSupplier splits image work between a growable CPU pool
 * and a fixed I/O pool.
 */
package com.brateria.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.brateria.util.concurrent.NamedThreadFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorUtils {

  private static Executor preHoneycombSingleThreadExecutor,
      preHoneycombThreadPoolExecutor;

  static {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      preHoneycombSingleThreadExecutor = namedSingleThreadExecutor("ExecutorUtils.serial");
      preHoneycombThreadPoolExecutor = new Executor() {
        @Override
        public void execute(@NonNull final Runnable runnable) {
          // Each runnable gets its own AsyncTask, so concurrency is whatever AsyncTask.execute
          // gives on that API level.
          new AsyncTask<Void, Object, Object>() {
            @Override
            protected Object doInBackground(Void[] params) {
              runnable.run();
              return null;
            }
          }.execute();   // pre-Honeycomb branch: AsyncTaskCompat.executeParallel == execute() below API 11
        }
      };
    } else {
      preHoneycombSingleThreadExecutor = null;
      preHoneycombThreadPoolExecutor = null;
    }
  }

  public static void executeBgSerial(Runnable runnable) {
    // This check must match the static block, because the pre-Honeycomb field is null on newer
    // devices.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      executeBgSerialHoneycomb(runnable);
    } else {
      preHoneycombSingleThreadExecutor.execute(runnable);
    }
  }

  public static Executor namedSingleThreadExecutor(final String name) {
    final Executor exec = Executors.newSingleThreadExecutor();
    // Queued first on the only worker, this rename runs before any caller task, so every later
    // task runs on a thread named name.
    exec.execute(new Runnable() {
      @Override
      public void run() {
        Thread.currentThread().setName(name);
      }
    });
    return exec;
  }

  public static Executor bgThreadPoolExecutor() {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        ? bgThreadPoolExecutorHoneycomb()
        : preHoneycombThreadPoolExecutor;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static Executor bgThreadPoolExecutorHoneycomb() {
    return AsyncTask.THREAD_POOL_EXECUTOR;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static void executeBgSerialHoneycomb(Runnable runnable) {
    AsyncTask.SERIAL_EXECUTOR.execute(runnable);
  }

  public static ThreadFactory namedThreadFactory(String name) {
    return new NamedThreadFactory(name);
  }

  public static com.facebook.imagepipeline.core.ExecutorSupplier defaultExecutorSupplier() {
    return new ExecutorUtils.ExecutorSupplier();
  }

  private static class ExecutorSupplier implements com.facebook.imagepipeline.core.ExecutorSupplier {

    private final Executor mCpuBoundExecutor;
    private final Executor mIoBoundExecutor;

    public ExecutorSupplier() {
      // With a SynchronousQueue nothing waits. Each task goes to an idle thread or a new one, up
      // to 100, and a task arriving while all 100 are busy is rejected. Threads beyond the single
      // core thread exit after 60 idle seconds.
      mCpuBoundExecutor = new ThreadPoolExecutor(
          1, // corePoolSize
          100, // maxPoolSize
          60L, // time to live for idle threads
          TimeUnit.SECONDS,
          new SynchronousQueue<Runnable>(),
          ExecutorUtils.namedThreadFactory("fresco-cpu-")
      );
      // Core and max are both 2, so this is a fixed pair of threads over an unbounded queue, and
      // the zero keep-alive never applies.
      mIoBoundExecutor = new ThreadPoolExecutor(
          2, // corePoolSize
          2, // maxPoolSize
          0, // time to live for idle threads
          TimeUnit.MILLISECONDS,
          new LinkedBlockingQueue<Runnable>(),
          ExecutorUtils.namedThreadFactory("fresco-io-")
      );
    }

    /**
     * Local reads and writes share the I/O pool, while decoding and both kinds of background task
     * share the CPU pool.
     */
    @Override
    public Executor forLocalStorageRead() {
      return this.mIoBoundExecutor;
    }

    @Override
    public Executor forLocalStorageWrite() {
      return this.mIoBoundExecutor;
    }

    @Override
    public Executor forDecode() {
      return this.mCpuBoundExecutor;
    }

    @Override
    public Executor forBackgroundTasks() {
      return this.mCpuBoundExecutor;
    }

    @Override
    public Executor forLightweightBackgroundTasks() {
      return this.mCpuBoundExecutor;
    }
  }

  public static class HandlerExecutor implements Executor {
    private final Handler handler;

    public HandlerExecutor(Handler handler) {
      this.handler = handler;
    }

    @Override
    public void execute(Runnable runnable) {
      // Runs each runnable later on the handler's looper thread, in posting order.
      handler.post(runnable);
    }
  }
}
