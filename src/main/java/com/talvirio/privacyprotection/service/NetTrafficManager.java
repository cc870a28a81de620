package com.talvirio.privacyprotection.service;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The traffic used, summed from GuardProvider's nettraffic rows. A row's date is "yyyy-MM-dd".
 */
public class NetTrafficManager {

	private static final Uri CONTENT_URI_NETTRAFFIC = Uri.parse("content://com.talvirio.privacyprotection/nettraffic");

	private static NetTrafficManager sInstance = null;

	private Context mContext;

	private NetTrafficManager(Context context) {
		mContext = context;
	}

	/**
	 * Called by GuardService when it starts; the new instance replaces any earlier one.
	 */
	public static NetTrafficManager create(Context context) {
		sInstance = new NetTrafficManager(context);
		return sInstance;
	}

	/**
	 * Null until GuardService has started.
	 */
	public static NetTrafficManager getInstance() {
		return sInstance;
	}

	/**
	 * rx + tx of the rows dated today, in bytes.
	 */
	public long getTodayUsed() {
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		return sum("date = ?", today);
	}

	/**
	 * rx + tx of the rows dated this month, in bytes.
	 */
	public long getMonthUsed() {
		String month = new SimpleDateFormat("yyyy-MM-", Locale.US).format(new Date());
		return sum("date LIKE ?", month + "%");
	}

	private long sum(String selection, String arg) {
		long total = 0;
		Cursor c = mContext.getContentResolver().query(CONTENT_URI_NETTRAFFIC, null, selection, new String[] { arg }, null);
		while (c.moveToNext()) {
			total += c.getLong(c.getColumnIndex("rx")) + c.getLong(c.getColumnIndex("tx"));
		}
		c.close();
		return total;
	}
}
