/*
 * Lets the user pick phone contacts, call-log entries or inbox messages, chosen by the "tab"
 * extra, and add their numbers to the app's own pricontacts table. onCreate builds the views and
 * then starts a worker thread. That thread first fills the number-to-name map, then queries the
 * chosen source and posts each row to mHandler, which appends it to mContactsList on the main
 * thread and refreshes the list. Tapping a row toggles its checkbox and records its position in
 * mCheckedList. OK runs addToDB, which inserts each new number and then copies that number's
 * system SMS and call-log rows into the app's tables before deleting them from the system stores.
 */
package com.talvirio.privacyprotection.ui.privacyprotection;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.ui.widget.CheckBoxView;
import com.talvirio.privacyprotection.ui.widget.CustomToast;
import com.talvirio.privacyprotection.ui.widget.HeaderView;
import com.talvirio.privacyprotection.ui.widget.SimpleBaseAdapter;
import com.talvirio.privacyprotection.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PrivacyAddContacts extends Activity implements HeaderView.OnHeaderClickListener,
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * These strings are both the keys of each row's ContentValues and the column names of the
     * pricontacts table, which addToDB queries with PHONE_NUMBER + " == ?" and
     * addSystemMsgLogToGuard reads with getColumnIndex(PHONE_NUMBER).
     */
    private static final String PHONE_NUMBER = "number";
    private static final String DISPLAY_NAME = "name";
    /**
     * Holds the same string as PHONE_NUMBER, so CallLogAdapter reads the number stored under that
     * key through it.
     */
    private static final String CONTACT_NUMBER = "number";

    /**
     * Values of the "tab" extra, which select the header title, the data source, the adapter and
     * the checkbox id used for each row.
     */
    public static final int ADD_FROM_CONTACTS = 0;
    public static final int ADD_FROM_CALLLOG = 1;
    public static final int ADD_FROM_MESSAGING = 2;

    private static final int UPDATE_LIST_ASYNC = 1;
    /**
     * Tables of the app's own provider that receive copied call-log rows, added numbers and copied
     * SMS rows.
     */
    private static final Uri CONTENT_URI_PRICALLLOG = Uri.parse("content://com.talvirio.privacyprotection/pricalllog");
    private static final Uri CONTENT_URI_PRICONTACTS = Uri.parse("content://com.talvirio.privacyprotection/pricontacts");
    private static final Uri CONTENT_URI_PRIMSGLOG = Uri.parse("content://com.talvirio.privacyprotection/primsglog");

    /**
     * Maps a phone number to its contact name. The worker thread fills it before it posts any row,
     * so call-log and messaging rows can look their names up.
     */
    private HashMap<String, String> mNameMap = new HashMap<String, String>();
    /**
     * Rows in display order. mHandler appends to it only on the main thread, and the positions
     * stored in mCheckedList index into it.
     */
    private List<ContentValues> mContactsList = new ArrayList<ContentValues>();
    /**
     * Positions of the checked rows in mContactsList, with each position held at most once while
     * taps alternate between checking and unchecking.
     */
    private List<Integer> mCheckedList = new ArrayList<Integer>();
    private ListView mContactsListView;
    private int mTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_addfromcontacts);

        mTab = getIntent().getExtras().getInt("tab");
        Log.d("tester", "mTab = " + mTab);
        // initViews must run before the thread starts, because every posted row ends in a
        // notification of mContactsListView's adapter.
        initViews();
        // The provider queries run off the main thread, and every row is handed back through
        // mHandler rather than added directly.
        new Thread(new Runnable() {

            @Override
            public void run() {
                initNameList();
                switch (mTab) {
                    case ADD_FROM_CONTACTS:
                        initContactsList();
                        break;
                    case ADD_FROM_CALLLOG:
                        initCallLogList();
                        break;
                    case ADD_FROM_MESSAGING:
                        initMessagingList();
                    default:
                        break;
                }
            }
        }).start();
    }

    private void initNameList() {
        // Emptied first so entries from an earlier fill do not remain.
        mNameMap.clear();
        final String[] projection = new String[] {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex(projection[0]));
            String number = cursor.getString(cursor.getColumnIndex(projection[1]));
            // A later row for the same number overwrites the earlier name. Keys are the exact
            // strings the contacts store holds, so "138 0013 8000" and "13800138000" are different
            // keys.
            mNameMap.put(number, name);
        }
        cursor.close();
    }

    /**
     * Returns null when the number is not in the map, and the adapters then show the number in
     * place of a name.
     */
    private String getContactName(String number) {
        return mNameMap.get(number);
    }

    private void initContactsList() {
        final String[] projection = new String[] {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        // Produces one row per phone entry, so a contact with two numbers appears twice. The name
        // here comes straight from the cursor, not from mNameMap.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex(projection[0]));
            String number = cursor.getString(cursor.getColumnIndex(projection[1]));

            ContentValues value = new ContentValues();
            value.put(DISPLAY_NAME, name);
            value.put(PHONE_NUMBER, number);

            // Each row is posted separately, so the list grows on screen while the query is still
            // running.
            Message msg = mHandler.obtainMessage(UPDATE_LIST_ASYNC);
            msg.obj = value;
            mHandler.sendMessage(msg);
        }
        cursor.close();
    }

    private void initCallLogList() {
        // Sorted by date descending, so the newest calls come first. Numbers are looked up in
        // mNameMap as stored, with no prefix stripped.
        Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, "date desc");
        while (cursor.moveToNext()) {
            String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
            int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
            long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
            String name = getContactName(number);
            ContentValues value = new ContentValues();
            value.put(DISPLAY_NAME, name);
            value.put(PHONE_NUMBER, number);
            value.put(CallLog.Calls.TYPE, type);
            value.put(CallLog.Calls.DATE, date);

            Message msg = mHandler.obtainMessage(UPDATE_LIST_ASYNC);
            msg.obj = value;
            mHandler.sendMessage(msg);
        }
        cursor.close();
    }

    private void initMessagingList() {
        // Reads only the inbox, and no sort order is given, so the provider's default order
        // applies.
        Cursor cursor = getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            long date = cursor.getLong(cursor.getColumnIndex(Telephony.Sms.Inbox.DATE));
            String body = cursor.getString(cursor.getColumnIndex(Telephony.Sms.Inbox.BODY));
            int read = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.Inbox.READ));
            String number = cursor.getString(cursor.getColumnIndex(Telephony.Sms.Inbox.ADDRESS));

            // Strip the country code so the number matches contact entries
            if (number != null) {
                // For example, "+8613800138000" becomes "13800138000" before the name lookup, and
                // that shorter form is also what the row stores.
                number = number.replace("+86", "");
            }
            String name = getContactName(number);
            ContentValues value = new ContentValues();
            value.put(DISPLAY_NAME, name);
            value.put(PHONE_NUMBER, number);
            value.put(Telephony.Sms.Inbox.DATE, date);
            value.put(Telephony.Sms.Inbox.BODY, body);
            value.put(Telephony.Sms.Inbox.READ, read);

            Message msg = mHandler.obtainMessage(UPDATE_LIST_ASYNC);
            msg.obj = value;
            mHandler.sendMessage(msg);
        }
        cursor.close();
    }

    /**
     * This is created when the Activity is constructed on the main thread, so handleMessage runs
     * there and mContactsList is touched only from that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_LIST_ASYNC:
                    ContentValues value = (ContentValues)(msg.obj);
                    // Append order gives each row its position, which onItemClick records and
                    // addToDB later uses with get(location).
                    mContactsList.add(value);
                    ((SimpleBaseAdapter<?>) mContactsListView.getAdapter()).notifyDataSetChanged();
                default:
                    break;
            }
        };
    };

    /**
     * Looks up the header, the list and the OK and cancel buttons in the inflated layout, so
     * setContentView must already have run.
     */
    private void initViews() {
        HeaderView headerView = (HeaderView)findViewById(R.id.privacy_addfromcontacts_header);

        headerView.setOnHeaderClickListener(this);

        switch (mTab) {
            case ADD_FROM_CONTACTS:
                headerView.setHeaderTitle(getString(R.string.privacy_add_from_contacts_header));
                break;
            case ADD_FROM_CALLLOG:
                headerView.setHeaderTitle(getString(R.string.privacy_add_from_calllog_header));
                break;
            case ADD_FROM_MESSAGING:
                headerView.setHeaderTitle(getString(R.string.privacy_add_from_messaging_header));
                break;
        }

        mContactsListView = (ListView)findViewById(R.id.privacy_addfromcontacts_contacts);
        mContactsListView.setAdapter(getAdapter());
        mContactsListView.setOnItemClickListener(this);

        Button okBtn = (Button)findViewById(R.id.privacy_addfromcontacts_menu_OK);
        okBtn.setOnClickListener(this);

        Button cancelBtn = (Button)findViewById(R.id.privacy_addfromcontacts_menu_cancel);
        cancelBtn.setOnClickListener(this);
    }

    /**
     * All three adapters are given mContactsList, so rows that mHandler appends are the rows they
     * display.
     */
    private SimpleBaseAdapter<ContentValues> getAdapter() {
        SimpleBaseAdapter<ContentValues> adapter = null;
        switch (mTab) {
            case ADD_FROM_CONTACTS:
                adapter = new ContactsAdapter(this, mContactsList);
                break;
            case ADD_FROM_CALLLOG:
                adapter = new CallLogAdapter(this, mContactsList);
                break;
            case ADD_FROM_MESSAGING:
                adapter = new MsgLogAdapter(this, mContactsList);
            default:
                break;
        }
        return adapter;
    }

    @Override
    public void OnHeaderClick(View v, int option) {
        switch (option) {
            case HeaderView.HEADER_BACK:
                finish();
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
        // The checkbox state after the toggle decides whether the position is added to or removed
        // from mCheckedList.
        CheckBoxView checkBoxView = getCheckBoxView(view);
        checkBoxView.setChecked(!checkBoxView.isChecked());
        if (checkBoxView.isChecked()) {
            mCheckedList.add(location);
        } else {
            // Integer.valueOf makes this remove(Object), which removes by value. With checked
            // positions [5, 0], tapping row 0 again removes 0, whereas remove(int 0) would remove
            // the element at index 0, which is 5.
            mCheckedList.remove(Integer.valueOf(location));
        }
    }

    /**
     * Each item layout uses its own checkbox id, so the id is chosen by mTab and must match the
     * layout that getAdapter's adapter inflates.
     */
    private CheckBoxView getCheckBoxView(View view) {
        CheckBoxView checkBoxView = null;
        switch (mTab) {
            case ADD_FROM_CONTACTS:
                checkBoxView = (CheckBoxView)view.findViewById(R.id.privacy_addfromcontacts_item_check);
                break;
            case ADD_FROM_CALLLOG:
                checkBoxView = (CheckBoxView)view.findViewById(R.id.privacy_addcontacts_calllog_item_check);
                break;
            case ADD_FROM_MESSAGING:
                checkBoxView = (CheckBoxView)view.findViewById(R.id.privacy_addcontacts_messaging_item_check);
            default:
                break;
        }
        return checkBoxView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.privacy_addfromcontacts_menu_OK:
                addToDB();
                finish();
                break;
            case R.id.privacy_addfromcontacts_menu_cancel:
                finish();
            default:
                break;
        }
    }

    /**
     * Walks the checked positions in the order they were checked and adds each number that
     * pricontacts does not already hold.
     */
    private void addToDB() {
        boolean isAdded = false;
        for (Integer location : mCheckedList) {
            ContentValues valueTemp = mContactsList.get(location);
            // Dashes are removed, so "138-0013-8000" is stored as "13800138000". This stripped
            // form is also what the call-log and SMS matching use.
            String number = valueTemp.getAsString("number").replace("-", "");
            String name = valueTemp.getAsString("name");
            // A number that is already stored is skipped entirely: nothing is inserted or moved
            // for it, and it does not count toward the toast.
            Cursor c = getContentResolver().query(CONTENT_URI_PRICONTACTS, null, PHONE_NUMBER + " == ?", new String[] {number},
                    null);
            if (c.getCount() == 0) {
                ContentValues value = new ContentValues();
                value.put(DISPLAY_NAME, name);
                value.put(PHONE_NUMBER, number);
                // The insert must come before addSystemMsgLogToGuard, because that method scans
                // pricontacts and would otherwise miss the new number.
                getContentResolver().insert(CONTENT_URI_PRICONTACTS, value);
                // Runs once for each newly added number, and each run rescans every stored number,
                // not only the new one.
                addSystemMsgLogToGuard();
                addToGuardCallLog(number);
                isAdded = true;
            }
            c.close();
        }
        // Shows one toast however many numbers were added.
        if (isAdded)
            showToast();
    }

    /**
     * Matches the calls whose number is this one or this one with the +86 country code, e.g.
     * "12345" and "+8612345". The same selection drives the copy and the delete, so every copied
     * row is deleted.
     */
    private void addToGuardCallLog(String number) {
        String[] selectionArgs = new String[] {number, "+86" + number};
        Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, "number IN (?, ?)", selectionArgs, null);
        while (cursor.moveToNext()) {
            int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
            long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));

            ContentValues value = new ContentValues();
            // The stored number is the method argument, so a system row for "+8612345" is stored
            // as "12345", and the row's own number column is not copied.
            value.put(PHONE_NUMBER, number);
            value.put(CallLog.Calls.TYPE, type);
            value.put(CallLog.Calls.DATE, date);

            getContentResolver().insert(CONTENT_URI_PRICALLLOG, value);
        }
        cursor.close();
        // The delete runs after the cursor is closed and uses the same selection as the query.
        getContentResolver().delete(CallLog.Calls.CONTENT_URI, "number IN (?, ?)", selectionArgs);
    }

    /**
     * For every number in pricontacts, copies matching SMS rows from the whole SMS store, not just
     * the inbox, into primsglog, keeping each row's original address and TYPE. It then deletes
     * those rows from the system store.
     */
    private void addSystemMsgLogToGuard() {
        Cursor cursor = getContentResolver().query(CONTENT_URI_PRICONTACTS, null, null, null, null);
        while (cursor.moveToNext()) {
            String number = cursor.getString(cursor.getColumnIndex(PHONE_NUMBER));
            // the number itself or with the +86 country code
            String[] selectionArgs = new String[] {number, "+86" + number};
            Cursor c = getContentResolver().query(Telephony.Sms.CONTENT_URI, null, "address IN (?, ?)", selectionArgs, null);
            while (c.moveToNext()) {
                ContentValues value = new ContentValues();
                value.put(Telephony.Sms.Inbox.ADDRESS, c.getString(c.getColumnIndex(Telephony.Sms.Inbox.ADDRESS)));
                value.put(Telephony.Sms.Inbox.DATE, c.getLong(c.getColumnIndex(Telephony.Sms.Inbox.DATE)));
                value.put(Telephony.Sms.Inbox.BODY, c.getString(c.getColumnIndex(Telephony.Sms.Inbox.BODY)));
                value.put(Telephony.Sms.Inbox.READ, c.getInt(c.getColumnIndex(Telephony.Sms.Inbox.READ)));
                value.put(Telephony.Sms.Inbox.TYPE, c.getInt(c.getColumnIndex(Telephony.Sms.Inbox.TYPE)));
                getContentResolver().insert(CONTENT_URI_PRIMSGLOG, value);
            }
            c.close();
            // The delete runs only after every matching row for this number has been copied.
            getContentResolver().delete(Telephony.Sms.CONTENT_URI, "address IN (?, ?)", selectionArgs);
        }
        cursor.close();
    }

    private void showToast() {
        CustomToast toast = new CustomToast(this);
        toast.makeCustomText(this, getString(R.string.privacy_msg_add_success), Toast.LENGTH_SHORT);
    }

    /**
     * Shows a name and a number per row. Each call inflates a new layout and ignores convertView,
     * and the checkbox is restored from mCheckedList.
     */
    private class ContactsAdapter extends SimpleBaseAdapter<ContentValues> {

        public ContactsAdapter(Context context, List<ContentValues> list) {
            super(context, list);
        }

        @Override
        public View getView(int location, View convertView, ViewGroup parent) {
            ContentValues value = mList.get(location);
            LinearLayout layout = (LinearLayout)mLI.inflate(R.layout.privacy_addfromcontacts_item, null);
            TextView nameTV = (TextView)layout.findViewById(R.id.privacy_addfromcontacts_item_name);
            nameTV.setText(value.getAsString(DISPLAY_NAME));
            TextView numberTV = (TextView)layout.findViewById(R.id.privacy_addfromcontacts_item_number);
            numberTV.setText(value.getAsString(PHONE_NUMBER));
            CheckBoxView checkBoxView = getCheckBoxView(layout);
            if (mCheckedList.contains(location)) {
                checkBoxView.setChecked(true);
            }
            return layout;
        }

    }

    private class CallLogAdapter extends SimpleBaseAdapter<ContentValues> {

        public CallLogAdapter(Context context, List<ContentValues> list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ContentValues value = mList.get(position);
            LinearLayout layout = (LinearLayout)mLI.inflate(R.layout.privacy_addcontacts_calllog_item, null);
            TextView nameTV = (TextView)layout.findViewById(R.id.privacy_addcontacts_calllog_item_name);

            if (value.getAsString(DISPLAY_NAME) != null) {
                nameTV.setText(value.getAsString(DISPLAY_NAME));
            } else {
                // When no contact name was found, the row shows the number, since CONTACT_NUMBER
                // names the same key as PHONE_NUMBER.
                nameTV.setText(value.getAsString(CONTACT_NUMBER));
            }

            TextView dateTV = (TextView)layout.findViewById(R.id.privacy_addcontacts_calllog_item_time);
            // Shows month, day, hour and minute wrapped in square brackets.
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
            Date date = new Date(value.getAsLong(CallLog.Calls.DATE));
            dateTV.setText(String.format("[%s]", sdf.format(date)));
            ImageView typeView = (ImageView)layout.findViewById(R.id.privacy_addcontacts_calllog_item_type);
            int type = value.getAsInteger(CallLog.Calls.TYPE);
            // Incoming, missed and outgoing calls each get an icon, and any other call type leaves
            // the icon unset.
            switch (type) {
                case CallLog.Calls.INCOMING_TYPE:
                    typeView.setImageResource(R.drawable.call_log_type_incoming);
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    typeView.setImageResource(R.drawable.call_log_type_missed);
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                    typeView.setImageResource(R.drawable.call_log_type_outgoing);
                default:
                    break;
            }
            CheckBoxView checkBoxView = getCheckBoxView(layout);
            if (mCheckedList.contains(position)) {
                checkBoxView.setChecked(true);
            }
            return layout;
        }

    }

    private class MsgLogAdapter extends SimpleBaseAdapter<ContentValues> {

        public MsgLogAdapter(Context context, List<ContentValues> list) {
            super(context, list);
        }

        @Override
        public View getView(int location, View convertView, ViewGroup parent) {
            ContentValues value = mList.get(location);
            LinearLayout layout = (LinearLayout)mLI.inflate(R.layout.privacy_addcontacts_messaging_item, null);
            ImageView typeIV = (ImageView)layout.findViewById(R.id.privacy_addcontacts_messaging_item_type);
            // A READ value of 0 shows the unread icon, and any other value shows the read icon.
            if (value.getAsInteger(Telephony.Sms.Inbox.READ) == 0) {
                typeIV.setImageResource(R.drawable.privacy_sms_unread);
            } else {
                typeIV.setImageResource(R.drawable.privacy_sms_read);
            }
            TextView nameTV = (TextView)layout.findViewById(R.id.privacy_addcontacts_messaging_item_name);

            String name = value.getAsString(DISPLAY_NAME);
            if (name != null) {
                nameTV.setText(name);
            } else {
                nameTV.setText(value.getAsString(PHONE_NUMBER));
            }

            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
            Date msgDate = new Date(value.getAsLong(Telephony.Sms.Inbox.DATE));
            String date = String.format("[%s]", sdf.format(msgDate));

            String body = value.getAsString(Telephony.Sms.Inbox.BODY);
            TextView bodyTV = (TextView)layout.findViewById(R.id.privacy_addcontacts_messaging_item_body);
            // The bracketed date is joined directly to the message body with no space between
            // them.
            bodyTV.setText(date + body);
            CheckBoxView checkBoxView = getCheckBoxView(layout);
            if (mCheckedList.contains(location)) {
                checkBoxView.setChecked(true);
            }
            return layout;
        }

    }
}
