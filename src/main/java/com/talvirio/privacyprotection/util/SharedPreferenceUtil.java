package com.talvirio.privacyprotection.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's preferences, the same file the activities keep "privacy_passwd" in.
 */
public class SharedPreferenceUtil {

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(context.getPackageName(), 0);
	}

	public static String getStringPref(Context context, String key, String defValue) {
		return getPrefs(context).getString(key, defValue);
	}

	public static void setStringPref(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static int getIntPref(Context context, String key, int defValue) {
		return getPrefs(context).getInt(key, defValue);
	}

	public static void setIntPref(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}

	public static boolean getBooleanPref(Context context, String key, boolean defValue) {
		return getPrefs(context).getBoolean(key, defValue);
	}

	public static void setBooleanPref(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).commit();
	}
}
