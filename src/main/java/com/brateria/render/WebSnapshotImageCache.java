package com.brateria.render;

import android.content.Context;

/**
 * A disk file cache named "web-snapshot", limited to diskSizeBytes.
 */
public class WebSnapshotImageCache extends FileCache {

  public WebSnapshotImageCache(Context context, int diskSizeBytes) {
    super(context, "web-snapshot", diskSizeBytes);
  }
}
