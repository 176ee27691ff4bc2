/*
 * Playback control for a media item, including preparing it and querying whether it plays.
 */
package com.brateria.render;

interface Controllable {

	void start();

	void pause();

	void prepare();

	boolean isPlaying();
}
