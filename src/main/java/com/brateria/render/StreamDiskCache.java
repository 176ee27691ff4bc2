/*
 * Stores a stream body and the time it was saved under each uuid-derived key in a DiskLruCache.
 * Callers supply the code that writes and reads the stream. If the cache fails to open, cache
 * stays null and every operation does nothing: save logs, load returns null, and close and
 * closeAndClear return at once. Entries whose time cannot be read are treated as missing.
 */
package com.brateria.render;

import android.content.Context;

import com.jakewharton.disklrucache.DiskLruCache;
import com.brateria.util.ApplicationUtils;
import com.brateria.util.CacheUtils;
import com.brateria.util.FileUtils;
import com.brateria.util.IoUtils;
import com.brateria.util.TaggedLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import rx.functions.Action1;
import rx.functions.Func1;

public class StreamDiskCache {

  private static final TaggedLog log = TaggedLog.of(StreamDiskCache.class);

  private final DiskLruCache cache;

  private final String name;

  public StreamDiskCache(Context context, String cacheName, int diskSizeBytes) {
    this.cache = buildCache(context, cacheName, diskSizeBytes);
    this.name = cacheName;
  }

  /**
   * A null at or outAction is logged and ignored. If outAction throws or the stream fails to open,
   * the edit is aborted and nothing is stored; IOExceptions are logged, while other exceptions
   * propagate after the abort. The time is stored as epoch-millisecond text, e.g. 1500 ms is
   * written as "1500".
   */
  public void save(String uuid, Date at, Action1<OutputStream> outAction) {
    if (at == null) {
      log.e("(" + name + ") at is required '" + uuid + "'", null);
    } else if (outAction == null) {
      log.e("(" + name + ") outAction is required '" + uuid + "'", null);
    } else if (cache != null) {
      String key = CacheUtils.uuidToCacheKey(uuid);
      try {
        // DiskLruCache returns null while another edit on the same key is open; that case becomes
        // a logged IOException instead of a write.
        DiskLruCache.Editor editor = cache.edit(key);
        if (editor != null) {
          log.d("(" + name + ") save '%s' at=%tc", uuid, at);
          boolean written = false;
          try {
            outAction.call(editor.newOutputStream(Slot.stream.ordinal()));
            editor.set(Slot.at.ordinal(), String.valueOf(at.getTime()));
            written = true;
          } finally {
            if (!written) {
              editor.abort();
            }
          }
          editor.commit();
        } else {
          throw new IOException("(" + name + ") concurrent edit '" + uuid + "'");
        }
      } catch (IOException e) {
        log.e("(" + name + ") save '" + uuid + "'", e);
      }
    }else {
      log.w("(" + name + ") save() skipped, cache disabled", null);
    }
  }

  /**
   * Returns null when the cache is disabled, the key is absent, the time is unreadable or an
   * IOException occurs. inAction must finish reading before it returns, because the stream and
   * snapshot are closed afterwards, even if inAction throws.
   */
  public <A> Entry<A> load(String uuid, Func1<InputStream, A> inAction) {
    Entry<A> entry = null;
    if (cache != null) {
      String key = CacheUtils.uuidToCacheKey(uuid);
      DiskLruCache.Snapshot snapshot = null;
      InputStream inStream = null;
      try {
        snapshot = cache.get(key);
        if (snapshot != null) {
          Date at = readAtSlot(snapshot, uuid);
          if (at != null) {
            inStream = snapshot.getInputStream(Slot.stream.ordinal());
            entry = new Entry<>(at, inAction.call(inStream));
          }
        }
      } catch (IOException e) {
        log.w("(" + name + ") load '" + uuid + "'", e);
      } finally {
        IoUtils.closeQuietly(inStream);
        IoUtils.closeQuietly(snapshot);
      }
    }
    return entry;
  }

  public void close() {
    if (cache == null) {
      return;
    }
    try {
      cache.close();
    } catch (IOException e) {
      log.w("(" + name + ") close failed '" + cache.getDirectory().getAbsolutePath() + "'", e);
    }
  }

  public void closeAndClear() {
    if (cache == null) {
      return;
    }
    try {
      // Unlike close(), delete() removes every stored file as well as closing the cache.
      cache.delete();
    } catch (IOException e) {
      log.w("(" + name + ") clear failed '" + cache.getDirectory().getAbsolutePath() + "'", e);
    }
  }

  private Date readAtSlot(DiskLruCache.Snapshot snapshot, String uuid) {
    Date date = null;
    if (snapshot != null) {
      try {
        // Long.parseLong throws NumberFormatException for null or non-numeric text, so a damaged
        // slot yields null and the entry is skipped.
        long time = Long.parseLong(snapshot.getString(Slot.at.ordinal()));
        date = new Date(time);
      } catch (IOException e) {
        log.w("(" + name + ") error reading 'at' for '" + uuid + "'", e);
      } catch (NumberFormatException e) {
        log.w("(" + name + ") invalid 'at' for '" + uuid + "'", e);
      }
    }
    return date;
  }

  private static DiskLruCache buildCache(Context ctx, String name, int diskSizeBytes) {
    File cacheDir = FileUtils.searchDirectoryFor(ctx, true, true, true, name);
    // The app's version code serves as the cache version, so DiskLruCache discards entries written
    // by a different build.
    int appVer = ApplicationUtils.buildVersionCode(ctx);

    DiskLruCache cache;
    try {
      // The value count comes from Slot, giving each entry exactly two values.
      cache = DiskLruCache.open(cacheDir, appVer, Slot.values().length, diskSizeBytes);
    } catch (IOException e) {
      log.e("(" + name + ") failed to open diskLruCache '" + cacheDir.getAbsolutePath() + "', cache disabled", e);
      cache = null;
    }
    return cache;
  }

  /**
   * Ordinals are the on-disk value indices (stream 0, at 1); reordering them would swap how
   * existing entries are read.
   */
  private static enum Slot {
    stream, at
  }

  public static class Entry<A> {
    public final Date at;
    public final A a;

    public Entry(Date at, A a) {
      this.at = at;
      this.a = a;
    }
  }
}
