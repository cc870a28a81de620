/*
 * Exercises the private contact, message and call-log pages against two providers registered
 * before each test. DeviceStoreProvider serves the device SMS, call-log and contacts URIs the
 * tests write to, and GuardProvider serves the private tables pricontacts, primsglog and
 * pricalllog. Tests seed rows through the shared resolver, drive a page, then query where the rows
 * ended up. row, click and dragOnChange run the main looper so that lists are laid out and data
 * changes delivered.
 */
package com.talvirio.privacyprotection;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talvirio.privacyprotection.provider.GuardProvider;
import com.talvirio.privacyprotection.stubs.DeviceStoreProvider;
import com.talvirio.privacyprotection.stubs.TabHostShadow;
import com.talvirio.privacyprotection.ui.privacyprotection.ComposeMessageActivity;
import com.talvirio.privacyprotection.ui.privacyprotection.PrivacyAddContacts;
import com.talvirio.privacyprotection.ui.privacyprotection.PrivacyMsgCallLog;
import com.talvirio.privacyprotection.ui.privacyprotection.PrivacyMsgContacts;
import com.talvirio.privacyprotection.ui.privacyprotection.PrivacyMsgMain;
import com.talvirio.privacyprotection.ui.privacyprotection.PrivacyMsgMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Private contacts, the add-from pages, private messages, call log and conversation. */
@RunWith(RobolectricTestRunner.class)
public class PrivateMsgTest {
	/**
	 * The base of GuardProvider's URIs; its authority must equal the one registered in setUp.
	 */
	private static final String GUARD = "content://com.talvirio.privacyprotection/";
	private static final Uri CONTACTS = Uri.parse(GUARD + "pricontacts");
	private static final Uri MSGLOG = Uri.parse(GUARD + "primsglog");
	private static final Uri CALLLOG = Uri.parse(GUARD + "pricalllog");
	private ContentResolver resolver;

