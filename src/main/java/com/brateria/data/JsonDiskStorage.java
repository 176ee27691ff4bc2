/*
 * Stores objects as JSON entries in a DiskLruCache, one entry per object, keyed by a cache key
 * derived from the object's uuid. Subclasses supply uuidOf, which save uses to pick the key, and
 * load reads an entry back with Gson using the Type given at construction. Corrupt JSON is logged
 * and its entry removed instead of being thrown, while I/O and cache failures are wrapped in
 * RuntimeException.
 */
package com.brateria.data;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.jakewharton.disklrucache.DiskLruCache;
import com.brateria.util.ApplicationUtils;
import com.brateria.util.CacheUtils;
import com.brateria.util.FileUtils;
import com.brateria.util.GsonUtils;
import com.brateria.util.TaggedLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utility for storing and retrieving json in the disk
 */
public abstract class JsonDiskStorage<T> {

    /**
     * Passed as maxSize, it lets the cache grow to Integer.MAX_VALUE bytes before evicting.
     */
    public static final int MAX_SIZE_UNLIMITED = Integer.MAX_VALUE;

    private static final Gson gson = GsonUtils.uniqueInstance();
    private static final TaggedLog log = TaggedLog.of(JsonDiskStorage.class);

    private final Type type;
    private final DiskLruCache diskLruCache;


    public JsonDiskStorage(Context context, String cacheName,
                           Type type, int maxSize) {
        File cacheDir = FileUtils.searchDirectoryFor(context, false, true, true, cacheName);
        try {
            if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
                throw new IOException("inaccessible directory '" + cacheDir.getAbsolutePath() + "'");
            }
            // The app version code is the cache version, so DiskLruCache discards entries written
            // by a different app version; each entry holds one value, at index 0.
            diskLruCache = DiskLruCache.open(cacheDir, ApplicationUtils.buildVersionCode(context), 1, maxSize);
        } catch (IOException e) {
            throw new RuntimeException("error opening cache '" + cacheName + "'", e);
        }
        this.type = type;
    }

    /**
     * Loads each uuid in order and skips those that are missing or unreadable, so the result can
     * be shorter than the input; the list is pre-sized only when the input is a Collection.
     */
    public List<T> load(Iterable<String> posts) {
        List<T> array = new ArrayList<>(size(posts));
        for (String uuid : posts) {
            T o = load(uuid);
            if (o != null) {
                array.add(o);
            }
        }
        return array;
    }

    public T load(String uuid) {
        if (uuid == null)
            return null;
        final String cacheKey = CacheUtils.uuidToCacheKey(uuid);
        DiskLruCache.Snapshot snapshot;
        try {
            snapshot = diskLruCache.get(cacheKey);
        } catch (IOException e) {
            throw new RuntimeException("load('" + uuid + "')", e);
        }
        if (snapshot == null)
            return null;
        Reader reader = null;
        try {
            reader = newReader(snapshot.getInputStream(0));
            return gson.fromJson(reader, type);
        } catch (JsonParseException e) {
            log.e("load('" + uuid + "') json error '" + diskLruCache.getDirectory().getAbsolutePath() + "'", e);

            clear(uuid);
        } finally {
            close(reader);
        }
        return null;
    }

    public void save(Iterable<T> posts) {
        if (posts == null)
            return;
        for (T post : posts) {
            save(post);
        }
    }

    /**
     * Objects that are null, or whose uuidOf is null, are skipped without any error.
     */
    public void save(T object) {
        if (object == null)
            return;
        final String uuid = uuidOf(object);
        if (uuid == null)
            return;
        final String cacheKey = CacheUtils.uuidToCacheKey(uuid);
        DiskLruCache.Editor editor = null;
        Writer writer = null;
        try {
            editor = edit(cacheKey);
            writer = newWriter(editor.newOutputStream(0));
            gson.toJson(object, type, writer);
            // The writer is closed before commit so that the BufferedWriter flushes all of the
            // JSON into the entry before the entry is published.
            writer.close();
            editor.commit();
        } catch (IOException | IllegalStateException | JsonIOException e) {
            close(writer);
            if (editor != null) {
                editor.abortUnlessCommitted();
            }
            throw new RuntimeException("save('" + uuid + "')", e);
        }
    }

    /**
     * Retries a few times while another editor holds the entry.
     */
    private DiskLruCache.Editor edit(final String cacheKey) throws IOException {
        // DiskLruCache.edit returns null while another edit of the same key is open, so this tries
        // up to 10 times with 10 ms sleeps, about 100 ms in all; an interrupt stops the retries
        // early and ends in the same IOException.
        DiskLruCache.Editor editor = null;
        for (int i = 0; i < 10; i++) {
            editor = diskLruCache.edit(cacheKey);
            if (editor != null)
                break;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (editor == null) {
            throw new IOException("concurrent writes to '" + cacheKey + "'");
        }
        return editor;
    }

    public void clear(String uuid) {
        if (uuid == null)
            return;
        final String cacheKey = CacheUtils.uuidToCacheKey(uuid);
        try {
            diskLruCache.remove(cacheKey);
        } catch (IOException | IllegalStateException e) {
            throw new RuntimeException("clear('" + uuid + "')", e);
        }
    }

    /**
     * Deletes the whole cache directory and closes the cache; failures are only logged.
     */
    public void closeAndClear() {
        try {
            diskLruCache.delete();
        } catch (IOException | IllegalStateException e) {
            log.w("closeAndClear() error", e);
        }
    }

    protected abstract String uuidOf(T post);


    /**
     * Capacity hint only: a Collection reports its size, and any other Iterable gives 0.
     */
    protected static Integer size(Iterable<?> iterable) {
        return iterable instanceof Collection
                ? ((Collection) iterable).size()
                : 0;
    }

    private static void close(final Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void close(final Writer writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The Java platform always supports UTF-8, so this catch is not expected to run.
     */
    private static Reader newReader(final InputStream in) {
        try {
            return new InputStreamReader(in, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException();
        }
    }

    private static Writer newWriter(final OutputStream out) {
        try {
            return new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException();
        }
    }

}
