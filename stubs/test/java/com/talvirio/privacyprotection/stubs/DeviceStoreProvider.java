// Stand-in, for tests and runs only, for the device's own stores that Robolectric lacks: the SMS
// store (content://sms, content://sms/inbox), the call log (content://call_log/calls) and the
// contacts' phones (content://com.android.contacts/data/phones), in an in-memory SQLite database.
// Register one instance for all three authorities, e.g.
// Robolectric.setupContentProvider(DeviceStoreProvider.class, DeviceStoreProvider.AUTHORITIES).
package com.talvirio.privacyprotection.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceStoreProvider extends ContentProvider {

	/** The authorities it serves, in the form ProviderInfo.authority takes. */
	public static final String AUTHORITIES = "sms;call_log;com.android.contacts";

	/** Telephony.Sms.MESSAGE_TYPE_INBOX, the rows content://sms/inbox shows. */
	private static final int TYPE_INBOX = 1;

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		// Telephony.Sms columns
		mDb.execSQL("CREATE TABLE sms (_id integer primary key autoincrement, thread_id integer,"
				+ " address text, date integer, body text, read integer DEFAULT 0, type integer)");
		// CallLog.Calls columns
		mDb.execSQL("CREATE TABLE calls (_id integer primary key autoincrement, number text,"
				+ " type integer, date integer)");
		// ContactsContract.CommonDataKinds.Phone columns
		mDb.execSQL("CREATE TABLE phones (_id integer primary key autoincrement, "
				+ ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " text, "
				+ ContactsContract.CommonDataKinds.Phone.NUMBER + " text)");
		return true;
	}

	/** The table a URI names; throws for a URI the app does not use. */
	private static String table(Uri uri) {
		String path = uri.getAuthority() + "/" + String.join("/", uri.getPathSegments());
		switch (path) {
		case "sms/":
		case "sms/inbox":
			return "sms";
		case "call_log/calls":
			return "calls";
		case "com.android.contacts/data/phones":
			return "phones";
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	private static boolean isInbox(Uri uri) {
		return "sms".equals(uri.getAuthority()) && "inbox".equals(uri.getLastPathSegment());
	}

	/** Narrows the selection to the inbox rows when the URI is content://sms/inbox. */
	private static String where(Uri uri, String selection) {
		if (!isInbox(uri)) {
			return selection;
		}
		return selection == null ? "type = ?" : "(" + selection + ") AND type = ?";
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (!isInbox(uri)) {
			return selectionArgs;
		}
		List<String> args = selectionArgs == null ? new ArrayList<String>()
				: new ArrayList<String>(Arrays.asList(selectionArgs));
		args.add(String.valueOf(TYPE_INBOX));
		return args.toArray(new String[0]);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mDb.query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null,
				sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		if (isInbox(uri)) {
			row.put("type", TYPE_INBOX);
		}
		long id = mDb.insert(table(uri), null, row);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDb.update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
