/*
 * Disk bitmap cache for map snapshots, stored under "map-snapshot" with a byte-size limit.
 */
package com.brateria.render;

import android.content.Context;

public class MapSnapshotImageCache extends BitmapDiskCache {

    public MapSnapshotImageCache(Context context, int sizeInBytes) {
        super(context, "map-snapshot", sizeInBytes);
    }

}
