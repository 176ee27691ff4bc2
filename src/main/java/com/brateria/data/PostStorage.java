/*
 * Caches Post objects in memory and on disk as JSON under the "post" name, keyed by each post's
 * own uuid.
 */
package com.brateria.data;

import android.content.Context;

import com.brateria.model.Post;

public class PostStorage extends CachedJsonDiskStorage<Post> {
    public PostStorage(Context context, int diskMaxBytes, int memMaxItems) {
        super(context, "post", Post.class, diskMaxBytes, memMaxItems);
    }

    @Override
    protected String uuidOf(Post object) {
        return object.getUuid();
    }
}
