/*
 * Shows a settings list loaded from a string array, and opens a change-password dialog from any
 * row. The dialog checks the three inputs in a fixed order and shows a toast for the first
 * failure. When every check passes it stores a hash of the new password in the package-named
 * shared preferences under "privacy_passwd". The adapter reads mSettingList directly, which is
 * filled before the views are built.
 */
package com.talvirio.privacyprotection.ui.privacyprotection;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.ui.widget.HeaderView;
import com.talvirio.privacyprotection.ui.widget.SimpleBaseAdapter;
import com.talvirio.privacyprotection.util.DataMethod;

import java.util.ArrayList;
import java.util.List;

public class PrivacyMsgSetting extends Activity implements HeaderView.OnHeaderClickListener, AdapterView.OnItemClickListener {
	private List<String> mSettingList = new ArrayList<String>();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_msgsetting);
		
		// initList runs before initViews so the adapter already has the items when the list view
		// is first drawn.
		initList();
		initViews();
	}
	
	private void initList() {
		// Copies the array entries into mSettingList in order; the row order on screen follows the
		// resource.
		String[] tmpList = getResources().getStringArray(R.array.privacy_msgsetting_list);
		for(String s : tmpList) {
			mSettingList.add(s);
		}
	}
	
	private void initViews() {
		HeaderView header = (HeaderView) findViewById(R.id.privacy_setting_header);
		header.setOnHeaderClickListener(this);
		
		ListView settingList = (ListView) findViewById(R.id.privacy_setting_list);
		settingList.setAdapter(new PrivacySettingListAdapter(PrivacyMsgSetting.this, mSettingList));
		settingList.setOnItemClickListener(this);
	}

	public void OnHeaderClick(View v, int option) {
		switch(option) {
		case HeaderView.HEADER_BACK:
			finish();
			break;
		default:
			break;
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is ignored, so every row opens the same password dialog.
		showChangePwdDialog();
	}
	
	private void showChangePwdDialog() {
		final Dialog dialog = new Dialog(PrivacyMsgSetting.this, R.style.dialog);
		View convertView = View.inflate(PrivacyMsgSetting.this, R.layout.privacy_change_pwd, null);
		dialog.setContentView(convertView);
		
		final EditText oldET = (EditText) convertView.findViewById(R.id.privacy_change_pwd_old);
		final EditText newET = (EditText) convertView.findViewById(R.id.privacy_change_pwd_new);
		final EditText newAgainET = (EditText) convertView.findViewById(R.id.privacy_change_pwd_new_again);
		
		// The buttons are looked up with the edit-contact ids, so the privacy_change_pwd layout
		// has to declare views with those ids.
		Button okBtn = (Button) convertView.findViewById(R.id.privacy_edit_contact_ok);
		Button cancelBtn = (Button) convertView.findViewById(R.id.privacy_edit_contact_cancel);
		
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Inputs are trimmed, so whitespace-only entries count as empty and leading or
				// trailing spaces never become part of the password.
				String oldPwd = oldET.getText().toString().trim();
				String newPwd = newET.getText().toString().trim();
				String newAgainPwd = newAgainET.getText().toString().trim();
				
				// Read at click time so the check uses the stored value as it is right now; the
				// key is read with a null default.
				SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
				String passwd = pref.getString("privacy_passwd", null);
				
				// Checks run in order, empty fields, then wrong old password, then new entries
				// that differ; each failure shows a toast and returns with the dialog still open.
				if(oldPwd.equals("") || newPwd.equals("") || newAgainPwd.equals("")) {
					Toast.makeText(PrivacyMsgSetting.this,
							getResources().getString(R.string.privacy_newpwd_input_null), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The typed old password is compared with the stored hash by
				// DataMethod.checkPassword, not by plain string equality.
				if(!DataMethod.checkPassword(oldPwd, passwd)) {
					Toast.makeText(PrivacyMsgSetting.this, 
							getResources().getString(R.string.privacy_launcher_wrong_pwd), Toast.LENGTH_SHORT).show();
					return;
				}
				if(!newPwd.equals(newAgainPwd)) {
					Toast.makeText(PrivacyMsgSetting.this,
							getResources().getString(R.string.privacy_newpwd_input_different), Toast.LENGTH_SHORT).show();
					return;
				}
				SharedPreferences.Editor ed = pref.edit();
				// Only the hash from DataMethod.hashPassword is written, and commit writes it
				// synchronously before the dialog closes.
				ed.putString("privacy_passwd", DataMethod.hashPassword(newPwd));
				ed.commit();
				dialog.dismiss();
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	private class PrivacySettingListAdapter extends SimpleBaseAdapter<String> {

		public PrivacySettingListAdapter(Context context, List<String> list) {
			super(context, list);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reads mSettingList from the outer activity, which is the same list passed to the
			// constructor.
			String item = mSettingList.get(position);
			LinearLayout linearLayout = (LinearLayout) mLI.inflate(R.layout.privacy_msgsetting_item, null);
			TextView titleView = (TextView) linearLayout.findViewById(R.id.privacy_setting_item_title);
			titleView.setText(item);
			return linearLayout;
		}
	}
}
