/*
 * Adapts a MediaPlayer to Controllable by passing each call straight through to it.
 */
package com.brateria.render;

import android.media.MediaPlayer;

import com.brateria.util.Log;

class MpControllable implements Controllable {
    private MediaPlayer mp;

    MpControllable(MediaPlayer mp){
        this.mp = mp;
    }

    @Override
    public void pause(){
        mp.pause();
    }

    @Override
    public void prepare(){
        Log.d("gif.video", "prepare");
        mp.prepareAsync();
    }

    @Override
    public void start(){
        mp.start();
    }

    @Override
    public boolean isPlaying(){
        return mp.isPlaying();
    }
}
