/*
 * Shows the bundled promotion.html asset in a WebView inside the content layout, with a header
 * button that closes the screen. onCreate creates LocalHandler before onResume can post to it;
 * each resume posts a delayed LOAD_CONTENT message, and the handler builds and adds the WebView
 * only while the layout is still empty.
 */
package com.talvirio.privacyprotection.ui.promotion;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talvirio.privacyprotection.R;

import java.lang.ref.WeakReference;

/**
 * 活动详情页面
 *
 */
public class PromotionDetail extends Activity implements View.OnClickListener{
	
	//存放内容的LinearLayout
	private LinearLayout mContentView;
	//页面路径
	private static final String CONTENT_PATH = "file:///android_asset/promotion.html";
	/**
	 * An asset URL, read from the app's own assets folder rather than the network.
	 */
	private LocalHandler mHandler;
	private static final int LOAD_CONTENT = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.promotion_detail);
		initViews();
		mHandler = new LocalHandler(this);
	}
	
	/**
	 * 初始化界面
	 */
	private void initViews(){
		
		Button headerButton = (Button)findViewById(R.id.promotion_header_btn);
		headerButton.setOnClickListener(this);
		mContentView = (LinearLayout)findViewById(R.id.promotion_detail_content);	
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume; the WebView is added only once, 200 ms after the first.
		mHandler.sendEmptyMessageDelayed(LOAD_CONTENT, 200);
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.promotion_header_btn:
				finish();
				break;
		}
	}
	
	/**
	 * 处理消息
	 */
	static class LocalHandler extends Handler {
		
		WeakReference<PromotionDetail> mActivity;
		
		LocalHandler(PromotionDetail activity) {
			mActivity = new WeakReference<PromotionDetail>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			case LOAD_CONTENT:
				// This guard makes repeated resumes leave the first WebView in place instead of
				// stacking another one.
				if (mActivity.get().mContentView.getChildCount() > 0)
					break;
				WebView content = new WebView(mActivity.get());
				// The background is set before loading so the view matches the screen colour while
				// the page loads.
				content.setBackgroundColor(mActivity.get().getResources().getColor(R.color.view_bg_color));
				content.loadUrl(CONTENT_PATH);
				mActivity.get().mContentView.addView(content);
				break;
			}
		}
	}
}
