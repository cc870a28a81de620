/*
 * Shows one row per private contact holding that contact's newest message from the private message
 * log, and lets the user open, call, delete or restore that conversation. The list is rebuilt by
 * initMsgLogList on every resume and whenever the private log changes, through the registered
 * content observer. mMsgList is the same list instance the adapter renders, so it is cleared and
 * refilled in place and then the adapter is notified. Row taps and long-presses both record the
 * chosen row in mPosition, which the popup menu handler and restoreToMessaging read later.
 */
package com.talvirio.privacyprotection.ui.privacyprotection;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.ui.widget.CustomDialog;
import com.talvirio.privacyprotection.ui.widget.PopupMenu;
import com.talvirio.privacyprotection.ui.widget.SimpleBaseAdapter;
import com.talvirio.privacyprotection.util.DataMethod;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PrivacyMsgMessaging extends Activity implements AdapterView.OnItemClickListener, PopupMenu.OnPopupMenuClickListener {
	private ListView mMsgLogListView;
	/**
	 * Filled only by initMsgLogList and shared with MsgLogAdapter; replacing this reference
	 * instead of refilling it would leave the adapter showing a stale list.
	 */
	private List<ContentValues> mMsgList = new ArrayList<ContentValues>();
	
	private static final Uri CONTENT_URI_PRICONTACTS = Uri.parse("content://com.talvirio.privacyprotection/pricontacts");
	private static final Uri CONTENT_URI_PRIMSGLOG = Uri.parse("content://com.talvirio.privacyprotection/primsglog");
	
	/**
	 * Every popup item is added under this one group, so OnPopupMenuClick tells actions apart only
	 * by menuId.
	 */
	private static final int MENU_GROUP_MSG_HANDLE = 0;
	
	/**
	 * These ids are matched against the menuId passed to OnPopupMenuClick.
	 */
	private static final int MENU_MSG_HANDLE_SEE = 0;
	private static final int MENU_MSG_HANDLE_REPLY = 1;
	private static final int MENU_MSG_HANDLE_CALL = 2;
	private static final int MENU_MSG_HANDLE_DELETE = 3;
	private static final int MENU_MSG_HANDLE_RESTORE = 4;
	
	/**
	 * Serialises rebuilds of mMsgList from onResume and from the observer callback.
	 */
	private final Object mLock = new Object();
	
	/**
	 * Row index of the last tapped or long-pressed item; the popup actions use it to pick the
	 * entry in mMsgList.
	 */
	private int mPosition;
	private ContentObserver mObserver;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_msg_messaging);
		
		initViews();
		mObserver = new PrivacyMsgLogObserver(new Handler());
		// notifyForDescendants is true, so changes to any URI under the private log path also
		// trigger a rebuild; onDestroy unregisters the observer.
		getContentResolver().registerContentObserver(CONTENT_URI_PRIMSGLOG, true, mObserver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mObserver);
	}
	
	private void initViews() {
		mMsgLogListView = (ListView) findViewById(R.id.privacy_main_msg);
		mMsgLogListView.setAdapter(new MsgLogAdapter(PrivacyMsgMessaging.this, mMsgList));
		mMsgLogListView.setOnItemClickListener(this);
		mMsgLogListView.setOnCreateContextMenuListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds on every return to the screen, for example after coming back from the compose
		// screen, so new or read messages show up.
		initMsgLogList();
		((SimpleBaseAdapter<?>) mMsgLogListView.getAdapter()).notifyDataSetChanged();
	}
	
	private void initMsgLogList() {
		synchronized(mLock) {
			mMsgList.clear();
			// Walks every private contact and runs one log query per contact.
			Cursor contactsCursor = getContentResolver().query(CONTENT_URI_PRICONTACTS, null, null, null, null);
			while(contactsCursor.moveToNext()) {
				String number = contactsCursor.getString(contactsCursor.getColumnIndex("number"));
				String name = contactsCursor.getString(contactsCursor.getColumnIndex("name"));
				// Matches the bare number and the same number with "+86" in front, newest first.
				// For a contact "555" this finds addresses "555" and "+86555".
				Cursor c = getContentResolver().query(CONTENT_URI_PRIMSGLOG, null, "address IN (?, ?)", new String[] {number, "+86" + number}, "date desc");
				// Only the first row, which is the newest message, is kept; a contact with no
				// logged messages gets no row at all.
				if(c.moveToNext()) {
					long date = c.getLong(c.getColumnIndex("date"));
					String body = c.getString(c.getColumnIndex("body"));
					int read = c.getInt(c.getColumnIndex("read"));
					int type = c.getInt(c.getColumnIndex("type"));
					ContentValues value = new ContentValues();
					value.put("name", name);
					value.put("number", number);
					value.put("date", date);
					value.put("body", body);
					value.put("read", read);
					value.put("type", type);
					mMsgList.add(value);
				}
				c.close();
			}
			contactsCursor.close();
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Recorded for the popup handler, although a plain tap goes straight to the compose
		// screen.
		mPosition = position;
		Intent i = new Intent(PrivacyMsgMessaging.this, ComposeMessageActivity.class);
		i.putExtra("number", mMsgList.get(position).getAsString("number"));
		i.putExtra("name", mMsgList.get(position).getAsString("name"));
		startActivity(i);
	}
	
	private void showMsgHandleMenu() {
		// The popup is built from a string array, so the order of that array has to line up with
		// the MENU_MSG_HANDLE_* ids.
		String[] msgMenu = getResources().getStringArray(R.array.privacy_msg_messaging_menu);
		PopupMenu privacyPopUpMenu = new PopupMenu(this);
		privacyPopUpMenu.setHeaderTitle(R.string.privacy_contacts_add_menu_title);
		for(String menu : msgMenu) {
			privacyPopUpMenu.addItem(MENU_GROUP_MSG_HANDLE, menu);
		}
		privacyPopUpMenu.setOnPopupMenuClickListener(this);
		privacyPopUpMenu.show();
	}
	
	private void restoreToMessaging() {
		String number = mMsgList.get(mPosition).getAsString("number");
		// No sort order is given, so every row for both address forms is copied regardless of
		// date.
		Cursor c = getContentResolver().query(CONTENT_URI_PRIMSGLOG, null, "address IN (?, ?)", new String[] {number, "+86" + number}, null);
		while(c.moveToNext()) {
			ContentValues value = new ContentValues();
			value.put("address", c.getString(c.getColumnIndex("address")));
			value.put("date", c.getLong(c.getColumnIndex("date")));
			value.put("body", c.getString(c.getColumnIndex("body")));
			value.put("read", c.getInt(c.getColumnIndex("read")));
			value.put("type", c.getInt(c.getColumnIndex("type")));
			// Each message keeps its stored address, date, read flag and type when it goes back
			// into the system SMS store.
			getContentResolver().insert(Telephony.Sms.CONTENT_URI, value);
		}
		c.close();
		// Runs only after all rows have been read and copied. The delete changes the private log,
		// so the observer rebuilds the list and the restored contact's row disappears.
		getContentResolver().delete(CONTENT_URI_PRIMSGLOG, "address IN (?, ?)", new String[] {number, "+86" + number});
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// the menu acts on the long-pressed row
		mPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		// The platform ContextMenu is left empty and a custom popup is shown instead.
		showMsgHandleMenu();
	}

	public void OnPopupMenuClick(View parent, int menuGroupId, int menuId) {
		switch(menuGroupId) {
		case MENU_GROUP_MSG_HANDLE:
			// Fetched before the action switch, so mPosition must still point at a valid row of
			// mMsgList.
			ContentValues value = mMsgList.get(mPosition);
			switch(menuId) {
			case MENU_MSG_HANDLE_CALL:
				// ACTION_CALL dials at once rather than opening the dialer.
				Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + value.getAsString("number")));
				startActivity(intentCall);
				break;
			case MENU_MSG_HANDLE_SEE:
				// viewing opens the conversation, same as reply
			case MENU_MSG_HANDLE_REPLY:
				Intent i = new Intent(PrivacyMsgMessaging.this, ComposeMessageActivity.class);
				i.putExtra("number", value.getAsString("number"));
				i.putExtra("name", value.getAsString("name"));
				startActivity(i);
				break;
			case MENU_MSG_HANDLE_DELETE:
				deleteMessaging(value);
				break;
			case MENU_MSG_HANDLE_RESTORE:
				restoreToMessaging();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
	
	private void deleteMessaging(final ContentValues value) {
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		customBuilder.setTitle(R.string.delete)
		.setMessage(R.string.delete_message)
		.setNegativeButton(DataMethod.getString(this, R.string.cancel), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				})
		.setPositiveButton(DataMethod.getString(this, R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Deletes every message for both address forms of the contact; the
						// observer then rebuilds the list, so no manual refresh is done here.
						getContentResolver().delete(CONTENT_URI_PRIMSGLOG, "address IN (?, ?)", new String[] {value.getAsString("number"), "+86" + value.getAsString("number")});
					}
				});
			Dialog dialog = customBuilder.create();
			dialog.show();
	}
	
	/**
	 * Renders mMsgList rows, with the list reached through the mList field set by the base
	 * constructor.
	 */
	private class MsgLogAdapter extends SimpleBaseAdapter<ContentValues> {

		public MsgLogAdapter(Context context, List<ContentValues> list) {
			super(context, list);
		}

		public View getView(int location, View convertView, ViewGroup parent) {
			ContentValues value = mList.get(location);
			int type = value.getAsInteger("type");
			
			LinearLayout linearLayout = (LinearLayout) mLI.inflate(R.layout.privacy_msg_messaging_item, null);

			ImageView typeIV = (ImageView) linearLayout.findViewById(R.id.privacy_main_msglog_item_type);
			// The unread icon is shown only for unread messages whose type is not an outgoing
			// folder, so unread flags on sent or queued messages are ignored.
			if(value.getAsInteger("read") == 0 && !Telephony.Sms.isOutgoingFolder(type)) {
				typeIV.setImageResource(R.drawable.privacy_sms_unread);
			} else {
				typeIV.setImageResource(R.drawable.privacy_sms_read);
			}
			
			TextView nameTV = (TextView) linearLayout.findViewById(R.id.privacy_main_msglog_item_name);
			String name = value.getAsString("name");
			// Falls back to the raw number when the contact row has no name.
			if(name != null) {
				nameTV.setText(name);
			} else {
				nameTV.setText(value.getAsString("number"));
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
			// The body is prefixed with a bracketed timestamp, for example "[03-05 14:07]Hello".
			String date = String.format("[%s]", sdf.format(new Date(value.getAsLong("date"))));
			
			String body = value.getAsString("body");
			TextView bodyTV = (TextView) linearLayout.findViewById(R.id.privacy_main_msglog_item_body);
			bodyTV.setText(date + body);
			
			return linearLayout;
		}
	}
	
	private class PrivacyMsgLogObserver extends ContentObserver {

		/**
		 * The Handler is created in onCreate on the main thread, so onChange runs on the UI thread
		 * and can touch the adapter directly.
		 */
		public PrivacyMsgLogObserver(Handler handler) {
			super(handler);
		}
		
		@Override
		public void onChange(boolean selfChange) {
			// Rebuilds the list the same way onResume does after any change to the private log,
			// including this screen's own deletes and restores.
			initMsgLogList();
			((SimpleBaseAdapter<?>) mMsgLogListView.getAdapter()).notifyDataSetChanged();
		}
		
	}
}
