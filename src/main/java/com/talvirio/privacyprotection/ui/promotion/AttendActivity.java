/*
 * Collects a phone number for the promotion and sends it to the server on a background thread.
 * attendActivity validates the number and shows a non-cancelable spinner, and the thread posts one
 * message code to LocalHandler, which dismisses the spinner and shows a toast for a repeat number,
 * no network, or success. On success it clears the "promotion_show" preference, sets
 * ATTEND_SUCCESS as the result for PromotionPage, and finishes.
 */
package com.talvirio.privacyprotection.ui.promotion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.http.HttpClient;
import com.talvirio.privacyprotection.http.HttpException;
import com.talvirio.privacyprotection.http.ServerConfig;
import com.talvirio.privacyprotection.util.DataMethod;
import com.talvirio.privacyprotection.util.SharedPreferenceUtil;
import com.talvirio.privacyprotection.util.StatUpdateUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 活动参与Activity
 *
 */
public class AttendActivity extends Activity implements View.OnClickListener{
	
	//输入的电话号码
	private EditText mPhoneNum ;
	//服务器连接处理对话框
	private ProgressDialog mDialog;
	/**
	 * Message codes for LocalHandler. ATTEND_SUCCESS is also the result code that PromotionPage
	 * checks.
	 */
	private static final int NUM_REPEAT = 0;
	private static final int NO_NET = 1;
	public static final int ATTEND_SUCCESS = 2;
	private LocalHandler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState); 
		// Created on the main thread, so messages sent from the worker thread are handled on the
		// main thread, where views may be touched.
		mHandler = new LocalHandler(this);
		setContentView(R.layout.promotion_dialog);
		initViews();
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		
		mPhoneNum = (EditText)findViewById(R.id.promotion_dialog_input_phone_num);
		Button okBtn = (Button)findViewById(R.id.promotion_dialog_ok);
		okBtn.setOnClickListener(this);
		Button cancelBtn = (Button)findViewById(R.id.promotion_dialog_cancel);
		cancelBtn.setOnClickListener(this);
		
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.promotion_attend_wait));
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the dialog stays until LocalHandler dismisses it on a reply.
		mDialog.setCancelable(false);
	}
	
	/**
	 * 参与活动
	 */
	private void attendActivity(){
		String phoneNum = mPhoneNum.getText().toString();
		// The pattern must match the whole string: 11 digits, a 1, then 3, 5 or 8. For example
		// "13812345678" passes and "12812345678" fails.
		if(phoneNum.equals("") || !phoneNum.matches("1(3|5|8)[0-9]{9}")){
			
			DataMethod.showShortToast(this, R.string.promotion_input_phone_num_error);
			return;
		}
		showAttendActivityDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {	
				// Runs on the worker thread after the spinner is shown, so the no-network case
				// still reaches the handler to dismiss it.
				if (!DataMethod.isNetAvailable(AttendActivity.this)) {
					mHandler.sendEmptyMessage(NO_NET);
					return;
				}
				// The common statistics parameters are sent along with the number under the key
				// "phonenum".
				ArrayList<BasicNameValuePair> params = StatUpdateUtil.getInstance(getApplicationContext()).getCommonParams();
				params.add(new BasicNameValuePair("phonenum", phoneNum));
				try {
					// the server answers "repeat" for a number it already has
					String answer = new HttpClient().post(ServerConfig.url(ServerConfig.ATTEND), params);
					// Any answer other than "repeat", after trimming whitespace, counts as
					// success.
					mHandler.sendEmptyMessage(answer.trim().equals("repeat") ? NUM_REPEAT : ATTEND_SUCCESS);
				} catch (HttpException e) {
					// the server could not be reached
					mHandler.sendEmptyMessage(NO_NET);
				}
			}
		}).start();
	}
	
	/**
	 * 显示正在发送的对话框
	 */
	private void showAttendActivityDialog(){
		mDialog.show();
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.promotion_dialog_ok:
				attendActivity();
				break;
			case R.id.promotion_dialog_cancel:
				finish();
				break;
		}
	}

	/**
	 * 处理消息
	 */
	static class LocalHandler extends Handler {
		
		WeakReference<AttendActivity> mActivity;
		
		LocalHandler(AttendActivity activity) {
			mActivity = new WeakReference<AttendActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			// Every message code dismisses the spinner before its case runs.
			mActivity.get().mDialog.dismiss();
			switch (msg.what) {
			//重复号码
			case NUM_REPEAT:
				DataMethod.showShortToast(mActivity.get(), R.string.promotion_input_phone_num_repeat);
				break;
			
			//没有网络
			case NO_NET:
				DataMethod.showShortToast(mActivity.get(), R.string.promotion_no_net_warn);
				break;
			//参与成功
			case ATTEND_SUCCESS:
				// Clearing the flag keeps PromotionPage.show from opening the promotion again.
				SharedPreferenceUtil.setBooleanPref(mActivity.get(), "promotion_show", false);
				DataMethod.showShortToast(mActivity.get(), R.string.promotion_attend_sucess);
				mActivity.get().setResult(ATTEND_SUCCESS);
				mActivity.get().finish();
				break;
			}
		}
	}
}
