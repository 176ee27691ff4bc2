/*
 * Stores and restores bitmaps with a timestamp through a StreamDiskCache of the same name and
 * size. Saving compresses the bitmap as PNG into the output stream that cache supplies, and
 * loading decodes the stream it returns back into a bitmap. The timestamp goes to the stream cache
 * alongside the bytes and comes back in the result.
 */
package com.brateria.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brateria.util.TaggedLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import rx.functions.Action1;
import rx.functions.Func1;

public class BitmapDiskCache {

	private final StreamDiskCache cache;
	private final String name;

	public BitmapDiskCache(Context context, String name, int size) {
		cache = new StreamDiskCache(context, name, size);
		this.name = name;
	}

	public static class Entry {

		public final Date at;
		public final Bitmap bitmap;

		public Entry(Date at, Bitmap bitmap) {
			this.at = at;
			this.bitmap = bitmap;
		}
	}

	private static final TaggedLog log = TaggedLog.of(BitmapDiskCache.class);

	public void save(String url, final Entry entry) {
		// A null entry is logged and skipped, so the cache is left untouched.
		if (entry == null) {
			log.e("(" + name + ") entry is required '" + url + "'", null);
			return;
		}
		cache.save(url, entry.at, new Action1<OutputStream>() {
			@Override
			public void call(final OutputStream os) {
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				entry.bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
		});
	}

	public Entry load(String url) {
		StreamDiskCache.Entry<Bitmap> e = cache.load(url, new Func1<InputStream, Bitmap>() {
			@Override
			public Bitmap call(InputStream is) {
				return BitmapFactory.decodeStream(is);
			}
		});
		// A null from the stream cache becomes a null result here.
		return e != null ? new Entry(e.at, e.a) : null;
	}

	public void close() {
		cache.close();
	}

	public void closeAndClear() {
		cache.closeAndClear();
	}

}
