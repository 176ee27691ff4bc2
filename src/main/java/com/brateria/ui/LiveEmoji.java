package com.brateria.ui;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brateria.util.ViewUtils;
import com.brateria.view.PostListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import im.dasher.R;

/**
 * Plays the live emoji of a chat in an overlay above its post list. A post whose text matches a
 * LiveEmojiTemplate lets that template's sprites rise from it once, the first time it is seen on
 * this screen; a post that just got a favorite lets hearts rise from its favorite icon. The
 * sprites follow their row while the list scrolls and vanish when the row leaves the list.
 */
public class LiveEmoji {
    private static final int FAVORITE_COUNT = 5;
    private static final long FAVORITE_DURATION_MS = 1000;
    private static final float RISE_DP = 120;
    private static final float DRIFT_DP = 60;

    private final FrameLayout overlay;
    private final float density;
    private final Random random = new Random();
    private final Set<String> playedPostUuids = new HashSet<>();
    private final List<Burst> bursts = new ArrayList<>();
    private boolean paused = false;
    private long lastFrameMs;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            long now = AnimationUtils.currentAnimationTimeMillis();
            long deltaMs = now - lastFrameMs;
            lastFrameMs = now;
            for (Iterator<Burst> it = bursts.iterator(); it.hasNext(); ) {
                Burst burst = it.next();
                if (!burst.step(deltaMs)) {
                    burst.remove();
                    it.remove();
                }
            }
            scheduleFrame();
        }
    };

    public LiveEmoji(FrameLayout overlay) {
        this.overlay = overlay;
        this.density = overlay.getResources().getDisplayMetrics().density;
    }

    /**
     * Starts the animation of every shown post with a template that has not played yet.
     */
    public void update(PostListView listView) {
        if (paused) return;
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            String postUuid = PostsAdapter.findPostUuid(row);
            if (postUuid == null || playedPostUuids.contains(postUuid)) continue;
            LiveEmojiTemplate template = PostsAdapter.findLiveEmojiTemplate(row);
            if (template == null) continue;

            playedPostUuids.add(postUuid);
            List<Integer> drawableIds = new ArrayList<>();
            Context context = overlay.getContext();
            for (String name : template.drawables) {
                int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
                if (id != 0) drawableIds.add(id);
            }
            if (!drawableIds.isEmpty()) {
                start(new Burst(listView, row, postUuid, row.getWidth() / 2, row.getHeight() / 2,
                        drawableIds, template.count, template.durationMs));
            }
        }
    }

    /**
     * Lets hearts rise from the favorite icon of every shown post whose favorite count just grew.
     */
    public void updateFavoriteAnimation(PostListView listView) {
        if (paused) return;
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            if (!PostsAdapter.resetShowFavoriteAnimation(row)) continue;
            Point origin = PostsAdapter.getFavoiteAnimationOrigin(row);
            String postUuid = PostsAdapter.findPostUuid(row);
            if (origin == null || postUuid == null) continue;

            start(new Burst(listView, row, postUuid, origin.x - row.getLeft(), origin.y - row.getTop(),
                    Collections.singletonList(R.drawable.ic_favorite), FAVORITE_COUNT, FAVORITE_DURATION_MS));
        }
    }

    public void onResume() {
        paused = false;
        lastFrameMs = AnimationUtils.currentAnimationTimeMillis();
        scheduleFrame();
    }

    /**
     * Freezes the sprites where they are; onResume lets them go on.
     */
    public void onPause() {
        paused = true;
        overlay.removeCallbacks(frame);
    }

    private void start(Burst burst) {
        boolean idle = bursts.isEmpty();
        bursts.add(burst);
        if (idle) {
            lastFrameMs = AnimationUtils.currentAnimationTimeMillis();
            scheduleFrame();
        }
    }

    private void scheduleFrame() {
        if (!paused && !bursts.isEmpty()) {
            ViewCompat.postOnAnimation(overlay, frame);
        }
    }

    /**
     * Sprites that rise, drift sideways and fade out from a point of one row (their top left
     * corner starts there), one after another.
     */
    private class Burst {
        private final PostListView listView;
        private final View row;
        private final String postUuid;
        private final int xInRow, yInRow;
        private final long durationMs;
        private final long staggerMs;
        private final List<ImageView> sprites = new ArrayList<>();
        private final float[] jitterX, jitterY, driftX;
        private long elapsedMs = 0;

        Burst(PostListView listView, View row, String postUuid, int xInRow, int yInRow,
              List<Integer> drawableIds, int count, long durationMs) {
            this.listView = listView;
            this.row = row;
            this.postUuid = postUuid;
            this.xInRow = xInRow;
            this.yInRow = yInRow;
            this.durationMs = durationMs;
            this.staggerMs = durationMs / 3 / Math.max(1, count);
            jitterX = new float[count];
            jitterY = new float[count];
            driftX = new float[count];
            for (int i = 0; i < count; i++) {
                ImageView sprite = new ImageView(overlay.getContext());
                sprite.setImageDrawable(ViewUtils.getDrawable(overlay.getResources(), drawableIds.get(i % drawableIds.size())));
                ViewCompat.setAlpha(sprite, 0f);
                overlay.addView(sprite, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                sprites.add(sprite);
                jitterX[i] = (random.nextFloat() - 0.5f) * DRIFT_DP * density;
                jitterY[i] = (random.nextFloat() - 0.5f) * DRIFT_DP * density / 2;
                driftX[i] = (random.nextFloat() - 0.5f) * 2 * DRIFT_DP * density;
            }
        }

        /**
         * @return false once every sprite has finished or the row no longer shows the post
         */
        boolean step(long deltaMs) {
            elapsedMs += deltaMs;
            if (row.getParent() != listView || !postUuid.equals(PostsAdapter.findPostUuid(row))) {
                return false;
            }
            // The list and the overlay need not share a parent, so both are placed on the screen.
            int[] listXy = new int[2];
            int[] overlayXy = new int[2];
            listView.getLocationOnScreen(listXy);
            overlay.getLocationOnScreen(overlayXy);
            float x = listXy[0] - overlayXy[0] + row.getLeft() + xInRow;
            float y = listXy[1] - overlayXy[1] + row.getTop() + yInRow;

            boolean running = false;
            for (int i = 0; i < sprites.size(); i++) {
                ImageView sprite = sprites.get(i);
                float t = (elapsedMs - i * staggerMs) / (float) durationMs;
                if (t < 0f) {
                    running = true;
                    continue;
                }
                if (t < 1f) running = true;
                t = Math.min(t, 1f);
                ViewCompat.setTranslationX(sprite, x + jitterX[i] + t * driftX[i]);
                ViewCompat.setTranslationY(sprite, y + jitterY[i] - t * RISE_DP * density);
                ViewCompat.setAlpha(sprite, 1f - t);
            }
            return running;
        }

        void remove() {
            for (ImageView sprite : sprites) {
                overlay.removeView(sprite);
            }
        }
    }
}
