/*
 * Shows the app's private call log, newest first, with each number matched to a name from the
 * app's private contacts provider. initCallLogList refills the shared mCallList, and initViews
 * hands that list to a CallLogAdapter that builds one row per entry. A ContentObserver is
 * registered in onCreate and unregistered in onDestroy. It re-runs the query and notifies the
 * adapter whenever the call-log URI or anything under it changes.
 */
package com.talvirio.privacyprotection.ui.privacyprotection;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog.Calls;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.ui.widget.SimpleBaseAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PrivacyMsgCallLog extends Activity implements AdapterView.OnItemClickListener
{

	private static final Uri CONTENT_URI_PRICALLLOG = Uri
			.parse("content://com.talvirio.privacyprotection/pricalllog");
	private static final Uri CONTENT_URI_PRICONTACTS = Uri
			.parse("content://com.talvirio.privacyprotection/pricontacts");

	private ListView mCallLogListView;

	/**
	 * The list is cleared and refilled in place rather than replaced, so the object passed to the
	 * adapter in initViews is the one that gets updated.
	 */
	private List<ContentValues> mCallList = new ArrayList<ContentValues>();

	private final Object mLock = new Object();
	private ContentObserver mObserver;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_msg_calllog);
		// The list is filled before initViews, so the adapter starts with the current rows.
		initCallLogList();
		initViews();
		mObserver = new CallLogObserver(new Handler());
		// Passing true also reports changes to URIs below the call-log path.
		getContentResolver().registerContentObserver(CONTENT_URI_PRICALLLOG, true, mObserver);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mObserver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{

	}

	/**
	 * 初始化通话记录列表
	 */
	private void initCallLogList()
	{
		mCallList.clear();
		Cursor cursor = this.getContentResolver().query(CONTENT_URI_PRICALLLOG, null, null, null,
				"date desc");
		while (cursor.moveToNext())
		{
			String number = cursor
					.getString(cursor.getColumnIndex("number"));
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			// Each call row is joined to contacts by exact number and yields one entry per
			// matching contact. A number with no contact row is therefore left out, and one with
			// two contact rows appears twice.
			Cursor c = getContentResolver().query(CONTENT_URI_PRICONTACTS, null,
					"number == ?", new String[] { number }, null);
			while (c.moveToNext())
			{
				String name = c.getString(c.getColumnIndex("name"));
				ContentValues value = new ContentValues();
				value.put("name", name);
				value.put("number", number);
				value.put("type", type);
				value.put("date", date);
				mCallList.add(value);
			}
			c.close();
		}
		cursor.close();
	}

	/**
	 * 初始化控件
	 */
	private void initViews()
	{
		mCallLogListView = (ListView) findViewById(R.id.privacy_main_calllog);
		mCallLogListView.setAdapter(new CallLogAdapter(this, mCallList));
		mCallLogListView.setOnItemClickListener(this);
	}

	private class CallLogAdapter extends SimpleBaseAdapter<ContentValues>
	{

		public CallLogAdapter(Context context, List<ContentValues> list)
		{
			super(context, list);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			ContentValues value = mList.get(position);
			// The recycled view is ignored and a fresh row is inflated each time, so no icon or
			// text carries over from another row.
			LinearLayout layout = (LinearLayout) mLI.inflate(R.layout.privacy_msg_calllog_item,
					null);

			// 联系人姓名
			TextView nameTV = (TextView) layout.findViewById(R.id.privacy_main_calllog_item_name);
			if (value.getAsString("name") != null)
			{
				nameTV.setText(value.getAsString("name"));
			}
			else
			{
				nameTV.setText(value.getAsString("number"));
			}

			// 日期时间
			TextView dateTV = (TextView) layout.findViewById(R.id.privacy_main_calllog_item_time);
			// Dates are shown as month-day and 24-hour hour:minute in the device's local time
			// zone, wrapped in brackets.
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
			Date date = new Date(value.getAsLong("date"));
			dateTV.setText(String.format("[%s]", sdf.format(date)));

			// 图标显示类型
			ImageView typeView = (ImageView) layout.findViewById(R.id.privacy_main_calllog_item_type);
			int type = value.getAsInteger("type");
			// Types other than incoming, outgoing and missed leave the icon unset.
			switch (type)
			{
				case Calls.INCOMING_TYPE:
					typeView.setImageResource(R.drawable.call_log_type_incoming);
					break;

				case Calls.OUTGOING_TYPE:
					typeView.setImageResource(R.drawable.call_log_type_outgoing);
					break;

				case Calls.MISSED_TYPE:
					typeView.setImageResource(R.drawable.call_log_type_missed);
					break;

				default:
					break;
			}
			return layout;
		}
	}

	private class CallLogObserver extends ContentObserver
	{

		public CallLogObserver(Handler handler)
		{
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange)
		{
			// The Handler was created on the main thread in onCreate, so onChange runs there and
			// the list is rebuilt before the adapter is notified.
			synchronized (mLock)
			{
				initCallLogList();
				((CallLogAdapter) mCallLogListView.getAdapter()).notifyDataSetChanged();
			}
		}
	}

}
