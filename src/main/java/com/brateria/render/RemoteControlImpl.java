/*
 * Drives a Controllable player while tracking the requested state (shouldPlay) apart from player
 * progress (prepareCalled, prepared, started). play calls prepare at most once and starts the
 * player only when prepared; onPrepared finishes a pending play. After detach, play and pause only
 * update state and listeners. Errors from starting or pausing are logged, not thrown.
 */
package com.brateria.render;

import android.view.View;

import com.brateria.util.Log;

class RemoteControlImpl implements PostRender.RemoteControl {

      private Controllable player;
      private View  view;

      /**
       * Requested state. isPlaying reports this, not the player's actual state.
       */
      private boolean shouldPlay = false;

      boolean prepareCalled = false;
      boolean   prepared = false;

      boolean started = false;
      boolean crashed = false;

      private PostRender.RemoteControl.OnPlayListener playListener;

      RemoteControlImpl(Controllable player, View view) {
          this.player = player;
          this.view = view;
      }

      void detach() {
          this.player = null;
      }

      @Override
      public boolean eligible() {
          // Always eligible, so setOnPlayListener always sends onEligible.
          return true;
      }

      @Override
      public boolean isPlaying() {
          return shouldPlay;
      }


      /**
       * Resumes a play requested before preparation finished, unless the player is already
       * playing.
       */
      void onPrepared() {
          prepared = true;
          if (shouldPlay && !player.isPlaying()) {
              play();
          }
      }

      @Override
      public void pause() {
          shouldPlay = false;

          if (playListener != null) {
              playListener.onPause();
          }

          if (player != null) {
              try {
                  // player.pause is called only after a start has succeeded.
                  if (started) {
                      player.pause();
                  }
              } catch (Exception e) {
                  Log.e("RemoteControl", "pause error", e);
              }
          }
      }

      @Override
      public void play() {
          // Recorded before the start attempt, so onPrepared can start later when not yet
          // prepared, and set after detach too.
          shouldPlay = true;

          if (playListener != null) {
              playListener.onPlay();
          }

          if (player != null) {
              // Prepare is requested once per instance, however often play is called.
              if (!prepareCalled) {
                  prepareCalled = true;
                  player.prepare();
              }

              try {
                  if (prepared) {
                      player.start();
                      started = true;
                  }
              } catch (Exception e) {
                  Log.e("RemoteControl", "play error", e);
              }
          }
      }

      @Override
      public void playPause() {
          // Pauses when there is no player, when the player is actually playing, or when a play is
          // still pending preparation. For example, play before prepare completes leaves
          // shouldPlay true and started false, so playPause cancels it.
          if ((player == null) || (started && player.isPlaying()) || (shouldPlay && !started)) {
              pause();
          } else {
              play();
          }
      }

      @Override
      public void setOnPlayListener(OnPlayListener onPlayListener) {

          this.playListener = onPlayListener;

          // A newly set listener immediately receives onEligible and then the current requested
          // state.
          if ((onPlayListener != null) && eligible()) {
              onPlayListener.onEligible();
              if (isPlaying()) {
                  onPlayListener.onPlay();
              } else {
                  onPlayListener.onPause();
              }
          }
      }

      @Override
      public View view() {
          return view;
      }
  }
