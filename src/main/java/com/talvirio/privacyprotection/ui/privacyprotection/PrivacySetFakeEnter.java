/*
 * Lets the user set a fake name of at most LENGTH characters and pick one of the iconImages
 * drawables by tapping the icon, which cycles through them. The index shown is (clickCount +
 * beginPosition) % LENGTH, where beginPosition is the saved index loaded in initData. The finish
 * button validates the name, saves the icon index and name to shared preferences, calls
 * PrivacyFakeEnter.onChange(true) and closes the screen.
 */
package com.talvirio.privacyprotection.ui.privacyprotection;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.ui.widget.HeaderView;
import com.talvirio.privacyprotection.util.DataMethod;
import com.talvirio.privacyprotection.util.SharedPreferenceUtil;
import com.talvirio.privacyprotection.util.privacyprotection.PrivacyFakeEnter;

public class PrivacySetFakeEnter extends Activity{

	private static final String IMAGE_UNSPECIFIED = "image/*";
	TextView nameDesView;
	EditText nameView;
	ImageView iconView;
	/**
	 * Number of icon taps since the screen opened; it is added to beginPosition to get the current
	 * icon index.
	 */
	int clickCount = 0;
	int beginPosition;
	
	PrivacyFakeEnter privacyFake;
	
	/**
	 * Serves both as the maximum name length and as the icon count, so it must equal the size of
	 * iconImages.
	 */
	private static final int LENGTH = 5;
	private Integer[] iconImages = {
			R.drawable.fakeicon0,
			R.drawable.fakeicon1,
			R.drawable.fakeicon2,
			R.drawable.fakeicon3,
			R.drawable.fakeicon4
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_setting_fakeqwd);
		
		privacyFake = PrivacyFakeEnter.getInstance(this);
		
		
		nameDesView = (TextView) findViewById(R.id.fake_name_des);
		// The hint text is formatted with LENGTH so the shown limit matches the check in saveName.
		String nameDes = DataMethod.getString(this, R.string.privacy_setting_fakepwd_name, LENGTH);
		nameDesView.setText(nameDes);
		
		nameView = (EditText) findViewById(R.id.fake_name);
		
		iconView = (ImageView) findViewById(R.id.fake_icon);
		
		  iconView.setOnClickListener(new View.OnClickListener() { 
			  public void onClick(View v) {
			  clickCount++;
			  // Cycles through the icons from the saved start. With beginPosition 3, the first tap
			  // shows index 4 and the second shows (2 + 3) % 5 = 0.
			  iconView.setImageDrawable(getIconDrawable((clickCount +	beginPosition) % LENGTH)); 
			  } 
		  });			 
		 
		HeaderView headerView = (HeaderView) PrivacySetFakeEnter.this.findViewById(R.id.header);
		headerView.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
			
			@Override
			public void OnHeaderClick(View v, int option) {
				
				switch(option)
				{
				case HeaderView.HEADER_BACK:
					PrivacySetFakeEnter.this.finish();
					break;
				}
				
			}
		});
			
		Button finishBtn = (Button) findViewById(R.id.privacy_fakepwd_finish);
		finishBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Saving happens only through saveName, so leaving by the header back button
				// discards both the name and the icon choice.
				saveName();
			}
		});
		
		initData();
	}
	
	 private void initData() {
		 
		 String defaultName = getString(R.string.privacy_name);
		 // The hint shows the current fake name, or the default name string when none has been
		 // saved yet.
		 String name = SharedPreferenceUtil.getStringPref(this, "privacy_name", defaultName);
		 nameView.setHint(DataMethod.getString(this, R.string.privacy_name_hint,name));
		 
		 // The saved index is used as stored, so it has to be within 0 to LENGTH - 1 for
		 // getIconDrawable.
		 beginPosition = SharedPreferenceUtil.getIntPref(this, "privacy_icon", 0);
		 iconView.setImageDrawable(getIconDrawable(beginPosition));
		 
	 }
	private Drawable getIconDrawable(int position) { 
		// position indexes iconImages directly, so callers must keep it within 0 to LENGTH - 1.
		return getResources().getDrawable(iconImages[position]);
		}
	
	private void saveName() {
		 String newName = nameView.getText().toString().trim();
		 // A blank or whitespace-only name is rejected before anything is saved.
		 if(newName.equals("")) {
		 DataMethod.showShortToast(R.string.privacy_newpwd_input_null, this);
		 return; 
		 }
		 // Names longer than LENGTH characters are rejected, so neither the icon nor the name is
		 // saved.
		 if(newName.length()>LENGTH){
			 DataMethod.showShortToast(R.string.privacy_setting_fakepwd_wrong, this);
				 return;
		 }
		 // The icon is written before the name and both are written before onChange(true), so
		 // PrivacyFakeEnter sees both new values when it is notified.
		 saveIcon();
		 SharedPreferenceUtil.setStringPref(this, "privacy_name", newName); 
		 privacyFake.onChange(true);
		 DataMethod.showShortToast(R.string.privacy_setting_fakepwd_success, this);
		 finish();
	 }
	
	 private String getName(){ 
		 return	SharedPreferenceUtil.getStringPref(this, "privacy_name", "");
	 
	 }
	
	private void saveIcon() { 
		// Stores the same index that is currently shown, using the same formula as the tap
		// handler.
		SharedPreferenceUtil.setIntPref(this, "privacy_icon",(clickCount + beginPosition) % LENGTH); 
	 }
	 
	 private int getIcon(){ 
		return SharedPreferenceUtil.getIntPref(this, "privacy_icon", 0); 
	 }

}
