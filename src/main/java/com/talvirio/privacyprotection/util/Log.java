package com.talvirio.privacyprotection.util;

import com.talvirio.privacyprotection.BuildConfig;

/**
 * android.util.Log that stays quiet unless BuildConfig.DEBUG.
 */
public class Log {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			android.util.Log.d(tag, msg);
		}
	}
}
