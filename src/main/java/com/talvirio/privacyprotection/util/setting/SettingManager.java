package com.talvirio.privacyprotection.util.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvirio.privacyprotection.R;

/**
 * The app's switches, each stored under its index as name, so getSetting(i) and
 * getSettingFromName(String.valueOf(i)) are the same switch: 0 to 2 are the toggles of the setting
 * array (1 the notification), 3 the SMS-interception master switch. Every switch is on until the
 * user turns it off.
 */
public class SettingManager {

	private static final String SPNAME = "setting";

	private static SettingManager sInstance = null;

	private Context mContext;

	private SettingManager() {
	}

	/**
	 * One instance, which works through the context of the latest call.
	 */
	public static synchronized SettingManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new SettingManager();
		}
		sInstance.mContext = context.getApplicationContext();
		return sInstance;
	}

	/**
	 * The toggles' names.
	 */
	public String[] getItem() {
		return mContext.getResources().getStringArray(R.array.setting);
	}

	public boolean getSetting(int index) {
		return getSettingFromName(String.valueOf(index));
	}

	public void saveSetting(int index, boolean isOpen) {
		getPrefs().edit().putBoolean(String.valueOf(index), isOpen).commit();
	}

	public boolean getSettingFromName(String name) {
		return getPrefs().getBoolean(name, true);
	}

	private SharedPreferences getPrefs() {
		return mContext.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
	}
}
