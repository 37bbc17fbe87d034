/*
 * Runs the device vibrator through the system service for a context, either once for a fixed
 * duration or following a pattern.
 */
package com.talmelia.hospital.util;

import android.content.Context;
import android.os.Vibrator;

public class VibrationUtil {
	public static void vibrate(Context context,long milliseconds) {
		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(milliseconds);
	}
	
	public static void vibratePattern(Context context,long[] pattern, int repeat) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// In Android's API, the pattern alternates off and on durations starting with a delay, and
		// repeat is the pattern index to loop from. A repeat of -1 plays the pattern once.
		vibrator.vibrate(pattern, repeat);
	}
}
