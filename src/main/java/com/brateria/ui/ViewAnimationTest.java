/*
 * Plays a burst of drawable sprites where a finger first touches a layout. On each ACTION_DOWN,
 * four ImageViews are added near the touch point and scattered by values from a fixed table. Each
 * one drifts upward and fades over one second, and is removed from the layout when its animation
 * ends. The table index is static, so all instances share one cycling sequence.
 */
package com.brateria.ui;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import im.dasher.R;

class ViewAnimationTest {
    // precalc some random numbers, so they are consistent between runs
    private static final float[] rand = {
            0.34935454f, 0.7479915f, 0.44587293f, 0.09433783f, 0.8895868f, 0.011701362f, 0.9835742f, 0.70331454f, 0.91573393f, 0.72800297f, 0.03471275f, 0.81399924f, 0.34591413f, 0.8277904f, 0.13636395f, 0.6640182f, 0.25904194f
    };
    private static int randIndex = 0;
    /**
     * Returns the value at the current index and advances it modulo the table length, so after the
     * last entry it wraps to the first.
     */
    private float rand() { final float r = rand[randIndex]; randIndex = (++randIndex)%rand.length; return r; }

    private ViewGroup sparkleTest_layout;

    ViewAnimationTest(ViewGroup sparkleTest_layout) {
        this.sparkleTest_layout = sparkleTest_layout;
    }

    int[] drawableIds = {
            R.drawable.icecream,
            R.drawable.shaved_ice,
            R.drawable.cookie,
            R.drawable.cake,
            R.drawable.dango,
    };


    void prepareSparkleTest() {
        sparkleTest_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;

                switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    final int actionIndex = event.getActionIndex();
                    // Only ACTION_DOWN is handled. Every other action returns false.
                    for (int i = 0; i < 4; i++) {
                        final ImageView iv = addIv();

                        final float magnitude = 2.0f;
                        ViewCompat.setScaleX(iv, magnitude);
                        ViewCompat.setScaleY(iv, magnitude);

                        final float offset = 100;
                        // (r - 0.5) * 100 gives an offset between -50 and +50 pixels. For example,
                        // r = 0.75 moves the sprite 25 pixels right of the touch.
                        ViewCompat.setTranslationX(iv, event.getX(actionIndex) + (rand() - 0.5f) * offset);
                        ViewCompat.setTranslationY(iv, event.getY(actionIndex) + (rand() - 0.5f) * offset);
                        sprite(iv);
                        handled = true;
                    }
                    break;
                }

                return handled;
            }
        });
    }

    private void sprite(final ImageView iv) {
        final float magnitude = 2.0f;
        // Each sprite rises 250 pixels, drifts up to 125 pixels either way and fades to
        // transparent over 1000 ms.
        ViewCompat.animate(iv)
                .scaleX(magnitude)
                .scaleY(magnitude)
                .translationXBy((rand() - 0.5f) * 250.0f)
                .translationYBy(-250.0f)
                .alpha(0.0f)
                .setDuration(1000)
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(View view) {
                        // animation where image disappears is done, so remove it
                        sparkleTest_layout.removeView(iv);
                    }
                })
                .start();
    }

    private ImageView addIv() {
        final ImageView iv = new ImageView(sparkleTest_layout.getContext());
        // r is below 1, so floor(r * 5) is always 0 to 4. For example, r = 0.45 gives index 2.
        iv.setImageResource(drawableIds[(int)Math.floor(rand()*drawableIds.length)]);
        final ViewGroup.LayoutParams ivLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sparkleTest_layout.addView(iv, ivLayoutParams);
        return iv;
    }
}
