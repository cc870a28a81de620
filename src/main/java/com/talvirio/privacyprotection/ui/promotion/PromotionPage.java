/*
 * Offers the promotion and routes the user to its details, to AttendActivity, or back to the
 * caller. show opens it only while the "promotion_show" preference, default true, is still set and
 * isExpire is false. The checkbox writes the inverse of its state to that preference, and both a
 * successful attend and an ignore finish with RESULT_OK.
 */
package com.talvirio.privacyprotection.ui.promotion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.util.SharedPreferenceUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * 活动界面
 * 
 */
public class PromotionPage extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

	//非主动获取,活动过期时间
	private static final String DATE = "6 Jan 2013 23:59:59";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.promotion_main);
		initViews();
	}
	
	/**
	 * 初始化界面
	 */
	private void initViews() {
		
		CheckBox checkBox =  (CheckBox)findViewById(R.id.promotion_next_no_show_check);
		checkBox.setOnCheckedChangeListener(this);
		Button seeDetailButton = (Button)findViewById(R.id.promotion_detail_see);
		seeDetailButton.setOnClickListener(this);
		Button acceptview = (Button)findViewById(R.id.promotion_accept);
		acceptview.setOnClickListener(this);		
		Button ignoreview = (Button)findViewById(R.id.promotion_ignore);
		ignoreview.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.promotion_accept:
				// The request code is not checked in onActivityResult; only the ATTEND_SUCCESS
				// result code matters.
				startActivityForResult(new Intent(this, AttendActivity.class), 0);
				break;
			case R.id.promotion_ignore:
				finishForUpdate();
				break;
			case R.id.promotion_detail_see:
				startActivity(new Intent(this, PromotionDetail.class));
				break;
			default:
				break;
		}
	}
	
	/**
	 * 返回，并且通知调用的activity同步
	 */
	private void finishForUpdate(){
		
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
		
		// Checked stores false, so show will skip this page next time.
		SharedPreferenceUtil.setBooleanPref(this, "promotion_show" , !checked);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(resultCode == AttendActivity.ATTEND_SUCCESS){
			finishForUpdate();
		}
	}
	
	/**
	 * 判断活动是否过期
	 * 
	 * @return 是否过期
	 */
	public static boolean isExpire(){
		
		Calendar calendar = Calendar.getInstance();
		// Date(String) parses DATE in the device's local time zone, as the string names no zone.
		calendar.setTime(new Date(DATE));
		// Expired once the current time is strictly past that instant.
		return System.currentTimeMillis() > calendar.getTimeInMillis();
	}
	
	/**
	 * 如果没有过期，并且没有选择下次不再显示，打开推广界面
	 * @param activity
	 */
	public static void show(Activity activity){
		
		if(SharedPreferenceUtil.getBooleanPref(activity, "promotion_show" , true) && !isExpire()){
			// Request code 1 is what the calling activity sees in its own onActivityResult.
			activity.startActivityForResult(new Intent(activity, PromotionPage.class), 1);	
		}
	}
}
