package com.talvirio.privacyprotection.util.nettraffic;

import android.content.Context;

/**
 * The user's traffic settings, kept in the app's preferences file.
 */
public class NetTrafficUtil {

	/**
	 * The monthly allowance in bytes; 0 when not set.
	 */
	public static long getMonthTotal(Context context) {
		return context.getSharedPreferences(context.getPackageName(), 0).getLong("traffic_month_total", 0);
	}

	/**
	 * The user's correction to this month's use, in bytes; 0 when not set.
	 */
	public static long getMonthUsedAdjust(Context context) {
		return context.getSharedPreferences(context.getPackageName(), 0).getLong("traffic_month_adjust", 0);
	}
}
