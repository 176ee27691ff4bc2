/*
 * Keeps files on disk under a directory chosen by name, and caps their total byte size with an LRU
 * map from cache key to file length. Each key comes from CacheUtils and is also the file's name.
 * Whenever the map evicts or removes a key, its file is deleted, so the map and the directory stay
 * in step. At construction the map is filled from the files already in the directory.
 */
package com.brateria.render;

import android.content.Context;
import android.support.v4.util.LruCache;

import com.brateria.util.ApplicationUtils;
import com.brateria.util.CacheUtils;
import com.brateria.util.FileUtils;
import com.brateria.util.IoUtils;
import com.brateria.util.TaggedLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import rx.functions.Action1;

public class FileCache {

	private static final TaggedLog log = TaggedLog.of(FileCache.class);

	/**
	 * The limit passed to the constructor counts bytes, because each entry weighs its file length.
	 */
	private final LruCache<String, Integer> entrySizes;
	private final File dir;

	/**
	 * @param name providing a namespace for entries
	 */
	public FileCache(Context context, String name, int size) {
		dir = FileUtils.searchDirectoryFor(context, true, true, true, name);
		try {
			if (!dir.isDirectory() && !dir.mkdirs())
				throw new IOException("inaccessible directory '" + dir.getAbsolutePath() + "'");
			ApplicationUtils.buildVersionCode(context);
		} catch (IOException e) {
			throw new RuntimeException("error opening cache '" + name + "'", e);
		}
		entrySizes = new LruCache<String, Integer>(size) {
			@Override
			protected int sizeOf(String key, Integer length) {
				return length != null ? length : 0;
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, Integer oldValue, Integer newValue) {
				// A put that replaces a key passes a non-null new value and is not an eviction, so
				// the file stays. A remove or an eviction deletes it.
				if (evicted || newValue == null)
					new File(dir, key).delete();
			}
		};
		initCache(dir, entrySizes);
	}

	private static int sizeOf(File file) {
		long length = file.length();
		// A length above the int range is clamped, so a 3 GB file counts as Integer.MAX_VALUE.
		return length > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)length;
	}

	private static void initCache(File dir, LruCache<String, Integer> entrySizes) {
		// Files are added in listing order, so if they total more than the limit, the earlier ones
		// are evicted and deleted.
		for (File file : dir.listFiles()) {
			String key = file.getName();
			int size = sizeOf(file);
			entrySizes.put(key, size);
		}
	}

	public void clear() {
		// evictAll reports each entry as evicted, which deletes every tracked file.
		entrySizes.evictAll();
	}

	public static class Entry {

		public final String url;
		public final Date ts;

		public Entry(String url, Date ts) {
			this.url = url;
			this.ts = ts;
		}
	}

	public Entry loadFileUrl(String url) {
		String cacheKey = CacheUtils.uuidToCacheKey(url);
		// A hit also makes this key the most recently used one.
		Integer entrySize = entrySizes.get(cacheKey);
		if (entrySize == null)
			return null;
		File file = new File(dir, cacheKey);
		if (!file.exists())
			return null;
		return new Entry(file.getAbsolutePath(), new Date(file.lastModified()));
	}

	public void save(String url, Date ts, Action1<OutputStream> writeTo) {
		String uuid = CacheUtils.uuidToCacheKey(url);
		OutputStream os = null;
		// Removing the key first deletes the old file before the new one is written. If writing
		// fails, the error is logged and the key stays out of the map.
		entrySizes.remove(uuid);
		try {
			File dst = new File(dir, uuid);
			os = new FileOutputStream(dst);
			writeTo.call(os);
			os.close();
			dst.setLastModified(ts.getTime());
			// An entry larger than the whole limit is evicted at once, which deletes the file it
			// just wrote.
			entrySizes.put(uuid, sizeOf(dst));
		} catch (IOException e) {
			log.e("error save('" + url + "')", e);
		} finally {
			IoUtils.closeQuietly(os);
		}
	}

}
