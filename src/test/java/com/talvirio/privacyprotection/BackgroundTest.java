package com.talvirio.privacyprotection;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvirio.privacyprotection.model.NotificationModel;
import com.talvirio.privacyprotection.provider.GuardProvider;
import com.talvirio.privacyprotection.receiver.SMSReceiver;
import com.talvirio.privacyprotection.service.GuardService;
import com.talvirio.privacyprotection.service.NetTrafficManager;
import com.talvirio.privacyprotection.stubs.DeviceStoreProvider;
import com.talvirio.privacyprotection.ui.privacyprotection.PrivacyMainActivity;
import com.talvirio.privacyprotection.ui.privacyprotection.PrivacySetFakeEnter;
import com.talvirio.privacyprotection.ui.privacyprotection.PrivacySetting;
import com.talvirio.privacyprotection.ui.setting.SettingMainActivity;
import com.talvirio.privacyprotection.ui.view.NotificationSystem;
import com.talvirio.privacyprotection.util.SharedPreferenceUtil;
import com.talvirio.privacyprotection.util.harassblock.CursorManager;
import com.talvirio.privacyprotection.util.privacyprotection.PrivacyFakeEnter;
import com.talvirio.privacyprotection.util.setting.SettingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** What GuardService runs (fake entry, notification, SMS interception), and the settings that steer it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private static final String AUTH = "content://com.talvirio.privacyprotection/";
	private Application app;
	private ServiceController<GuardService> service;
	/** SMS broadcasts that got past GuardService to a receiver of normal priority. */
	private int passed;

	@Before
	public void setUp() {
		// the app's singletons outlive a test: drop them
		for (Class<?> c : new Class<?>[] { NotificationSystem.class, NotificationModel.class, PrivacyFakeEnter.class }) {
			ReflectionHelpers.setStaticField(c, c == NotificationSystem.class ? "singleton" : "mInstance", null);
		}
		for (Class<?> c : new Class<?>[] { NetTrafficManager.class, SettingManager.class, CursorManager.class }) {
			ReflectionHelpers.setStaticField(c, "sInstance", null);
		}
		((List<?>) ReflectionHelpers.getStaticField(CursorManager.class, "sListeners")).clear();
		Robolectric.setupContentProvider(DeviceStoreProvider.class, DeviceStoreProvider.AUTHORITIES);
		Robolectric.setupContentProvider(GuardProvider.class, "com.talvirio.privacyprotection");
		app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				passed++;
			}
		}, new IntentFilter(SMSReceiver.SMS_RECEIVED_ACTION));
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	private void start() {
		service = Robolectric.buildService(GuardService.class).create();
	}

	/** Inserts a row given as column, value pairs. */
	private void insert(Uri uri, Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], pairs[i + 1].toString());
		}
		app.getContentResolver().insert(uri, values);
	}

	private void insert(String table, Object... pairs) {
		insert(Uri.parse(AUTH + table), pairs);
	}

	private int count(String table) {
		Cursor c = app.getContentResolver().query(Uri.parse(AUTH + table), null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Delivers, as the phone does, an ordered SMS_RECEIVED with one GSM SMS-DELIVER PDU (7-bit text). */
	private void receive(String number, String body) {
		int n = number.length(), a = (n + 1) / 2, u = (body.length() * 7 + 7) / 8;
		byte[] pdu = new byte[4 + a + 10 + u];
		// no SMSC, SMS-DELIVER, the sender (national, semi-octets), PID, DCS, timestamp, septet count
		byte[] head = { 0x00, 0x04, (byte) n, (byte) 0x81 };
		byte[] tail = { 0x00, 0x00, 0x42, 0x11, 0x01, 0x21, 0x43, 0x65, 0x00, (byte) body.length() };
		System.arraycopy(head, 0, pdu, 0, 4);
		System.arraycopy(tail, 0, pdu, 4 + a, 10);
		for (int i = 0; i < a * 2; i++) {
			pdu[4 + i / 2] |= (i < n ? number.charAt(i) - '0' : 0xF) << (i % 2 * 4);
		}
		for (int i = 0, at, bit; i < body.length(); i++) {
			at = 14 + a + i * 7 / 8;
			bit = i * 7 % 8;
			pdu[at] |= body.charAt(i) << bit;
			if (bit > 1) {
				pdu[at + 1] |= body.charAt(i) >> (8 - bit);
			}
		}
		Intent intent = new Intent(SMSReceiver.SMS_RECEIVED_ACTION);
		intent.putExtra("pdus", new Object[] { pdu });
		app.sendOrderedBroadcast(intent, null);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void blacklistedSmsIsRecordedAndAborted() {
		start();
		insert("harassblack", "number", "5551234");
		receive("5551234", "win a prize");
		assertEquals(0, passed);
		Cursor c = app.getContentResolver().query(Uri.parse(AUTH + "harasssms"), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		assertEquals("5551234", c.getString(c.getColumnIndex("number")));
		assertEquals("win a prize", c.getString(c.getColumnIndex("body")));
		c.close();
	}

	@Test
	public void smsRulesWhitelistContactsKeywordsMasterSwitch() {
		start();
		insert("harassblack", "number", "5550001");
		insert("harasswhite", "number", "5550001");
		receive("5550001", "hello");
		assertEquals(0, count("harasssms"));
		assertEquals(1, passed);

		insert("harasskeyword", "name", "lottery");
		receive("5550002", "your lottery ticket");
		assertEquals(1, count("harasssms"));
		assertEquals(1, passed);

		insert("harassblack", "number", "5550003");
		insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER, "5550003");
		receive("5550003", "lottery again");
		receive("5550004", "see you");
		assertEquals(1, count("harasssms"));
		assertEquals(3, passed);

		SettingManager.getInstance(app).saveSetting(3, false);
		receive("5551234", "lottery");
		assertEquals(1, count("harasssms"));
		assertEquals(4, passed);
	}

	/** The posted ongoing notification's view, or null when none is posted. */
	private View notification() {
		Notification n = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(NotificationSystem.id);
		if (n == null) {
			return null;
		}
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		return n.contentView.apply(app, new FrameLayout(app));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void notificationCountsFollowInterceptedRows() {
		start();
		View v = notification();
		assertEquals("0", text(v, R.id.calltext));
		assertEquals("0", text(v, R.id.messagetext));
		assertEquals(app.getString(R.string.traffic_noset), text(v, R.id.trafficcount));

		// an intercepted call shows at the next refresh, which the recorded SMS brings
		insert("harasscall", "number", "5551234", "type", 1);
		insert("harassblack", "number", "5551234");
		receive("5551234", "buy now");
		v = notification();
		assertEquals("1", text(v, R.id.calltext));
		assertEquals("1", text(v, R.id.messagetext));
	}

	@Test
	public void notificationTrafficShowsTodayAndMonthLeft() {
		app.getSharedPreferences(app.getPackageName(), 0).edit().putLong("traffic_month_total", 10 << 20).commit();
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		insert("nettraffic", "rx", 1 << 20, "tx", 1 << 20, "date", today);
		insert("nettraffic", "rx", 5 << 20, "tx", 0, "date", "2000-01-01");
		start();
		View v = notification();
		assertEquals("Today: 2.00MB, month left: 8.00MB", text(v, R.id.trafficcount));
		assertEquals(20, ((ProgressBar) v.findViewById(R.id.trafficbar)).getProgress());
	}

	@Test
	public void notificationToggleIsSavedAndCancelsTheNotification() {
		start();
		SettingMainActivity activity = Robolectric.buildActivity(SettingMainActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.setting_listview);
		String name = app.getString(R.string.phonesetting_noti_setting);
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertFalse(SettingManager.getInstance(app).getSetting(1));
		assertEquals(app.getString(R.string.phonesetting_itemclose, name), ShadowToast.getTextOfLatestToast());
		assertNull(notification());
		List<?> listeners = ReflectionHelpers.getStaticField(CursorManager.class, "sListeners");
		assertTrue(listeners.isEmpty());

		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(SettingManager.getInstance(app).getSetting(1));
		assertEquals(app.getString(R.string.phonesetting_itemopen, name), ShadowToast.getTextOfLatestToast());
		assertEquals("0", text(notification(), R.id.messagetext));
		assertEquals(1, listeners.size());
	}

	@Test
	public void privateCleanWipesPasswordContactsAndLogs() {
		start();
		SharedPreferenceUtil.setStringPref(app, "privacy_passwd", "123456");
		for (String number : new String[] { "13800000001", "13800000002" }) {
			insert("pricontacts", "number", number);
			insert("primsglog", "address", number);
			insert("pricalllog", "number", number);
		}
		SettingMainActivity activity = Robolectric.buildActivity(SettingMainActivity.class).setup().get();
		activity.findViewById(R.id.privacy).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
		assertEquals(app.getString(R.string.phonesetting_privateclean_end), ShadowToast.getTextOfLatestToast());
		assertNull(SharedPreferenceUtil.getStringPref(app, "privacy_passwd", null));
		assertEquals(0, count("pricontacts") + count("primsglog") + count("pricalllog"));
	}

	private List<Intent> sent(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) {
			if (("com.android.launcher.action." + action).equals(i.getAction())) {
				found.add(i);
			}
		}
		return found;
	}

	@Test
	public void fakeEntryNameAndIconPutShortcut() {
		start();
		PrivacySetFakeEnter enter = Robolectric.buildActivity(PrivacySetFakeEnter.class).setup().get();
		EditText name = (EditText) enter.findViewById(R.id.fake_name);
		View finish = enter.findViewById(R.id.privacy_fakepwd_finish);
		finish.performClick();
		assertEquals(app.getString(R.string.privacy_newpwd_input_null), ShadowToast.getTextOfLatestToast());
		name.setText("Diary1");
		finish.performClick();
		assertEquals(app.getString(R.string.privacy_setting_fakepwd_wrong), ShadowToast.getTextOfLatestToast());
		assertTrue(sent("INSTALL_SHORTCUT").isEmpty());
		assertFalse(enter.isFinishing());

		enter.findViewById(R.id.fake_icon).performClick();
		enter.findViewById(R.id.fake_icon).performClick();
		name.setText(" Diary ");
		finish.performClick();
		assertEquals(app.getString(R.string.privacy_setting_fakepwd_success), ShadowToast.getTextOfLatestToast());
		assertTrue(enter.isFinishing());
		List<Intent> shortcuts = sent("INSTALL_SHORTCUT");
		assertEquals(1, shortcuts.size());
		Intent shortcut = shortcuts.get(0);
		assertEquals("Diary", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(app.getResources().getResourceName(R.drawable.fakeicon2), icon.resourceName);
		Intent open = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(PrivacyMainActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void renamedFakeEntryReplacesItsShortcut() {
		start();
		for (String name : new String[] { "Memo", "Diary" }) {
			PrivacySetFakeEnter enter = Robolectric.buildActivity(PrivacySetFakeEnter.class).setup().get();
			((EditText) enter.findViewById(R.id.fake_name)).setText(name);
			enter.findViewById(R.id.privacy_fakepwd_finish).performClick();
		}
		List<String> seen = new ArrayList<String>();
		for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) {
			if (String.valueOf(i.getAction()).startsWith("com.android.launcher.action.")) {
				seen.add(i.getAction().substring(28) + " " + i.getStringExtra(Intent.EXTRA_SHORTCUT_NAME)
						+ (i.hasExtra("duplicate") ? " " + i.getBooleanExtra("duplicate", true) : ""));
			}
		}
		assertEquals(Arrays.asList("INSTALL_SHORTCUT Memo false", "UNINSTALL_SHORTCUT Memo", "INSTALL_SHORTCUT Diary false"), seen);
	}

	/** In PrivacySetting, clicks the fake-entry switch row n times, then leaves with the header's back. */
	private void toggleFakeEntry(int n) {
		PrivacySetting setting = Robolectric.buildActivity(PrivacySetting.class).setup().get();
		ListView list = (ListView) setting.findViewById(R.id.privacy_setting_list);
		for (int i = 0; i < n; i++) {
			list.performItemClick(list.getChildAt(2), 2, 2);
		}
		setting.findViewById(R.id.privacy_setting_header).findViewById(R.id.slidingbutton).performClick();
		assertTrue(setting.isFinishing());
	}

	@Test
	public void fakeEntrySwitchedOffRemovesShortcut() {
		start();
		SharedPreferenceUtil.setStringPref(app, "privacy_name", "Diary");
		SharedPreferenceUtil.setBooleanPref(app, "privacy_fake_switch", true);
		toggleFakeEntry(2);
		assertTrue(sent("UNINSTALL_SHORTCUT").isEmpty());
		assertTrue(sent("INSTALL_SHORTCUT").isEmpty());

		toggleFakeEntry(1);
		assertEquals(app.getString(R.string.privacy_setting_fakepwd_close_success), ShadowToast.getTextOfLatestToast());
		assertFalse(SharedPreferenceUtil.getBooleanPref(app, "privacy_fake_switch", true));
		List<Intent> removed = sent("UNINSTALL_SHORTCUT");
		assertEquals(1, removed.size());
		assertEquals("Diary", removed.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}
}
