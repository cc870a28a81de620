/*
 * Settings screen for the privacy feature, built from two lists and a feedback row. The top list
 * changes the unlock password and the recovery question, switches the fake entry on or off, and
 * opens the fake-entry setup. The bottom list offers update check, about and share. The fake-entry
 * switch is written to shared preferences as soon as it is tapped. Other parts are told through
 * PrivacyFakeEnter.onChange only when the screen is left with the switch in a different state from
 * the one it had when the screen opened.
 */
package com.talvirio.privacyprotection.ui.privacyprotection;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.version.stat.utils.CheckVersionUtil;
import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.ui.setting.FeedbackActivity;
import com.talvirio.privacyprotection.ui.widget.CheckBoxView;
import com.talvirio.privacyprotection.ui.widget.CustomDialog;
import com.talvirio.privacyprotection.ui.widget.HeaderView;
import com.talvirio.privacyprotection.util.DataMethod;
import com.talvirio.privacyprotection.util.SharedPreferenceUtil;
import com.talvirio.privacyprotection.util.privacyprotection.PrivacyFakeEnter;
import com.talvirio.privacyprotection.util.setting.SettingManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the top list only; the bottom list and the feedback row get their
 * own anonymous listeners in onCreate and initData.
 */
public class PrivacySetting extends Activity implements android.widget.AdapterView.OnItemClickListener {

	SettingAdapter adapter;
	/**
	 * Live state of the fake-entry switch; row 2's checkbox and row 3's text colour are drawn from
	 * it.
	 */
	boolean isFakeOpen;
	/**
	 * Switch state read from preferences at creation, kept so that changeMainActivity can tell
	 * whether the user changed it.
	 */
	boolean isOriginalFakeOpen;
	/**
	 * True when a fake-entry name is stored; refreshed at creation and whenever the switch is
	 * turned on.
	 */
	boolean hasSetFake;
	ListView listView;
	String[] itemStrings;

	String[] itemRealStrings;
	String[] itemRealStringsDes;
	String[] itemExtendString;
	String[] itemExtendStringDes;

	String[] itemStrings_;
	PrivacyFakeEnter privacyFake;
	/**
	 * Icons for rows flagged as toggle items, indexed by list position.
	 */
	Integer[] itemIcon = {R.drawable.phonewrap, R.drawable.notification, R.drawable.perm};
	/**
	 * Icons for the bottom list, indexed by position, so that list can hold at most three rows.
	 */
	Integer[] itemExtendIcon = {R.drawable.update, R.drawable.about, R.drawable.share};
	int itemLength = 3;

	private ListView listViewOther;
	private List<SettingItem> listDataOther;

	private SettingItemAdapter adapterOther;

