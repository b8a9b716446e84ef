/*
 * Reads and writes a single blur on/off flag in a private shared-preferences file. The flag reads
 * as on until it is first written. BlurState is a plain holder for one such flag.
 */
package com.taldaro.viewer.blur;

import android.content.Context;
import android.content.SharedPreferences;

public class BlurPreferences {
	private static final String PREFS_NAME = "viewer_blur";
	private static final String KEY_IS_BLURRING = "isBlurring";

	public static boolean isBlurring(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_IS_BLURRING, true);
	}

	public static void setBlurring(Context c, boolean isBlurring) {
		SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(KEY_IS_BLURRING, isBlurring);
		// apply makes the value visible to isBlurring at once but writes it to disk
		// asynchronously.
		editor.apply();
	}

	public static class BlurState {
		public boolean blurring;
		public BlurState(boolean blurring) {
			this.blurring = blurring;
		}
	}
}
