package com.talvirio.privacyprotection.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.receiver.SMSReceiver;
import com.talvirio.privacyprotection.ui.privacyprotection.PrivacyMainActivity;
import com.talvirio.privacyprotection.ui.view.NotificationSystem;
import com.talvirio.privacyprotection.util.SharedPreferenceUtil;
import com.talvirio.privacyprotection.util.privacyprotection.PrivacyFakeEnter;

/**
 * The app's running part: receives incoming SMS for SMSReceiver, keeps the ongoing notification and
 * puts or removes the fake entry's home-screen shortcut.
 */
public class GuardService extends Service implements PrivacyFakeEnter.PrivacyChangeListener {

	private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	private static final String ACTION_UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";

	/**
	 * The icons PrivacySetFakeEnter offers, in its order; the "privacy_icon" pref is the index.
	 */
	private static final int[] FAKE_ICONS = {
			R.drawable.fakeicon0,
			R.drawable.fakeicon1,
			R.drawable.fakeicon2,
			R.drawable.fakeicon3,
			R.drawable.fakeicon4
	};

	/**
	 * The real receiver SMSReceiver needs: it hands over each broadcast and itself, so SMSReceiver
	 * can abort it.
	 */
	private BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SMSReceiver.getInstance().onReceive(context, this, intent);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// high priority, so an intercepted message is aborted before other receivers get it
		IntentFilter filter = new IntentFilter(SMSReceiver.SMS_RECEIVED_ACTION);
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
		registerReceiver(mSmsReceiver, filter);

		// the traffic figures must exist before the notification reads them
		NetTrafficManager.create(this);
		NotificationSystem.getInstance(this).showNotification(0);

		PrivacyFakeEnter.getInstance(this).addListener(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		PrivacyFakeEnter.getInstance(this).removeListener(this);
		unregisterReceiver(mSmsReceiver);
		super.onDestroy();
	}

	/**
	 * Open puts the shortcut named by the "privacy_name" pref, with the chosen icon, that opens
	 * PrivacyMainActivity, once (no duplicate), after removing the one it last put under another
	 * name ("privacy_shortcut_name"); closed removes the shortcut of that name.
	 */
	@Override
	public void onPrivacyChangeListener(boolean isOpen) {
		String name = SharedPreferenceUtil.getStringPref(this, "privacy_name", getString(R.string.privacy_name));
		Intent shortcut = shortcut(isOpen ? ACTION_INSTALL_SHORTCUT : ACTION_UNINSTALL_SHORTCUT, name);
		if (isOpen) {
			String last = SharedPreferenceUtil.getStringPref(this, "privacy_shortcut_name", name);
			if (!last.equals(name)) {
				sendBroadcast(shortcut(ACTION_UNINSTALL_SHORTCUT, last));
			}
			SharedPreferenceUtil.setStringPref(this, "privacy_shortcut_name", name);
			int icon = SharedPreferenceUtil.getIntPref(this, "privacy_icon", 0);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(this, FAKE_ICONS[icon]));
			shortcut.putExtra("duplicate", false);
		}
		sendBroadcast(shortcut);
	}

	private Intent shortcut(String action, String name) {
		Intent shortcut = new Intent(action);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		Intent open = new Intent(this, PrivacyMainActivity.class);
		open.setAction(Intent.ACTION_MAIN);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, open);
		return shortcut;
	}
}
