package com.brateria;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The host's media player: Robolectric's, with a seek that lands at once as on a device, so start() after it plays from there. */
@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void seekTo(long msec, int mode) {
        super.seekTo(msec, mode);
        setCurrentPosition((int) msec);
    }
}
