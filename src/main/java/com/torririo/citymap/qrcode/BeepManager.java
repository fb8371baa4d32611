/*
 * Plays a beep and a vibration for a scan outcome, SUCCESS or DUPLICATE. The constructor
 * initialises SoundManager with the activity, then updatePrefs decides once whether beeps are on
 * and registers one sound per beep type under that type's ordinal. playBeepSoundAndVibrate later
 * plays the same ordinal and vibrates with a pattern or a duration chosen by type.
 */
package com.torririo.citymap.qrcode;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.torririo.citymap.R;

/**
 * Manages beeps and vibrations when getting barcode scan result.
 * 
 */
public final class BeepManager {

  private static final long VIBRATE_DURATION = 100L;
  /**
   * Indexed by eBeepType ordinal: SUCCESS (0) gives 50 ms and DUPLICATE (1) gives 100 ms; an
   * ordinal past the end falls back to VIBRATE_DURATION.
   */
  private static final long[] VIBRATE_DURATIONS = { 50, 100 };

  private boolean playBeep;
  private boolean vibrate;
  public enum eBeepType {
	  SUCCESS,
	  DUPLICATE
  }

  public BeepManager(Activity activity) {
    this.activity = activity;
    SoundManager.getInstance();
    SoundManager.initSounds(activity);
    updatePrefs();
  }

  public final Activity activity;

  void updatePrefs() {
	
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    playBeep = shouldBeep(prefs, activity);
    // Vibration is always enabled; only the beep depends on the ringer mode.
    vibrate = true;
    if (playBeep)
    {
    	for(eBeepType eBeep : eBeepType.values())
    	{
			switch(eBeep)
			{
			case SUCCESS:
				SoundManager.addSound(eBeep.ordinal(), R.raw.beep_2);
				break;
			case DUPLICATE:
				SoundManager.addSound(eBeep.ordinal(), R.raw.beep_unsuccessful);
				break;
			}
    	}
    }

    // Makes the hardware volume keys adjust the music stream while this activity is in front.
    activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  public void playBeepSoundAndVibrate(eBeepType eBeep) {
    if (playBeep) {
      playBeepType(eBeep);
    }
    if (vibrate) {
      Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
      if(eBeep.equals(eBeepType.SUCCESS)) {
    	  	
    	  	//pattern for vibration
    	  	long[] pattern = {0, 50, 100, 50};
    	  	// Starts at once, vibrates 50 ms, pauses 100 ms and vibrates 50 ms more; -1 plays the
    	  	// pattern once without repeating.
    	  	vibrator.vibrate(pattern , -1);
      } else
    	  vibrator.vibrate(getVibrateDurationByBeepType(eBeep));
    }
  }

  /**
   * Only play the beep if the phone is not on silent mode.
   * 
   * @param prefs
   * @param activity
   * @return
   */
  private static boolean shouldBeep(SharedPreferences prefs, Context activity) {
    boolean shouldPlayBeep = true;
    if (shouldPlayBeep) {
      // See if sound settings overrides this
      AudioManager audioService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
      // Silent and vibrate ringer modes both turn the beep off.
      if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
        shouldPlayBeep = false;
      }
    }
    return shouldPlayBeep;
  }

  public void playBeepType(eBeepType eBeep) 
  {	  
	  SoundManager.playSound(eBeep.ordinal(), 1f);
  }
  
  /**
   * Get vibrate duration
   * 
   * @return duration
   */
  private static long getVibrateDurationByBeepType(eBeepType eBeep) {
    return eBeep != null && eBeep.ordinal() < VIBRATE_DURATIONS.length ? VIBRATE_DURATIONS[eBeep.ordinal()] : VIBRATE_DURATION;
  }
}
