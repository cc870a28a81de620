/*
 * Lets the user type feedback and post it to the feedback server address. The post runs on its own
 * thread, using the common parameters from StatUpdateUtil plus a "comments" field. Its outcome
 * comes back to the UI thread as a success toast that clears the text, or as a failure toast. The
 * copy button puts a fixed string resource on the clipboard, and the header's back option closes
 * the screen.
 */
package com.talvirio.privacyprotection.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.http.HttpClient;
import com.talvirio.privacyprotection.http.HttpException;
import com.talvirio.privacyprotection.http.ServerConfig;
import com.talvirio.privacyprotection.ui.widget.HeaderView;
import com.talvirio.privacyprotection.util.DataMethod;
import com.talvirio.privacyprotection.util.StatUpdateUtil;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class FeedbackActivity extends Activity {

	TextView contentView; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView adds content; Android
		// throws if it is requested afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_feedback);
		contentView = (TextView) findViewById(R.id.content);
		HeaderView feedbackTitle = (HeaderView) findViewById(R.id.back);
		feedbackTitle.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {			
			@Override
			public void OnHeaderClick(View v, int option) {
				switch(option) {
				case HeaderView.HEADER_BACK:
					finish();
				break; 
				}
			}
				});
		Button sendButton = (Button)findViewById(R.id.sendbutton);
		sendButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				send();
			}
		});
		Button copyButton = (Button) findViewById(R.id.copybutton); 
		copyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				copy(); 
			}
		});
	}
	/**
	 * The confirmation toast is shown before the copy itself, and the copied text is the
	 * R.string.feedback_num resource, not anything the user typed.
	 */
	private void copy() {
		DataMethod.showShortToast(R.string.feedback_copynum_success, this); 
		String strText = DataMethod.getString(this, R.string.feedback_num); 
		ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
		clipboard.setText(strText);
	}
	/**
	 * Trimming makes whitespace-only input count as empty, so it gets the error toast. When
	 * isNetAvailable returns false, nothing is posted.
	 */
	private void send() {
		String content = contentView.getText().toString().trim();
		if(content == null || content.equals("")){
			DataMethod.showShortToast(R.string.feedback_error_content, this);
		}else{
			if (DataMethod.isNetAvailable(this)) {
				ReportComments(this, content); 
			}
		}
	}
	
	/**
	 * Touches the text view, so it must run on the UI thread. Clearing the text keeps the same
	 * feedback from being sent twice by accident.
	 */
	private void sendSuccess() {
		DataMethod.showShortToast(getString(R.string.feedback_send_success), this);
		contentView.setText("");
	}

	/**
	 * Each call starts a new thread, so pressing send repeatedly gives several independent posts.
	 * Only HttpException is caught; on failure the typed text stays so the user can retry.
	 */
	public void ReportComments(final Context context, final String comments) {
		Thread httpsend = new Thread() {
			public void run() {
				HttpClient hc = new HttpClient();
				StatUpdateUtil suu = StatUpdateUtil.getInstance(context.getApplicationContext());
				// The shared common parameters come first, and the feedback text is appended under
				// the "comments" key.
				ArrayList<BasicNameValuePair> params = suu.getCommonParams();
	            params.add(new BasicNameValuePair("comments",comments));
				try {
					hc.post(ServerConfig.url(ServerConfig.FEEDBACK),params);
					// the toast and clearing run on the UI thread, once the post succeeded
					runOnUiThread(new Runnable() {
						public void run() {
							sendSuccess();
						}
					});
				} catch (HttpException e) {
					e.printStackTrace();
					// The failure toast must also be posted to the UI thread, because this code
					// runs on the background thread.
					runOnUiThread(new Runnable() {
						public void run() {
							DataMethod.showShortToast(R.string.feedback_send_fail, FeedbackActivity.this);
						}
					});
				}
			}
		};
		httpsend.start();
	}
}
