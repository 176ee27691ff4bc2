package com.brateria.render;

import android.content.Context;

/**
 * A disk file cache named "web-snapshot", limited to diskSizeMB.
 */
public class WebSnapshotImageCache extends FileCache {

  public WebSnapshotImageCache(Context context, int diskSizeMB) {
    super(context, "web-snapshot", diskSizeMB);
  }
}
