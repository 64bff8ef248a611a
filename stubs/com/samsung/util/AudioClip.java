/*
 * Stand-in for the Samsung handset's clip player (a device, not rebuilt here). It keeps the clip
 * data and whether it is playing, so the game's sound calls run; it makes no sound.
 */
package com.samsung.util;

public class AudioClip {

	public static final int TYPE_MMF = 1;

	private final byte[] data;
	private boolean playing;
	private int loop;
	private int volume;

	public AudioClip(int type, byte[] data, int offset, int length) {
		if (data == null || offset < 0 || length < 0 || offset + length > data.length) {
			throw new IllegalArgumentException();
		}
		this.data = new byte[length];
		System.arraycopy(data, offset, this.data, 0, length);
	}

	public void play(int loop, int volume) {
		this.loop = loop;
		this.volume = volume;
		playing = true;
	}

	public void stop() {
		playing = false;
	}

	public boolean isPlaying() {
		return playing;
	}
}
