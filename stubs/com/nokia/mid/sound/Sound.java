/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's tone player is a
 * device, so this plays nothing: it only keeps the player's state, playing after play and stopped
 * after stop.
 */
package com.nokia.mid.sound;

public class Sound {

	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
	}

	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}
}
