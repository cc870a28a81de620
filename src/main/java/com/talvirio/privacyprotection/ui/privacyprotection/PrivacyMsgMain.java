/*
 * Hosts three tabs, contacts, messages and calls, each running its own activity inside a TabHost.
 * A header above them opens the settings screen or closes this screen.
 */
package com.talvirio.privacyprotection.ui.privacyprotection;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.ui.widget.HeaderView;

/**
 * Private Msg/Contacts/CallLog main page
 */
public class PrivacyMsgMain extends TabActivity implements HeaderView.OnHeaderClickListener {
	
	/**
	 * The two arrays are parallel: index i gives both the tab label and the activity class, so
	 * they must keep the same length and order.
	 */
	private int[] mTabItemTextId = {R.string.privacy_main_contacts, R.string.privacy_main_msg, 
			R.string.privacy_main_call};
	
	private Class[] mTabItemClass = {PrivacyMsgContacts.class, PrivacyMsgMessaging.class, 
			PrivacyMsgCallLog.class};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_msg_main);
		
		initViews();
	}

	private void initViews() {
		HeaderView headerView = (HeaderView) findViewById(R.id.privacy_msg_header);
		headerView.setOnHeaderClickListener(this);
		
		TabHost tab = getTabHost();
		for (int i = 0; i < mTabItemTextId.length; i++) {
			// The tab's tag is the localized label text.
			TabHost.TabSpec tabSpec = tab.newTabSpec(getString(mTabItemTextId[i]))
					.setIndicator(getTabItemView(i))
					.setContent(getTabItemIntent(i));
			tab.addTab(tabSpec);
			// The background is set after addTab, because the tab's indicator view is a child of
			// the tab widget only once the tab has been added.
			tab.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_selector);
		}
	}
	
	private View getTabItemView(int index) {
		View view = LayoutInflater.from(this).inflate(R.layout.layout_tab_item, null);
		TextView tabLabel = (TextView) view.findViewById(R.id.tab_label);
		tabLabel.setText(mTabItemTextId[index]);
		return view;
	}
	
	private Intent getTabItemIntent(int index) {
		return new Intent(this, mTabItemClass[index]);
	}

	@Override
	public void OnHeaderClick(View v, int option) {
		switch (option) {
		case HeaderView.HEADER_SETTING:
			startActivity(new Intent(this, PrivacySetting.class));
			break;
		case HeaderView.HEADER_BACK:
			finish();
			break;
		default:
			break;
		}
	}
}
