package com.talvirio.privacyprotection.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.http.HttpClient;
import com.talvirio.privacyprotection.http.HttpException;
import com.talvirio.privacyprotection.http.ServerConfig;
import com.talvirio.privacyprotection.util.appmgr.update.UpdateConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The params every request to the stat server carries, the update check and the apk download.
 */
public class StatUpdateUtil {

	/**
	 * The server's last update answer: the versions newer than this one, newest first, each with
	 * "versionCode", "versionName", "description" and "url" (the apk's address).
	 */
	public static JSONArray jsonArray;

	private static StatUpdateUtil mInstance;
	private Context mContext;

	private StatUpdateUtil(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized StatUpdateUtil getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new StatUpdateUtil(context);
		}
		return mInstance;
	}

	/**
	 * The app's package, version code and name, the device's model and SDK level.
	 */
	public ArrayList<BasicNameValuePair> getCommonParams() {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		String packageName = mContext.getPackageName();
		int versionCode = 0;
		String versionName = "";
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(packageName, 0);
			versionCode = info.versionCode;
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		params.add(new BasicNameValuePair("package", packageName));
		params.add(new BasicNameValuePair("versionCode", String.valueOf(versionCode)));
		params.add(new BasicNameValuePair("versionName", versionName));
		params.add(new BasicNameValuePair("model", Build.MODEL));
		params.add(new BasicNameValuePair("sdk", String.valueOf(Build.VERSION.SDK_INT)));
		return params;
	}

	/**
	 * Asks the server for newer versions and keeps its answer in jsonArray (a failed check keeps
	 * the last one). Blocks: call it off the main thread.
	 */
	public boolean canUpdate() {
		try {
			String answer = new HttpClient().post(ServerConfig.url(ServerConfig.UPDATE), getCommonParams());
			JSONArray versions = new JSONArray(answer);
			jsonArray = versions;
			return versions.length() > 0;
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Downloads the newest version's apk in a thread, then starts its install on the main thread.
	 */
	public void startDownload(final Activity activity) {
		new Thread() {
			public void run() {
				String versionName = "";
				boolean done = false;
				// a local copy: another check may replace jsonArray meanwhile
				JSONArray versions = jsonArray;
				if (versions != null) {
					try {
						JSONObject newest = versions.getJSONObject(0);
						versionName = newest.optString("versionName");
						done = download(newest.getString("url"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				final boolean downloaded = done;
				final String name = versionName;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// installApk looks for the file named by the package
						if (!downloaded || !UpdateConstant.installApk(mContext.getPackageName(), name, activity)) {
							DataMethod.showShortToast(R.string.appmgr_update_redownload, activity);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Saves the apk at address where UpdateConstant.installApk looks for it; a failed download
	 * leaves no file.
	 */
	private boolean download(String address) {
		File dir = new File(Environment.getExternalStorageDirectory(), UpdateConstant.DOWNLOAD_FILE);
		dir.mkdirs();
		File file = new File(dir, UpdateConstant.getRealApkName(mContext.getPackageName()));
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
			try {
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				if (conn.getResponseCode() < 200 || conn.getResponseCode() > 299) {
					throw new IOException("HTTP " + conn.getResponseCode() + " from " + address);
				}
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
			} finally {
				conn.disconnect();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
			return false;
		}
	}
}