	@Before
	public void setUp() {
		// Both providers are registered before any row is inserted or page built, because every
		// helper and page reaches the tables through these authorities.
		Robolectric.setupContentProvider(DeviceStoreProvider.class, DeviceStoreProvider.AUTHORITIES);
		Robolectric.setupContentProvider(GuardProvider.class, "com.talvirio.privacyprotection");
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * pairs alternates a column name and a value, and each value is stored as its String.valueOf
	 * text, so a type of 3 reads back as "3".
	 */
	private void insert(Uri uri, Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		resolver.insert(uri, values);
	}

	/**
	 * Seeds one message row, where type 1 is received and 2 is sent, and a read of 0 marks it
	 * unread.
	 */
	private void sms(Uri uri, String address, String body, long date, int read, int type) {
		insert(uri, "address", address, "body", body, "date", date, "read", read, "type", type);
	}

	private int count(Uri uri, String where, String... args) {
		Cursor c = resolver.query(uri, null, where, args.length == 0 ? null : args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private String value(Uri uri, String column, String where, String... args) {
		Cursor c = resolver.query(uri, null, where, args, null);
		assertTrue(c.moveToFirst());
		String v = c.getString(c.getColumnIndex(column));
		c.close();
		return v;
	}

	/** The laid-out row at pos of a list. */
	private static View row(ListView list, int pos) {
		// Idling first lets pending layout and adapter updates run. getChildAt counts laid-out
		// children, which match adapter positions only while the list is scrolled to its top.
		ShadowLooper.idleMainLooper();
		View row = list.getChildAt(pos);
		assertNotNull(row);
		return row;
	}

	private static void click(ListView list, int pos) {
		// The id comes from the adapter, as for a real tap; idling afterwards runs the work the
		// click queued, such as showing a dialog.
		list.performItemClick(row(list, pos), pos, list.getItemIdAtPosition(pos));
		ShadowLooper.idleMainLooper();
	}

	/** The user drags the list once its data has count rows, before the list is laid out again. */
	private static void dragOnChange(ListView list, int count) {
		// Runs single main-looper tasks, at most 20, until the adapter reports count rows, so the
		// move event arrives while the list still has its old layout. If the count never arrives,
		// the final assertion fails.
		for (int i = 0; i < 20 && list.getAdapter().getCount() != count; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
		}
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0));
		assertEquals(count, list.getCount());
	}

	private void assertNoObserver(ActivityController<?> page, Uri uri) {
		// destroy must come first: the page should unregister its observer on uri there, so any
		// observer left afterwards fails the test.
		page.destroy();
		assertTrue(Shadows.shadowOf(resolver).getContentObservers(uri).isEmpty());
	}

	/** Chooses item of the PopupMenu dialog shown last. */
	private static void menu(int item) {
		// PopupMenu shows its entries as a ListView inside a dialog, so an entry is chosen by its
		// row position.
		click((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_menu_list), item);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	@Config(shadows = TabHostShadow.class)
	public void mainTabsAndContactAddDelete() {
		PrivacyMsgMain main = Robolectric.buildActivity(PrivacyMsgMain.class).setup().get();
		TabWidget tabs = main.getTabHost().getTabWidget();
		// Three tabs, each with the label and page class listed at the same index, read from the
		// tab spec's content intent.
		assertEquals(3, tabs.getTabCount());
		String[] labels = { "Contacts", "Messages", "Calls" };
		Class<?>[] pages = { PrivacyMsgContacts.class, PrivacyMsgMessaging.class, PrivacyMsgCallLog.class };
		ShadowTabHost host = (ShadowTabHost) Shadows.shadowOf(main.getTabHost());
		for (int i = 0; i < 3; i++) {
			assertEquals(labels[i], text(tabs.getChildTabViewAt(i), R.id.tab_label));
			Intent page = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(host.getSpecByTag(labels[i])))
					.getContentAsIntent();
			assertEquals(pages[i].getName(), page.getComponent().getClassName());
		}

		// One inbox message from the +86 form of the number added below, and one from an unrelated
		// number that must stay in the device table.
		sms(Telephony.Sms.CONTENT_URI, "+8613800000001", "hello", 1000, 0, 1);
		sms(Telephony.Sms.CONTENT_URI, "555", "other", 2000, 1, 1);
		ActivityController<PrivacyMsgContacts> page = Robolectric.buildActivity(PrivacyMsgContacts.class).setup();
		PrivacyMsgContacts contacts = page.get();
		ListView list = (ListView) contacts.findViewById(R.id.privacy_main_contact);
		// Row 0 exists with no contacts at all, and its first menu entry opens the edit dialog;
		// the new contact later shows at row 1.
		click(list, 0);
		menu(0);
		Dialog edit = ShadowDialog.getLatestDialog();
		// An empty number is refused with a toast, the dialog stays open and nothing is stored.
		edit.findViewById(R.id.privacy_edit_contact_ok).performClick();
		assertEquals("Please enter a number", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isShowing());
		assertEquals(0, count(CONTACTS, null));

		((EditText) edit.findViewById(R.id.privacy_edit_contact_num)).setText("13800000001");
		edit.findViewById(R.id.privacy_edit_contact_ok).performClick();
		// Saving adds the contact, and the list's data grows from one row to two.
		dragOnChange(list, 2);
		assertTrue(!edit.isShowing());
		assertEquals("Private contact added", ShadowToast.getTextOfLatestToast());
		// Entered without +86, the number still matches the +86 message, which moves into
		// primsglog with its address unchanged while the unrelated message stays; with no name
		// given, the name is noname.
		assertEquals("noname", value(CONTACTS, "name", "number=?", "13800000001"));
		assertEquals("hello", value(MSGLOG, "body", "address=?", "+8613800000001"));
		assertEquals(0, count(Telephony.Sms.CONTENT_URI, "address=?", "+8613800000001"));
		assertEquals(1, count(Telephony.Sms.CONTENT_URI, null));
		assertEquals("13800000001", text(row(list, 1), R.id.privacy_main_contact_item_number));

		insert(CALLLOG, "number", "13800000001", "type", 1, "date", 500);
		click(list, 1);
		// Menu entry 3 deletes after confirmation, removing the contact together with its private
		// calls and messages.
		menu(3);
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
		assertEquals(0, count(CONTACTS, null));
		assertEquals(0, count(CALLLOG, null));
		assertEquals(0, count(MSGLOG, null));
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getAdapter().getCount());

		// an edit changes its own row's number; a delete leaves the longer number and its logs
		insert(CONTACTS, "number", "11", "name", "Ann");
		// Ann's 11 is a prefix of Bob's 111, and each has a private call and a +86 message, so
		// matching by prefix instead of whole number would show here.
		insert(CONTACTS, "number", "111", "name", "Bob");
		insert(CALLLOG, "number", "111", "type", 1, "date", 500);
		sms(MSGLOG, "+86111", "hi", 1000, 1, 1);
		insert(CALLLOG, "number", "11", "type", 1, "date", 600);
		sms(MSGLOG, "+8611", "yo", 1100, 1, 1);
		// Row 1 is Ann, as the name check shows, and entry 2 edits her number to 1.
		click(list, 1);
		menu(2);
		edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.privacy_edit_contact_num)).setText("1");
		edit.findViewById(R.id.privacy_edit_contact_ok).performClick();
		assertEquals("Ann", value(CONTACTS, "name", "number=?", "1"));
		assertEquals(2, count(CONTACTS, null));
		// her message and call move with the number
		assertEquals("yo", value(MSGLOG, "body", "address IN (?, ?)", "1", "+861"));
		assertEquals(0, count(MSGLOG, "address IN (?, ?)", "11", "+8611"));
		assertEquals(1, count(CALLLOG, "number=?", "1"));
		// After the edit Ann sits at row 2, as the surviving 111 row shows; deleting her leaves
		// Bob's call and message.
		click(list, 2);
		menu(3);
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
		assertEquals("111", value(CONTACTS, "number", null));
		assertEquals(1, count(CALLLOG, null));
		assertEquals(1, count(MSGLOG, null));
		assertNoObserver(page, CONTACTS);
	}

	private PrivacyAddContacts addFrom(int tab, int rows) throws InterruptedException {
		Intent intent = new Intent().putExtra("tab", tab);
		PrivacyAddContacts page = Robolectric.buildActivity(PrivacyAddContacts.class, intent).setup().get();
		ListView list = (ListView) page.findViewById(R.id.privacy_addfromcontacts_contacts);
		// Rows appear only once the page has loaded its data, so this sleeps 20 ms and idles up to
		// 100 times, about two seconds, before requiring exactly rows entries.
		for (int i = 0; i < 100 && list.getAdapter().getCount() < rows; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(rows, list.getAdapter().getCount());
		return page;
	}

	@Test
	public void addFromCallLogMovesCallsAndSms() throws InterruptedException {
		// Types 1 and 3 are CallLog.Calls incoming and missed, and only the second number has a
		// device contact and an SMS.
		insert(CallLog.Calls.CONTENT_URI, "number", "13800000003", "type", 1, "date", 1000);
		insert(CallLog.Calls.CONTENT_URI, "number", "13800000002", "type", 3, "date", 2000);
		insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "display_name", "Ann", "data1", "13800000002");
		sms(Telephony.Sms.CONTENT_URI, "13800000002", "hi", 1500, 1, 1);
		PrivacyAddContacts page = addFrom(PrivacyAddContacts.ADD_FROM_CALLLOG, 2);
		ListView list = (ListView) page.findViewById(R.id.privacy_addfromcontacts_contacts);
		// A number with a device contact shows its name, otherwise the number itself; here the
		// later call, at 2000, comes first.
		assertEquals("Ann", text(row(list, 0), R.id.privacy_addcontacts_calllog_item_name));
		assertEquals("13800000003", text(row(list, 1), R.id.privacy_addcontacts_calllog_item_name));

		click(list, 0);
		page.findViewById(R.id.privacy_addfromcontacts_menu_OK).performClick();
		assertTrue(page.isFinishing());
		assertEquals("Private contact added", ShadowToast.getTextOfLatestToast());
		assertEquals("Ann", value(CONTACTS, "name", "number=?", "13800000002"));
		// The moved call keeps its missed type and the SMS moves too, while the call from the
		// unselected number stays in the device log.
		assertEquals("3", value(CALLLOG, "type", "number=?", "13800000002"));
		assertEquals("hi", value(MSGLOG, "body", "address=?", "13800000002"));
		assertEquals(0, count(Telephony.Sms.CONTENT_URI, null));
		assertEquals(1, count(CallLog.Calls.CONTENT_URI, null));
		assertEquals(1, count(CallLog.Calls.CONTENT_URI, "number=?", "13800000003"));
	}

	/** The inbox tab strips +86 and dashes; a row clicked twice is unchecked again. */
	@Test
	public void addFromInboxCheckRules() throws InterruptedException {
		// The dashed +86 inbox address must reduce to 13800000005, the same number as the sent
		// message and call below.
		sms(Telephony.Sms.Inbox.CONTENT_URI, "+86138-0000-0005", "first", 1000, 0, 1);
		sms(Telephony.Sms.Inbox.CONTENT_URI, "13800000006", "second", 2000, 1, 1);
		sms(Telephony.Sms.CONTENT_URI, "+8613800000005", "sent", 500, 1, 2);
		// A longer number ending in the same digits, with its own message and call, which must not
		// be moved.
		sms(Telephony.Sms.CONTENT_URI, "913800000005", "other", 500, 1, 2);
		insert(CallLog.Calls.CONTENT_URI, "number", "13800000005", "type", 1, "date", 1000);
		insert(CallLog.Calls.CONTENT_URI, "number", "913800000005", "type", 1, "date", 1000);
		PrivacyAddContacts page = addFrom(PrivacyAddContacts.ADD_FROM_MESSAGING, 2);
		ListView list = (ListView) page.findViewById(R.id.privacy_addfromcontacts_contacts);
		// Row 1 is checked, then row 0, then row 1 is unchecked again, which leaves only row 0,
		// the 13800000005 row.
		click(list, 1);
		click(list, 0);
		click(list, 1);
		page.findViewById(R.id.privacy_addfromcontacts_menu_OK).performClick();
		assertEquals(1, count(CONTACTS, null));
		assertEquals(1, count(CONTACTS, "number=?", "13800000005"));
		assertEquals(1, count(Telephony.Sms.CONTENT_URI, "address=?", "13800000006"));
		// Even a sent message in +86 form moves and keeps its address as written.
		assertEquals("sent", value(MSGLOG, "body", "address=?", "+8613800000005"));
		assertEquals(1, count(Telephony.Sms.CONTENT_URI, "address=?", "913800000005"));
		assertEquals("913800000005", value(CallLog.Calls.CONTENT_URI, "number", null));
		assertEquals(1, count(CALLLOG, "number=?", "13800000005"));
	}

	@Test
	public void messagingListsLatestAndRestoresLongPressedRow() {
		insert(CONTACTS, "number", "111", "name", "Ann");
		insert(CONTACTS, "number", "222", "name", "Bob");
		sms(MSGLOG, "111", "a1", 1000, 1, 1);
		sms(MSGLOG, "111", "a2", 2000, 1, 1);
		sms(MSGLOG, "222", "b1", 3000, 1, 1);
		sms(MSGLOG, "222", "b2", 4000, 0, 2);
		ActivityController<PrivacyMsgMessaging> controller = Robolectric.buildActivity(PrivacyMsgMessaging.class).setup();
		PrivacyMsgMessaging page = controller.get();
		ListView list = (ListView) page.findViewById(R.id.privacy_main_msg);
		// One row per address, with the contact's name and a body text ending in ] followed by the
		// newest message.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Ann", text(row(list, 0), R.id.privacy_main_msglog_item_name));
		assertTrue(text(row(list, 0), R.id.privacy_main_msglog_item_body).endsWith("]a2"));
		assertTrue(text(row(list, 1), R.id.privacy_main_msglog_item_body).endsWith("]b2"));

		click(list, 0);
		// Clicking a row starts the conversation and passes its number as the number extra.
		assertEquals("111", Shadows.shadowOf(page).getNextStartedActivity().getStringExtra("number"));
		// From row 1's long-press menu, entry 4 returns Bob's messages to the device table, the
		// sent one keeping type 2, and Ann's stay private.
		row(list, 1).performLongClick();
		menu(4);
		assertEquals(2, count(Telephony.Sms.CONTENT_URI, "address=?", "222"));
		assertEquals(1, count(Telephony.Sms.CONTENT_URI, "body=? AND type=2", "b2"));
		assertEquals(0, count(MSGLOG, "address=?", "222"));
		assertEquals(2, count(MSGLOG, "address=?", "111"));
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getAdapter().getCount());
		assertNoObserver(controller, MSGLOG);
	}

	@Test
	public void callLogListsPrivateCallsNewestFirst() {
		insert(CONTACTS, "number", "111", "name", "Ann");
		// 999 has no private contact, so its call is not listed, while both of Ann's calls are.
		insert(CALLLOG, "number", "111", "type", CallLog.Calls.INCOMING_TYPE, "date", 1000);
		insert(CALLLOG, "number", "999", "type", CallLog.Calls.INCOMING_TYPE, "date", 2000);
		insert(CALLLOG, "number", "111", "type", CallLog.Calls.MISSED_TYPE, "date", 3000);
		ActivityController<PrivacyMsgCallLog> controller = Robolectric.buildActivity(PrivacyMsgCallLog.class).setup();
		PrivacyMsgCallLog page = controller.get();
		ListView list = (ListView) page.findViewById(R.id.privacy_main_calllog);
		assertEquals(2, list.getAdapter().getCount());
		// Rows come newest first, so the missed call at 3000 comes before the incoming one at
		// 1000, each with its type's icon.
		int[] types = { R.drawable.call_log_type_missed, R.drawable.call_log_type_incoming };
		for (int i = 0; i < 2; i++) {
			assertEquals("Ann", text(row(list, i), R.id.privacy_main_calllog_item_name));
			ImageView type = (ImageView) row(list, i).findViewById(R.id.privacy_main_calllog_item_type);
			assertEquals(types[i], Shadows.shadowOf(type.getDrawable()).getCreatedFromResId());
		}
		// A new outgoing call must reach the open list through its observer and grow it to three
		// rows.
		insert(CALLLOG, "number", "111", "type", CallLog.Calls.OUTGOING_TYPE, "date", 4000);
		dragOnChange(list, 3);
		assertNoObserver(controller, CALLLOG);
	}

	@Test
	public void conversationMarksReadAndSends() {
		// Two unread messages; opening the conversation for 111 must mark only that number's
		// message read.
		sms(MSGLOG, "111", "hello", 1000, 0, 1);
		sms(MSGLOG, "222", "other", 1000, 0, 1);
		Intent intent = new Intent().putExtra("number", "111").putExtra("name", "Ann");
		ActivityController<ComposeMessageActivity> controller = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup();
		Activity page = controller.get();
		assertEquals("Ann", text(page.getWindow().getDecorView(), R.id.header_text));
		assertEquals("1", value(MSGLOG, "read", "address=?", "111"));
		assertEquals("0", value(MSGLOG, "read", "address=?", "222"));

		ShadowSmsManager sms = Shadows.shadowOf(SmsManager.getDefault());
		View send = page.findViewById(R.id.privacy_compose_message_send);
		// An empty message is refused with a toast, so nothing is sent and no row is added.
		send.performClick();
		assertEquals("The message cannot be empty", ShadowToast.getTextOfLatestToast());
		assertNull(sms.getLastSentTextMessageParams());
		assertEquals(2, count(MSGLOG, null));

		// the user leaves the conversation and comes back before sending
		controller.pause().stop().restart().start().resume();
		EditText edit = (EditText) page.findViewById(R.id.privacy_compose_message_edit);
		edit.setText("see you");
		send.performClick();
		dragOnChange((ListView) page.findViewById(R.id.privacy_compose_message_history), 2);
		// The message goes to the conversation's number and is stored as sent, type 2, and then
		// the input is cleared.
		assertEquals("111", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("see you", sms.getLastSentTextMessageParams().getText());
		assertEquals("2", value(MSGLOG, "type", "body=?", "see you"));
		assertEquals("", edit.getText().toString());
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) page.findViewById(R.id.privacy_compose_message_history);
		assertEquals(2, list.getAdapter().getCount());
	}
}