	/**
	 * Holds only the latest spinner from showProgressDialog, which is what onDestroy dismisses.
	 */
	ProgressDialog		progressDialog;
	SettingManager		settingManager;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_setting);
        privacyFake = PrivacyFakeEnter.getInstance(this);
        // The top list's adapter keeps this array; later reassignments of itemStrings do not
        // change what it shows.
        itemStrings = DataMethod.getStringArray(this, R.array.privacy_setting_list);
        listView = (ListView) findViewById(R.id.privacy_setting_list);
        adapter = new SettingAdapter(this, itemStrings);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Snapshot the stored switch state, then start the live state from the same value.
        isOriginalFakeOpen = getSwitchState();
        isFakeOpen = isOriginalFakeOpen;
        hasSetFake = hadFakeSetting();
    	HeaderView headerView = (HeaderView)findViewById(R.id.privacy_setting_header);
    	headerView.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener()
    	{
			@Override
			public void OnHeaderClick(View v, int option)
			{
				switch(option)
				{
				case HeaderView.HEADER_BACK:
					changeMainActivity();
					break;
				}
			}
    	});
	    	
		// initData creates adapterOther, so it has to run before the bottom list's setAdapter call
		// below.
		initData();
		
		listViewOther = (ListView) findViewById(R.id.updateShareAbout);
		listViewOther.setAdapter(adapterOther);		
		listViewOther.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{


			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if( parent.getId() == R.id.updateShareAbout )
				{
					// Positions follow the order of the setting_extra array built in initData: 0
					// update, 1 about, 2 share.
					if( position == 0 )
						update();
					else if (position == 1)
						about();
					else if (position == 2)
						share();
				}
				
			}
		});
    }
	
	private void initData()
	{
		listDataOther = new ArrayList<SettingItem>();
		settingManager = SettingManager.getInstance(this);
		// Replaces the field only; the top list still shows the resource array handed to its
		// adapter in onCreate.
		itemStrings = settingManager.getItem();
		itemRealStrings = getResources().getStringArray(R.array.setting);
		itemExtendString = getResources().getStringArray(R.array.setting_extra);
		itemRealStringsDes = getResources().getStringArray(R.array.setting_des);
		itemExtendStringDes = getResources().getStringArray(R.array.setting_extra_des);

		// The description array is read with the same index, so it needs at least as many entries
		// as setting_extra. Every row is created without a toggle, so each one takes its icon from
		// itemExtendIcon.
		for (int i = 0, length=itemExtendString.length; i < length; i++)
			listDataOther.add(new SettingItem(false, false, itemExtendString[i], itemExtendStringDes[i]));		
		adapterOther = new SettingItemAdapter(PrivacySetting.this, listDataOther, false);
		
		RelativeLayout feedbackLayout = (RelativeLayout)findViewById(R.id.feedback);
		feedbackLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				feedback();
			}
		});


	}

	private void feedback()
	{
		Intent intent = new Intent(PrivacySetting.this, FeedbackActivity.class);
		startActivity(intent);
	}

	/**
	 * Adapter for the top list: plain text rows over a string array, with two rows whose looks
	 * depend on isFakeOpen.
	 */
	class SettingAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private String[] listData;
        Context context;
        public SettingAdapter(Context context, String[] listData) {
       	 mInflater = LayoutInflater.from(context);
       	 this.context = context;
       	 this.listData = listData;
        }      
        @Override
        public int getCount() {
       	 return listData.length;
        }
        @Override
        public Object getItem(int position) {
       	 return listData[position];
        }
        @Override
        public long getItemId(int position) {
       	 return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
       	 ViewHolder holder;
       	 if (convertView == null) {
       		 holder = new ViewHolder();
       		 convertView = mInflater.inflate(R.layout.privacy_setting_item, null);
       		 holder.mText = (TextView) convertView.findViewById(R.id.itemtext);
       		 holder.mCheckBox = (CheckBoxView) convertView.findViewById(R.id.item_check);
       		 convertView.setTag(holder);
       	 } else {
       		 holder = (ViewHolder) convertView.getTag();
       	 }       
       	 holder.mText.setText(listData[position]);
       	 // Row 2 is the fake-entry switch; it is the only row that shows a checkbox, and the box
       	 // mirrors isFakeOpen.
       	 if (position == 2) {
       		 holder.mCheckBox.setVisibility(View.VISIBLE);
       		 holder.mCheckBox.setChecked(isFakeOpen);       		 
       	 } else {
       		 holder.mCheckBox.setVisibility(View.GONE);
       	 }
			// Row 3 opens the fake-entry setup. It is greyed out while the switch is off, which
			// matches onItemClick, where it only shows a toast in that state.
			if( position == 3)
			{
				if (!isFakeOpen) 
					holder.mText.setTextColor(Color.GRAY);					
				else
					holder.mText.setTextColor(getResources().getColor(R.color.little_black));
			}			 
			return convertView;
        }
        
        private class ViewHolder {
       	 public TextView mText;
       	 public CheckBoxView mCheckBox;
        }
    }


	/**
	 * Adapter for rows that carry a title, a description and an icon, and optionally an on/off
	 * image.
	 */
	public class SettingItemAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		Context context;
		private List<SettingItem> listData;


		public SettingItemAdapter(Context context, List<SettingItem> listData, boolean isShowToggle)
		{
			mInflater = LayoutInflater.from(context);
			this.context = context;
			this.listData = listData;
		}

		@Override
		public int getCount()
		{
			return listData.size();
		}

		@Override
		public Object getItem(int position)
		{
			return listData.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.setting_item, null);
				holder.mText = (TextView) convertView.findViewById(R.id.itemtext);
				holder.mTextDes = (TextView) convertView.findViewById(R.id.itemtext_des);
				holder.imgSwitch = (ImageView) convertView.findViewById(R.id.imgswitch);
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgicon);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			SettingItem item = listData.get(position);
			holder.mText.setText(item.text);
			holder.mTextDes.setText(item.textDes);
			// Toggle rows take their icon from itemIcon and a switch image from bOpen; other rows
			// take their icon from itemExtendIcon by the same position.
			if(item.bToggleItem){
				holder.imgIcon.setImageResource(itemIcon[position]);
				if (item.bOpen)
				{
					holder.imgSwitch.setImageResource(R.drawable.toggle_open);
				}
				else
				{
					holder.imgSwitch.setImageResource(R.drawable.toggle_close);
				}
			}else{
				holder.imgIcon.setImageResource(itemExtendIcon[position]);
			}
			return convertView;
		}

		public class ViewHolder
		{
			public TextView  mText;
			public TextView  mTextDes;
			public ImageView imgSwitch;
			public ImageView imgIcon;
		}
	}
	
	/**
	 * One row of the bottom list: title, description, whether it shows a switch, and that switch's
	 * state.
	 */
	public final class SettingItem
	{
		public boolean	bOpen;
		public boolean	bToggleItem;// 是否带开关
		public String	text;
		public String	textDes;

		public SettingItem(boolean bOpen, boolean bToggleItem, String text, String textDes)
		{
			this.bOpen = bOpen;
			this.bToggleItem = bToggleItem;
			this.text = text;
			this.textDes = textDes;
		}
	}
	
	private void about(){
		View aboutView = LayoutInflater.from(this).inflate(R.layout.setting_about, null); 
		TextView versionText = (TextView)aboutView.findViewById(R.id.versiontext);
		// If the package lookup fails, the about text shows an empty version instead of aborting.
		String version="";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionText.setText(DataMethod.getString(this, R.string.phonesetting_about_version, version));
		
		TextView downloadView = (TextView)aboutView.findViewById(R.id.downtext);
		// The download line is filled with the same address string that share() uses.
		downloadView.setText(DataMethod.getString(this, R.string.phonesetting_about_download, DataMethod.getString(this, R.string.download_adress)));
		
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		customBuilder.setTitle(DataMethod.getString(this, R.string.about)).
		setContentView(aboutView).
		setPositiveButton(DataMethod.getString(this, R.string.ok), 
			new DialogInterface.OnClickListener() {
		    // The OK button has no action of its own; closing the dialog is left to the dialog.
		    public void onClick(DialogInterface dialog, int which){}
		    }
		);
		
		Dialog dialog = customBuilder.create();
		dialog.show();
	}
	
	public void showProgressDialog(String strTitle, String strMsg)
	{
		// Each call builds a new cancelable spinner and overwrites the field; an earlier one is no
		// longer reachable from here.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(strTitle);
		progressDialog.setMessage(strMsg);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}	
	
	@Override
	protected void onDestroy() {
		// the update check does not report back: its spinner goes with the screen
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDestroy();
	}

	private void update(){
		// Without a network nothing happens and no message is shown.
		if(DataMethod.isNetAvailable(this)){
			showProgressDialog(
					DataMethod.getString(this, R.string.update_check), 
					DataMethod.getString(this, R.string.update_check_wait));
			new CheckVersionUtil(this).checkVersion();
		}
	}
		
	private void share(){
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, DataMethod.getString(this, R.string.share_title));
		// The share text is the intro string followed by share_content, with the download address
		// inserted through String.format.
		String shareContent=DataMethod.getString(this, R.string.privacyprotection_share)+
				String.format(DataMethod.getString(this, R.string.share_content), 
				DataMethod.getString(this, R.string.download_adress));
		intent.putExtra(Intent.EXTRA_TEXT, shareContent);
		startActivity(Intent.createChooser(intent, DataMethod.getString(this, R.string.share)));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Every branch also requires that the click did not come from other_listview, so these
		// positions only act for the top list.
		if (position == 0 && parent.getId() != R.id.other_listview) {
			showPwdDialog();
		}
		else if (position == 1 && parent.getId() != R.id.other_listview) {
			showQuesDialog();
		}
		else if (position == 3 && parent.getId() != R.id.other_listview) {
			// The fake-entry setup can only be opened while the switch is on; otherwise the user
			// gets a toast asking to turn it on first.
			if (isFakeOpen) {				
				showFakeDialog();
			} else {
				DataMethod.showShortToast(R.string.privacy_privacy_fakeopen, PrivacySetting.this);
			}
		}
		else if (position == 2 && parent.getId() != R.id.other_listview) {
			CheckBoxView button = (CheckBoxView) view.findViewById(R.id.item_check);
			// The new state is the opposite of what the checkbox shows now. It is saved right
			// away, but PrivacyFakeEnter is only told on exit.
			isFakeOpen = !button.isChecked();
			button.setChecked(isFakeOpen);			
			saveSwitchState(isFakeOpen);
			// the fake-entry row below takes its colour from isFakeOpen
			adapter.notifyDataSetChanged();
		}

	}


	private void showPwdDialog() {
		final Dialog dialog = new Dialog(PrivacySetting.this, R.style.dialog);
		View view = View.inflate(PrivacySetting.this, R.layout.privacy_setting_pwd, null);
		dialog.setContentView(view);		
		final EditText oldET = (EditText) view.findViewById(R.id.privacy_change_pwd_old);
		final EditText newET = (EditText) view.findViewById(R.id.privacy_change_pwd_new);
		final EditText newAgainET = (EditText) view.findViewById(R.id.privacy_change_pwd_new_again);
		DataMethod.setKeyboard(oldET);
		DataMethod.setKeyboard(newET);
		DataMethod.setKeyboard(newAgainET);
		Button okBtn = (Button) view.findViewById(R.id.privacy_edit_contact_ok);
		Button cancelBtn = (Button) view.findViewById(R.id.privacy_edit_contact_cancel);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldPwd = oldET.getText().toString().trim();
				String newPwd = newET.getText().toString().trim();
				String newAgainPwd = newAgainET.getText().toString().trim();
				// The stored value is a hash made by DataMethod.hashPassword; it is null if no
				// password has been saved yet.
				String passwd = getSharedPreferences(getPackageName(),
		                MODE_PRIVATE).getString(
	                "privacy_passwd", null);
				// Checks run in order and stop at the first failure. A wrong old password only
				// clears the old field, while a mismatch between the two new entries clears both
				// of them.
				if (oldPwd.equals("")) {
					oldET.setError(DataMethod.getString(PrivacySetting.this, R.string.privacy_newpwd_input_null));
				} else if (!DataMethod.checkPassword(oldPwd, passwd)) {
					DataMethod.showShortToast(R.string.privacy_oldpwd_wrong, PrivacySetting.this);
					oldET.setText("");
				} else if (newPwd.equals("")) {
					newET.setError(DataMethod.getString(PrivacySetting.this, R.string.privacy_newpwd_input_null));
				}else if(newPwd.length()<6){
					newET.setError(getString(R.string.password_lengthlimit_min));
				}else if(newPwd.length()>8){
					newET.setError(getString(R.string.password_lengthlimit_max));
				} else if (newAgainPwd.equals("")) {
					newAgainET.setError(DataMethod.getString(PrivacySetting.this, R.string.privacy_newpwd_input_null));
				}else if (!newPwd.equals(newAgainPwd)) {
					DataMethod.showShortToast(R.string.privacy_newpwd_input_different, PrivacySetting.this);
					newET.setText("");
					newAgainET.setText("");
				} else {

						SharedPreferences prefsLocal = PrivacySetting.this.getSharedPreferences(
				                getPackageName(), MODE_PRIVATE);
			            // The new password is stored hashed under the same key that the
			            // old-password check reads, and commit writes it before the dialog closes.
			            SharedPreferences.Editor ed = prefsLocal.edit();
			            ed.putString("privacy_passwd", DataMethod.hashPassword(newPwd));
			            ed.commit();

						dialog.dismiss();
						DataMethod.showShortToast(R.string.privacy_modifypwd_sucess, PrivacySetting.this);
				}

			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}



	private void showQuesDialog() {
		final Dialog dialog = new Dialog(PrivacySetting.this, R.style.dialog);
		View view = View.inflate(PrivacySetting.this, R.layout.privacy_setting_que, null);
		dialog.setContentView(view);		
		final EditText queET = (EditText) view.findViewById(R.id.privacy_change_que_new);
		// The current question and answer are shown only as hints, so the fields start empty and
		// both must be typed again.
		queET.setHint(SharedPreferenceUtil.getStringPref(PrivacySetting.this,
				"privacy_pwd_question", ""));
		final EditText ansET = (EditText) view.findViewById(R.id.privacy_change_anw_new);
		ansET.setHint(SharedPreferenceUtil.getStringPref(PrivacySetting.this,
				"privacy_pwd_anwser", ""));
		Button okBtn = (Button) view.findViewById(R.id.privacy_edit_contact_ok);
		Button cancelBtn = (Button) view.findViewById(R.id.privacy_edit_contact_cancel);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String que = queET.getText().toString().trim();
				String ans = ansET.getText().toString().trim();
				// Neither value may be empty after trimming; on success both are overwritten
				// together.
				if (que.equals("")) {
					queET.setError(DataMethod.getString(PrivacySetting.this, R.string.privacy_newpwd_input_null));
				} else if (ans.equals("")) {
					ansET.setError(DataMethod.getString(PrivacySetting.this, R.string.privacy_newpwd_input_null));
				} else {
					SharedPreferenceUtil.setStringPref(PrivacySetting.this,
							"privacy_pwd_question", que);
					SharedPreferenceUtil.setStringPref(PrivacySetting.this,
							"privacy_pwd_anwser", ans);
					dialog.dismiss();
					DataMethod.showShortToast(R.string.privacy_setting_reset_que_sucess, PrivacySetting.this);
				}
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	@Override	
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
        // A repeat count of 0 restricts this to the first event of a press, so a held key does not
        // call changeMainActivity again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)	{
        	changeMainActivity();
        }	
    // changeMainActivity already calls finish(), and false is returned without passing the event
    // to super.
    return false;	
			
    }
	
	private void changeMainActivity(){
		// Toggling the switch twice returns it to its original value, so no change is reported
		// even though the preference was written twice.
		if (isFakeOpen != isOriginalFakeOpen) {
			privacyFake.onChange(isFakeOpen);
		}
		// The header's back button and the hardware back key both leave the screen through this
		// method.
		finish();
	}
	
	private void saveSwitchState(boolean state){		
		// Written at once, so the stored state follows every tap even if the screen is later
		// closed without going through changeMainActivity.
		SharedPreferenceUtil.setBooleanPref(PrivacySetting.this,
				"privacy_fake_switch", state);
		if(state){
			// Turning the switch on warns the user when no fake-entry name is stored yet, though
			// the switch stays on. Turning it off leaves hasSetFake as it was.
			hasSetFake = hadFakeSetting();
			if(!hasSetFake){
				DataMethod.showShortToast(R.string.privacy_setting_fakepwd_not_hassetting, this);
			}else{
				DataMethod.showShortToast(R.string.privacy_setting_fakepwd_open_success, this);
			}
		}else{
			DataMethod.showShortToast(R.string.privacy_setting_fakepwd_close_success, this);
		}
	}
	
	private boolean getSwitchState(){
		return SharedPreferenceUtil.getBooleanPref(PrivacySetting.this,
				"privacy_fake_switch", false);
	}
	
	private boolean hadFakeSetting(){
		// A fake entry counts as set up when a non-empty privacy_name is stored; a missing key
		// reads as "" and gives false.
		String name = SharedPreferenceUtil.getStringPref(PrivacySetting.this,
				"privacy_name", "");		
		return !name.equals("");
	}
	
	private void showFakeDialog(){		
		// The setup screen is started from the application context rather than from this activity.
		Intent intent = new Intent(PrivacySetting.this.getApplicationContext(), PrivacySetFakeEnter.class);
		startActivity(intent);
	}		
}
