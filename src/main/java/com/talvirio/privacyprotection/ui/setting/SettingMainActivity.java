/*
 * Builds the settings screen from two list views. One holds three on/off rows whose state is read
 * from and saved to SettingManager by index. The other holds action rows (update check, about,
 * share), which onItemClick dispatches by position. Separate rows open the private-data wipe, the
 * feedback screen and, while PromotionPage.isExpire() is false, the promotion page. Both lists are
 * sized to the total height of their rows, measured once in onCreate and reapplied in onResume. An
 * update check runs canUpdate in an AsyncTask; its result comes back as a Message to
 * handleMessage, which dismisses the progress dialog and then offers the download or reports that
 * there is no new version.
 */
package com.talvirio.privacyprotection.ui.setting;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.ui.main.BaseActivity;
import com.talvirio.privacyprotection.ui.promotion.PromotionPage;
import com.talvirio.privacyprotection.ui.view.NotificationSystem;
import com.talvirio.privacyprotection.ui.widget.CustomDialog;
import com.talvirio.privacyprotection.util.DataMethod;
import com.talvirio.privacyprotection.util.StatUpdateUtil;
import com.talvirio.privacyprotection.util.setting.SettingManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SettingMainActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, Handler.Callback {

	private ListView listView;
	private ListView listViewOther;

	private SettingAdapter adapter;
	private SettingAdapter adapterOther;

	private List<SettingItem> listData;
	private List<SettingItem> listDataOther;

	ProgressDialog progressDialog;
	/**
	 * Built with this activity as its Callback and bound to the looper of the thread that
	 * constructs the activity, so the result message from UpdateAsyncTask arrives in
	 * handleMessage.
	 */
	private Handler handler = new Handler(this);

	/**
	 * Icons for the toggle list, indexed by row position in getView; with itemLength at 3, every
	 * toggle row has one.
	 */
	Integer[] itemIcon = { R.drawable.phonewrap, R.drawable.notification,
			R.drawable.perm };
	/**
	 * Icons for the action list, also indexed by position, so R.array.setting_extra must hold no
	 * more than three entries or getView indexes past the end of this array.
	 */
	Integer[] itemExtendIcon = { R.drawable.update, R.drawable.about,
			R.drawable.share };

	String[] itemStrings;
	String[] itemRealStrings;
	String[] itemRealStringsDes;
	String[] itemExtendString;
	String[] itemExtendStringDes;

	SettingManager settingManager; 
	/**
	 * Number of toggle rows built in initData. R.array.setting and R.array.setting_des need at
	 * least this many entries, and SettingManager stores the states under the same 0..2 index.
	 */
	int itemLength = 3;

	/**
	 * These params are computed once in onCreate and reused on each resume, without measuring
	 * again.
	 */
	private ViewGroup.LayoutParams listViewHeight;
	private ViewGroup.LayoutParams listViewHeightOther;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_main);
		settingManager = SettingManager.getInstance(this); 
		// initData creates the adapters, so it must run before setAdapter below; the height
		// measurement later also needs the adapters in place.
		initData();

		listView = (ListView) findViewById(R.id.setting_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		listViewOther = (ListView) findViewById(R.id.other_listview);
		listViewOther.setAdapter(adapterOther);
		listViewOther.setOnItemClickListener(this);

		// forWeibo receives true only while the promotion has not expired; otherwise this code
		// neither shows that row nor gives it a click listener.
		forWeibo(!PromotionPage.isExpire());
		RelativeLayout privacy = (RelativeLayout) findViewById(R.id.privacy);
		privacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				privateclean();
			}
		});
		RelativeLayout feedback = (RelativeLayout) findViewById(R.id.feedback);
		feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				feedback();
			}
		});
		
		// Each row is inflated and measured through its adapter so every list can be given the
		// full height of its rows and show all of them at once.
		listViewHeight = getHeightParam(listView);
		listViewHeightOther = getHeightParam(listViewOther);
		
		setListViewHeight(listView, listViewHeight);
		setListViewHeight(listViewOther, listViewHeightOther);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (listView != null) {
			setListViewHeight(listView, listViewHeight);
			setListViewHeight(listViewOther, listViewHeightOther);
		}
	}

	private void forWeibo(boolean add) {
		if (add) {
			RelativeLayout weiboContainer = (RelativeLayout) findViewById(R.id.weibo);
			weiboContainer.setVisibility(View.VISIBLE);
			weiboContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showWeiboActivity();
				}
			});
		}
	}

	/**
	 * Toggle rows take their open state from settingManager.getSetting(i) and set bToggleItem
	 * true. Action rows start closed with bToggleItem false, which is the flag onItemClick and
	 * getView use to tell the two kinds apart.
	 */
	private void initData() {
		listData = new ArrayList<SettingItem>();
		listDataOther = new ArrayList<SettingItem>();
		itemStrings = settingManager.getItem(); 
		itemRealStrings = getResources()
				.getStringArray(R.array.setting);
		itemExtendString = getResources().getStringArray(
				R.array.setting_extra);

		itemRealStringsDes = getResources().getStringArray(
				R.array.setting_des);
		itemExtendStringDes = getResources().getStringArray(
				R.array.setting_extra_des);

		for (int i = 0; i < itemLength; i++) {
			listData.add(new SettingItem(settingManager.getSetting(i), true, itemRealStrings[i],
					itemRealStringsDes[i]));
		}
		for (int i = 0, length = itemExtendString.length; i < length; i++) {
			listDataOther.add(new SettingItem(false, false, itemExtendString[i], itemExtendStringDes[i]));
		}
		adapter = new SettingAdapter(this, listData, true);
		adapterOther = new SettingAdapter(this, listDataOther, false);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Both lists share this listener; the parent's view id tells which one was tapped.
		if (parent.getId() == R.id.setting_listview) {
			SettingItem item = listData.get(position);
			if (item.bToggleItem) {
				// Flips the state, saves it under the same position index, and updates the switch
				// image on the tapped row view directly. The list is not redrawn, but the item
				// keeps its new state, so a later getView shows it too.
				item.bOpen = !item.bOpen;
				ImageView image = (ImageView) view.findViewById(R.id.imgswitch);
				settingManager.saveSetting(position, item.bOpen);
				dealWithSetting(item.bOpen, itemRealStrings[position], image);
			}
		} else if (parent.getId() == R.id.other_listview) {
			SettingItem item = listDataOther.get(position);
			// Positions follow the order of R.array.setting_extra: 0 is the update check, 1 about
			// and 2 share; any other position does nothing.
			if (position == 0) {
				update();
			} else if (position == 1) {
				about();
			} else if (position == 2) {
				share();
			}
		}
	}

	private void showWeiboActivity() {
		Intent intent = new Intent(SettingMainActivity.this,
				PromotionPage.class);
		startActivity(intent);
	}

	/**
	 * Asks for confirmation first; only the positive button runs doPrivateClean, and the negative
	 * handler has an empty body.
	 */
	private void privateclean() {
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		customBuilder
				.setTitle(DataMethod.getString(this, R.string.delete_all))
				.setMessage(
						DataMethod.getString(this,
								R.string.phonesetting_private))
				.setNegativeButton(
						DataMethod.getString(this, R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
							}
						})
				.setPositiveButton(
						DataMethod.getString(this, R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								doPrivateClean();
							}
						});
		Dialog dialog = customBuilder.create();
		dialog.show();
	}

	/**
	 * Wipes the private data on the UI thread. It first removes the stored password, then, for
	 * each number in the private contacts, deletes matching rows from the contacts, call log and
	 * message log providers, and finally shows a toast.
	 */
	private void doPrivateClean() {
		SharedPreferences prefs = getSharedPreferences(
				this.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		// Passing null to SharedPreferences.Editor.putString removes the key, so "privacy_passwd"
		// is gone once commit returns.
		ed.putString("privacy_passwd", null);
		ed.commit();

		Uri CONTENT_URI_PRICONTACTS = Uri
				.parse("content://com.talvirio.privacyprotection/pricontacts");
		Uri CONTENT_URI_PRICALLLOG = Uri
				.parse("content://com.talvirio.privacyprotection/pricalllog");
		Uri CONTENT_URI_PRIMSGLOG = Uri
				.parse("content://com.talvirio.privacyprotection/primsglog");

		Cursor cursor = this
				.getContentResolver()
				.query(CONTENT_URI_PRICONTACTS,
						null,
						null,
						null, null);
		while (cursor.moveToNext()) {
			String number = cursor.getString(cursor
					.getColumnIndex("number"));
			// Wrapping the number in % wildcards matches any row whose value contains it; for
			// example, stored 12345 matches both 12345 and 0012345.
			String[] likeArgs = new String[] { "%" + number + "%" };
			this.getContentResolver().delete(
					CONTENT_URI_PRICONTACTS, "number LIKE ?",
					likeArgs);
			// The call log is matched on its number column and the message log on its address
			// column, each with the same pattern.
			this.getContentResolver().delete(
					CONTENT_URI_PRICALLLOG, "number LIKE ?",
					likeArgs);
			this.getContentResolver().delete(
					CONTENT_URI_PRIMSGLOG, "address LIKE ?",
					likeArgs);
		}
		cursor.close();
		DataMethod.showShortToast(R.string.phonesetting_privateclean_end,
				this);
	}

	private void feedback() {
		Intent intent = new Intent(this, FeedbackActivity.class);
		startActivity(intent);
	}

	@SuppressWarnings("unused")
	private void appRecommend() {
		if (DataMethod.isNetAvailable(this)) {
			Intent intent = new Intent(this, AppRecommendActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Builds the about dialog body: the version comes from PackageInfo.versionName and stays an
	 * empty string if the lookup throws, and the download line is formatted with the
	 * download_adress resource.
	 */
	private void about() {
		View layout = LayoutInflater.from(this).inflate(
				R.layout.setting_about, null);
		TextView versionText = (TextView) layout
				.findViewById(R.id.versiontext);
		String version = "";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionText.setText(DataMethod.getString(this,
				R.string.phonesetting_about_version, version));

		TextView downloadView = (TextView) layout
				.findViewById(R.id.downtext);
		downloadView.setText(DataMethod.getString(this,
				R.string.phonesetting_about_download,
				DataMethod.getString(this, R.string.download_adress)));

		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		customBuilder
				.setTitle(DataMethod.getString(this, R.string.about))
				.setContentView(layout)
				.setPositiveButton(
						DataMethod.getString(this, R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
		Dialog dialog = customBuilder.create();
		dialog.show();
	}

	/**
	 * Sends text/plain with a subject. The body is phonesetting_about_des followed by
	 * share_content, with its placeholder filled by the download address, and createChooser lets
	 * the user pick the target app.
	 */
	private void share() {
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("text/plain");
		email.putExtra(android.content.Intent.EXTRA_SUBJECT,
				DataMethod.getString(this, R.string.share_title));
		String shareContent = DataMethod.getString(this,
				R.string.phonesetting_about_des)
				+ String.format(DataMethod.getString(this,
						R.string.share_content), DataMethod.getString(this,
						R.string.download_adress));
		email.putExtra(Intent.EXTRA_TEXT, shareContent);
		startActivity(Intent.createChooser(email,
				DataMethod.getString(this, R.string.share)));
	}

	// ///////////////////////////更新/////////////////////////////
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The progress dialog and the task start only when isNetAvailable returns true. The task
	 * ignores the Context passed to execute and uses the application context.
	 */
	private void update() {
		if (DataMethod.isNetAvailable(this)) {
			showProgressDialog(
					DataMethod.getString(this, R.string.update_check),
					DataMethod.getString(this,
							R.string.update_check_wait));
			final UpdateAsyncTask updateTask = new UpdateAsyncTask();
			updateTask.execute(this);
		}
	}

	public void showProgressDialog(String strTitle, String strMsg) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(strTitle);
		progressDialog.setMessage(strMsg);
		progressDialog.setCancelable(true);// 设置进度条是否可以按退回键取消
		progressDialog.show();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The only sender is onPostExecute, which always attaches a bundle with a "result"
		// boolean. The dialog dismissed here is the one showProgressDialog created in update.
		Bundle data = msg.getData();
		if (data != null) {
			progressDialog.dismiss();
			boolean result = data.getBoolean("result");
			if (result) {// a newer version exists, offer the update
				createDialog();
			} else {
				DataMethod.showShortToast(R.string.update_noversion, this);
			}
		}
		// Returning false means the Handler's own handleMessage is also called after this one.
		return false;
	}

	/**
	 * The message joins the "description" of every object in StatUpdateUtil.jsonArray with
	 * newlines; for example, entries "Fixes" and "Speed" give "Fixes\nSpeed". If jsonArray is null
	 * or parsing throws before setMessage, the dialog shows no message.
	 */
	public void createDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.update_notice);
		if (StatUpdateUtil.jsonArray != null) {
			try {
				StringBuffer updateInfor = new StringBuffer();
				updateInfor.append(StatUpdateUtil.jsonArray.getJSONObject(0)
						.getString("description"));
				for (int i = 1; i < StatUpdateUtil.jsonArray
						.length(); i++) {
					updateInfor.append("\n");
					updateInfor.append(StatUpdateUtil.jsonArray
							.getJSONObject(i).getString("description"));
				}
				builder.setMessage(updateInfor.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						StatUpdateUtil suu = StatUpdateUtil
								.getInstance(getApplicationContext());
						// The download is started through the StatUpdateUtil singleton with this
						// activity, and only after that is the dialog dismissed.
						suu.startDownload(SettingMainActivity.this);
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// create the update dialog
		builder.create().show();
	}

	class UpdateAsyncTask extends AsyncTask<Context, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			// before doInBackGround run at ui-thread
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Context... params) {
			StatUpdateUtil suu = StatUpdateUtil
					.getInstance(getApplicationContext());
			if (suu.canUpdate()) {
				return true;

			} else {
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute already runs on the UI thread; it forwards the result to handleMessage
			// as a Message whose bundle holds the "result" key.
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", result);
			msg.setData(bundle);
			msg.setTarget(handler);
			handler.sendMessage(msg);
			super.onPostExecute(result);
		}
	}

	// /////////////////通知和监控处理//////////////////
	public void dealWithSetting(boolean isOpen, String item, ImageView image) {
		// Sets the switch image and shows a toast naming the row. The notification is refreshed
		// only when the row label equals the noti_setting or monitor string exactly, so the labels
		// in R.array.setting must match those resources.
		if (isOpen) {
			image.setImageResource(R.drawable.toggle_open);
			DataMethod.showShortToast(R.string.phonesetting_itemopen, item,
					this);
		} else {
			image.setImageResource(R.drawable.toggle_close);
			DataMethod.showShortToast(R.string.phonesetting_itemclose, item,
					this);
		}
		if (item.equals(DataMethod.getString(this,
				R.string.phonesetting_noti_setting))
				|| item.equals(DataMethod.getString(this,
						R.string.phonesetting_monitor))) {
			showNotification();
		}
	}
	/**
	 * Hands a message with what 0 straight to NotificationSystem.handleMessage on the current
	 * thread, without posting it to a queue.
	 */
	private void showNotification(){
		NotificationSystem notificationSystem = NotificationSystem.getInstance(this); 
		Message msg = new Message();
		msg.what = 0;
		notificationSystem.handleMessage(msg);
	}

	/**
	 * measure(0, 0) passes an UNSPECIFIED spec, so each row reports its natural height. For
	 * example, three rows of 60px with a 2px divider give 180 + 2 * 2 = 184. It returns the list's
	 * own LayoutParams object with that height, or null when the list has no adapter.
	 */
	private ViewGroup.LayoutParams getHeightParam(ListView lv) {
		ViewGroup.LayoutParams lp = null;
		SettingAdapter la = (SettingAdapter) lv.getAdapter();
		if (la != null) {
			int h = 0;
			int cnt = la.getCount();
			for (int i = 0; i < cnt; i++) {
				View item = la.getView(i, null, lv);
				item.measure(0, 0);
				h += item.getMeasuredHeight();
			}
			lp = lv.getLayoutParams();
			lp.height = h + lv.getDividerHeight() * (cnt - 1);
			return lp;
		}
		return lp;
	}
	
	/**
	 * setLayoutParams makes the view request a new layout, so the height set by getHeightParam
	 * takes effect.
	 */
	private void setListViewHeight(ListView lv, ViewGroup.LayoutParams lp) {
		lv.setLayoutParams(lp);
	}

	/**
	 * Serves both lists; the items' bToggleItem flags, not the constructor flag, decide how each
	 * row is drawn.
	 */
	public class SettingAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		Context context;

		private List<SettingItem> listData;

		public SettingAdapter(Context context, List<SettingItem> listData, boolean isShowToggle) {
			this.mInflater = LayoutInflater.from(context);
			this.context = context;
			this.listData = listData;
		}

		public int getCount() {
			return listData.size();
		}

		public Object getItem(int position) {
			return listData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given, reading its views from the ViewHolder stored in the tag;
		 * only a fresh row is inflated and looked up.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.setting_item, null);
				holder.mText = (TextView) convertView
						.findViewById(R.id.itemtext);
				holder.mTextDes = (TextView) convertView
						.findViewById(R.id.itemtext_des);
				holder.imgSwitch = (ImageView) convertView
						.findViewById(R.id.imgswitch);
				holder.imgIcon = (ImageView) convertView
						.findViewById(R.id.imgicon);				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SettingItem item = listData.get(position);
			holder.mText.setText(item.text);
			holder.mTextDes.setText(item.textDes);
			// Toggle rows draw their switch state from bOpen; action rows never set imgSwitch here
			// and take their icon from itemExtendIcon.
			if (item.bToggleItem) {
				holder.imgIcon.setImageResource(itemIcon[position]);
				if (item.bOpen) {
					holder.imgSwitch
							.setImageResource(R.drawable.toggle_open);
				} else {
					holder.imgSwitch
							.setImageResource(R.drawable.toggle_close);
				}
			} else {
				holder.imgIcon.setImageResource(itemExtendIcon[position]);
			}

			return convertView;
		}

		public class ViewHolder {
			public TextView mText;
			public TextView mTextDes;
			public ImageView imgSwitch;
			public ImageView imgIcon;
		}
	}

	/**
	 * bOpen is the current switch state, changed in place by onItemClick; bToggleItem marks rows
	 * of the toggle list.
	 */
	public final class SettingItem {
		public boolean bOpen;
		public boolean bToggleItem;
		public String text;
		public String textDes;

		public SettingItem(boolean bOpen, boolean bToggleItem, String text,
				String textDes) {
			this.bOpen = bOpen;
			this.bToggleItem = bToggleItem;
			this.text = text;
			this.textDes = textDes;
		}
	}
}
