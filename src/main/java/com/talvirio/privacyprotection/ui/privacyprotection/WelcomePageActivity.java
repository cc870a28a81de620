/*
 * Shows a full-screen splash image with no title bar, then after two seconds opens
 * PrivacyMainActivity and finishes itself.
 */
package com.talvirio.privacyprotection.ui.privacyprotection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talvirio.privacyprotection.R;

public class WelcomePageActivity extends Activity {

	private ImageView welcomepage;	//欢迎页面
		
	//oncreate
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_welcomepage);				
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.welcomepage = (ImageView) findViewById(R.id.welcomepage);
		welcomepage.postDelayed(new Runnable() {
			@Override
			public void run() { 
				//跳转
				Intent intent = new Intent(WelcomePageActivity.this,PrivacyMainActivity.class);				
				startActivity(intent);
				// Finishing removes the splash from the back stack, so Back from the main screen
				// does not return here.
				WelcomePageActivity.this.finish();
			}
		}, 2000);		
	}
}
