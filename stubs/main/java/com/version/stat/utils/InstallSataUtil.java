// Stand-in for the maker's stat SDK (com.version.stat.utils), which no registry serves: the usage
// statistics calls only log.
package com.version.stat.utils;

import android.content.Context;
import android.util.Log;

public class InstallSataUtil {

	private static final String TAG = "InstallSataUtil";
	private Context mContext;

	public InstallSataUtil(Context context) {
		mContext = context;
	}

	/** The maker reports the install here; the stand-in only logs. */
	public void serverStat() {
		Log.d(TAG, "serverStat " + mContext.getPackageName());
	}

	/** The maker records the start time periodically here; the stand-in only logs. */
	public void startTimerRecord() {
		Log.d(TAG, "startTimerRecord " + mContext.getPackageName());
	}
}
