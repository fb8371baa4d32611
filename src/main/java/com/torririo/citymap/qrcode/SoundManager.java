package com.torririo.citymap.qrcode;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Plays short sounds from raw resources on a SoundPool; each sound is kept under an index.
 */
public class SoundManager {

	static SoundManager INSTANCE = null;
	private static SoundPool soundPool;
	private static SparseIntArray soundPoolMap;
	private static AudioManager audioManager;
	private static Context context;

	private SoundManager() { }

	public static SoundManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SoundManager();
		}
		return INSTANCE;
	}

	public static void initSounds(Context theContext) {
		context = theContext;
		// At most 4 sounds play at once, on the music stream; initSounds must run before addSound
		// or playSound.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		soundPoolMap = new SparseIntArray();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public static void addSound(int index, int soundId) {
		// A later add at the same index replaces the earlier sample id.
		soundPoolMap.put(index, soundPool.load(context, soundId, 1));
	}

	/** Plays the sound at the music stream's volume; speed is the playback rate (0.5 to 2). */
	public static void playSound(int index, float speed) {
		// Volume is the music stream's level as a fraction, e.g. 6 of 15 gives 0.4.
		float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		soundPool.play(soundPoolMap.get(index), volume, volume, 1, 0, speed);
	}
}
