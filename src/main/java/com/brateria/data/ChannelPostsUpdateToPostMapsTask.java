/*
 * Converts a ChannelPostsUpdate into a map of posts that carry a map object, working off the main
 * thread, and hands the result to a weakly held listener on the main thread. doInBackground drops
 * posts that are too old, deleted, or lack an object-valued map. It parses each remaining map into
 * a PostMap, keeps only the last user-location post per user, and merges those with the other
 * posts, keyed by post UUID. It also reports whether more posts should be fetched. That is the
 * case when the list's first post is still inside the age window and the update says the channel's
 * first post has not been loaded.
 */
package com.brateria.data;

import android.os.AsyncTask;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.brateria.model.Post;
import com.brateria.model.bus.ChannelPostsUpdate;
import com.brateria.model.map.PostMap;
import com.brateria.ui.util.PostsUtils;
import com.brateria.util.GsonUtils;
import com.brateria.util.Log;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelPostsUpdateToPostMapsTask extends AsyncTask<ChannelPostsUpdate, Void, ChannelPostsUpdateToPostMapsTask.PostMapsResult> {
    private long cfgMaxAge;
    private String mSpecialPostUuid;

    public interface ToPostMapsListener {
        void onPostMaps(Map<String, Pair<Post, PostMap>> postMaps, boolean needsToFetchMore);
    }

    public static class PostMapsResult {
        boolean needsToFetchMore;
        Map<String, Pair<Post, PostMap>> postMaps;
    }

    /**
     * Held weakly so a pending task does not keep the listener alive; once the listener is
     * collected, the result is simply dropped.
     */
    private WeakReference<ToPostMapsListener> listenerRef = null;

    public ChannelPostsUpdateToPostMapsTask(ToPostMapsListener listener, long maxAge, String specialPostUuid) {
        super();
        this.listenerRef = new WeakReference<>(listener);
        this.cfgMaxAge = maxAge;
        this.mSpecialPostUuid = specialPostUuid;
    }

    @Override
    protected PostMapsResult doInBackground(ChannelPostsUpdate... params) {
        // Only the first update is read, and its post list must be non-empty because get(0) is
        // called on it.
        ChannelPostsUpdate channelPostsUpdate = params[0];
        List<Post> posts = channelPostsUpdate.postsResponse.getPosts();

        Post firstPost = posts.get(0);
        Post lastPost = posts.get(posts.size() - 1);

        Date firstPostDate = firstPost.getCreatedAt();
        Date lastPostDate = lastPost.getCreatedAt();

        Log.d("ChannelMapActivity", "ChannelPostsUpdate - First one at: " + lastPostDate + " Last one at " + firstPostDate);

        long now = System.currentTimeMillis();
        // maxAge becomes an absolute cutoff: with now = 10,000,000 ms and cfgMaxAge = 3,600,000 it
        // is 6,400,000, and posts created earlier fail isAValidMapPost.
        long maxAge = now - cfgMaxAge;
        Gson gson = GsonUtils.uniqueInstance();

        boolean requestAgain = false;

        Map<String, Pair<Post, PostMap>> userLocationPosts = new HashMap<>(12);
        Map<String, Pair<Post, PostMap>> normalPosts = new HashMap<>(12);
        Pair<Post, PostMap> specialPostWithMap = null;

        for (Post post : posts) {
            JsonObject context = post.getContext();

            boolean validMapPost = isAValidMapPost(post, maxAge);

            if (validMapPost) {
                PostMap map = gson.fromJson(context.getAsJsonObject("map"), PostMap.class);

                String postTemplateName = post.getTemplate() != null ? post.getTemplate().getName() : null;

                // Location posts keep only the latest one per user
                if (PostsUtils.isUserLocationTemplate(postTemplateName)) {
                    Pair<Post, PostMap> value = new Pair<>(post, map);
                    // Keyed by user UUID, so a later location post from the same user in list
                    // order replaces an earlier one.
                    userLocationPosts.put(post.getUser().getUuid(), value);

                    // The special post is kept aside in case a later location post from the same
                    // user replaces it in userLocationPosts.
                    if (post.getUuid().equals(mSpecialPostUuid)) {
                        specialPostWithMap = value;
                    }
                } else {
                    normalPosts.put(post.getUuid(), new Pair<>(post, map));
                }
            }
        }

        // Both conditions are needed: the list's first post lies within the window, and the update
        // has not yet reached the channel's first post.
        if (firstPostDate.getTime() >= maxAge && !channelPostsUpdate.isFirstPostLoaded) {
            Log.d("ChannelMapActivity", "ChannelPostsUpdate - Request again.. ");
            // Request more
            requestAgain = true;
        }

        // normalPosts itself becomes the result, and the surviving location posts are re-keyed
        // from user UUID to post UUID as they are added.
        Map<String, Pair<Post, PostMap>> allPosts = normalPosts;
        for (Map.Entry<String, Pair<Post, PostMap>> entry : userLocationPosts.entrySet()) {
            allPosts.put(entry.getValue().first.getUuid(), entry.getValue());
        }

        // Restores the special post when a later post from its user had displaced it, so that post
        // is present whenever it passed the filter.
        if (specialPostWithMap != null && !allPosts.containsKey(specialPostWithMap.first.getUuid())) {
            allPosts.put(specialPostWithMap.first.getUuid(), specialPostWithMap);
        }

        PostMapsResult result = new PostMapsResult();
        result.postMaps = allPosts;
        result.needsToFetchMore = requestAgain;

        return result;
    }

    @Override
    protected void onPostExecute(PostMapsResult result) {
        super.onPostExecute(result);

        if (listenerRef.get() != null) {
            listenerRef.get().onPostMaps(result.postMaps, result.needsToFetchMore);
        }
    }

    /**
     * The cutoff is inclusive: a post created exactly at maxAge passes. A null context, a map that
     * is not an object or a set deletedAt fails.
     */
    public static boolean isAValidMapPost(Post post, long maxAge) {
        JsonObject context = post.getContext();
        return context != null && context.has("map") && context.get("map").isJsonObject()
                && post.getCreatedAt().getTime() >= maxAge
                && post.getDeletedAt() == null;
    }
}
