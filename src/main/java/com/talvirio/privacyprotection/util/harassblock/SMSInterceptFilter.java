package com.talvirio.privacyprotection.util.harassblock;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * The keyword rule of SMS interception.
 */
public class SMSInterceptFilter {

	private static final Uri CONTENT_URI_HARASSKEYWORD = Uri.parse("content://com.talvirio.privacyprotection/harasskeyword");

	/**
	 * True when the body contains a keyword of the harasskeyword table.
	 */
	public static boolean isSMSSpam(Context context, String body) {
		boolean isSpam = false;
		Cursor c = context.getContentResolver().query(CONTENT_URI_HARASSKEYWORD, null, null, null, null);
		while (!isSpam && c.moveToNext()) {
			isSpam = body.contains(c.getString(c.getColumnIndex("name")));
		}
		c.close();
		return isSpam;
	}
}
