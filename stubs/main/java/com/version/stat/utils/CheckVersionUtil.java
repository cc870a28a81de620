// Stand-in for the maker's stat SDK (com.version.stat.utils), which no registry serves: asks the
// app's update address through StatUpdateUtil and toasts the newest version's description.
package com.version.stat.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talvirio.privacyprotection.util.DataMethod;
import com.talvirio.privacyprotection.util.StatUpdateUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class CheckVersionUtil {

	private Context mContext;

	public CheckVersionUtil(Context context) {
		mContext = context.getApplicationContext();
	}

	/** Checks in a thread; a newer version's description is toasted on the main thread. */
	public void checkVersion() {
		new Thread() {
			public void run() {
				if (!StatUpdateUtil.getInstance(mContext).canUpdate()) {
					return;
				}
				// a local copy: another check may replace jsonArray meanwhile
				JSONArray versions = StatUpdateUtil.jsonArray;
				if (versions == null) {
					return;
				}
				final String description;
				try {
					// the server lists the newest version first
					description = versions.getJSONObject(0).getString("description");
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						DataMethod.showShortToast(description, mContext);
					}
				});
			}
		}.start();
	}
}
