package com.talvirio.privacyprotection.util.harassblock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The harass tables of GuardProvider: black and white lists, intercepted messages and calls.
 * Listeners hear of each intercepted message.
 */
public class CursorManager {

	public interface OnHarassListener {
		void onHarassChangeListener();
	}

	private static final Uri CONTENT_URI_HARASSBLACK = Uri.parse("content://com.talvirio.privacyprotection/harassblack");
	private static final Uri CONTENT_URI_HARASSWHITE = Uri.parse("content://com.talvirio.privacyprotection/harasswhite");
	private static final Uri CONTENT_URI_HARASSSMS = Uri.parse("content://com.talvirio.privacyprotection/harasssms");
	private static final Uri CONTENT_URI_HARASSCALL = Uri.parse("content://com.talvirio.privacyprotection/harasscall");

	private static CursorManager sInstance = null;

	private static List<OnHarassListener> sListeners = new ArrayList<OnHarassListener>();

	private Context mContext;

	private CursorManager() {
	}

	/**
	 * One instance, which works through the context of the latest call.
	 */
	public static synchronized CursorManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new CursorManager();
		}
		sInstance.mContext = context.getApplicationContext();
		return sInstance;
	}

	/**
	 * A listener already registered is not added again.
	 */
	public static void registerHarassListener(OnHarassListener listener) {
		if (!sListeners.contains(listener)) {
			sListeners.add(listener);
		}
	}

	public static void unregisterHarassListener(OnHarassListener listener) {
		sListeners.remove(listener);
	}

	/**
	 * True when the number is in the blacklist (0) or the whitelist (1); the number must match
	 * exactly.
	 */
	public boolean hasExist(int list, String number) {
		Uri uri = list == 0 ? CONTENT_URI_HARASSBLACK : CONTENT_URI_HARASSWHITE;
		Cursor c = mContext.getContentResolver().query(uri, null, "number = ?", new String[] { number }, null);
		boolean isExist = c.getCount() > 0;
		c.close();
		return isExist;
	}

	/**
	 * Records an intercepted message as an unread received one, then tells the listeners.
	 */
	public void addSMS(SmsMessage message) {
		ContentValues value = new ContentValues();
		value.put("number", message.getDisplayOriginatingAddress());
		value.put("date", String.valueOf(message.getTimestampMillis()));
		value.put("body", message.getDisplayMessageBody());
		value.put("read", 0);
		value.put("type", Telephony.Sms.MESSAGE_TYPE_INBOX);
		mContext.getContentResolver().insert(CONTENT_URI_HARASSSMS, value);
		for (OnHarassListener listener : sListeners) {
			listener.onHarassChangeListener();
		}
	}

	/**
	 * The rows of "calllog" (intercepted calls) or "msglog" (intercepted messages) whose type is
	 * the given one; type 0 counts them all.
	 */
	public int getCount(String log, int type) {
		Uri uri = "calllog".equals(log) ? CONTENT_URI_HARASSCALL : CONTENT_URI_HARASSSMS;
		String selection = type == 0 ? null : "type = ?";
		String[] selectionArgs = type == 0 ? null : new String[] { String.valueOf(type) };
		Cursor c = mContext.getContentResolver().query(uri, null, selection, selectionArgs, null);
		int count = c.getCount();
		c.close();
		return count;
	}
}
