package com.brateria.data;

import android.content.Context;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * LRU cache in front of JSON disk storage; a cache miss reads the item from disk through create()
 * and keeps it.
 */
public abstract class CachedJsonDiskStorage<T> extends JsonDiskStorage<T> {
  private LruCache cache;

  public CachedJsonDiskStorage(Context context, final String name,
      Type memoryType, int diskMaxBytes, int memMaxItems) {
    super(context, name, memoryType, diskMaxBytes);
    cache = new LruCache(memMaxItems);
  }

  /**
   * cache.remove fires entryRemoved with a null new value, which deletes the disk copy. An item
   * that is not in the memory cache fires nothing, so its disk copy is deleted here.
   */
  @Override public void clear(String uuid) {
    if (cache.remove(uuid) == null) {
      diskClear(uuid);
    }
  }

  @Override public T load(String id) {
    // Null when neither the cache nor the disk has the id.
    return cache.get(id);
  }

  @Override public List<T> load(Iterable<String> ids) {
    List<T> items = new ArrayList<T>(size(ids));

    for (String id : ids) {
      T item = load(id);

      if (item != null) {
        items.add(item);
      }
    }

    return items;
  }

  @Override public void save(T item) {
    // Replacing an entry fires entryRemoved, which writes a changed value to disk; a new key has
    // no old entry, so it is written here.
    T oldItem = cache.put(uuidOf(item), item);

    if (oldItem == null) {
      diskSave(item);
    }
  }

  @Override public void save(Iterable<T> items) {
    for (T item : items) {
      save(item);
    }
  }

  @Override public void closeAndClear() {
    // Swaps in an empty cache of the same size limit, then clears the disk.
    cache = new LruCache(cache.maxSize());
    super.closeAndClear();
  }

  /**
   * Every item counts as one, so memMaxItems is an item count unless overridden.
   */
  protected int sizeOf(String key, T image) {
    return 1;
  }

  protected void diskClear(String uuid) {
    super.clear(uuid);
  }

  protected void diskSave(T item) {
    super.save(item);
  }

  private class LruCache extends android.support.v4.util.LruCache<String, T> {
    LruCache(int maxSize) {
      super(maxSize);
    }

    @Override protected T create(String key) {
      return CachedJsonDiskStorage.super.load(key);
    }

    /**
     * Evictions leave the disk alone. The same instance is saved again, since it may have been
     * changed in place; an equal but distinct instance is skipped.
     */
    @Override protected void entryRemoved(boolean evicted, String key, T oldValue, T newValue) {
      if (!evicted) {
        if (newValue == null || newValue == oldValue || !newValue.equals(oldValue)) {
          if (newValue == null) {
            diskClear(key);
          } else {
            diskSave(newValue);
          }
        }
      }
    }

    @Override protected int sizeOf(String key, T item) {
      return CachedJsonDiskStorage.this.sizeOf(key, item);
    }
  }

  public static abstract class Async<T> extends CachedJsonDiskStorage<T> {
    private final Executor executor;

    public Async(Context context, String name, Type memoryType, int diskMaxBytes, int memMaxItems,
        Executor executor) {
      super(context, name, memoryType, diskMaxBytes, memMaxItems);
      this.executor = executor;
    }

    /**
     * Disk writes run on the executor, so save() returns before the file is written; clears are
     * queued on the same executor behind them.
     */
    @Override protected void diskClear(final String uuid) {
      executor.execute(new Runnable() {
        @Override public void run() {
          Async.super.diskClear(uuid);
        }
      });
    }

    @Override protected void diskSave(final T item) {
      executor.execute(new Runnable() {
        @Override public void run() {
          Async.super.diskSave(item);
        }
      });
    }
  }
}
