/*
 * Shows the private message history with one phone number and lets the user send new texts to it.
 * Rows come from the app's own message-log provider URI: initList copies them into a shared list
 * that the nested adapter renders, and marks unread rows as read along the way. Sending goes
 * through the default SmsManager and then inserts a "sent" row into the same log. A content
 * observer is registered in onStart and removed in onStop; while registered, any change to the log
 * reloads the list and refreshes the adapter.
 */
package com.talvirio.privacyprotection.ui.privacyprotection;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.ui.widget.HeaderView;
import com.talvirio.privacyprotection.ui.widget.SimpleBaseAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ComposeMessageActivity extends Activity
        implements HeaderView.OnHeaderClickListener, View.OnClickListener {

    private String mName;
    private String mNumber;
    private ListView mMsgListView;
    private EditText mMsgET;
    private static final Uri CONTENT_URI_PRIMSGLOG
                    = Uri.parse("content://com.talvirio.privacyprotection/primsglog");
    private ContentObserver mObserver;
    /**
     * This one list object is handed to the adapter in initViews. initList clears and refills it
     * in place, so the adapter sees new rows without being replaced.
     */
    private List<ContentValues> mMsgList = new ArrayList<ContentValues>();
    private final View.OnCreateContextMenuListener mOnCreateContextMenuListener
                    = new View.OnCreateContextMenuListener() {
                public void onCreateContextMenu(ContextMenu menu, View v,
                                ContextMenu.ContextMenuInfo menuInfo) {
                }
        };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_compose_message);

        // The launching intent must carry extras, because bundle is used without a null check.
        // "number" is the conversation's address; "name" may be absent.
        Bundle bundle = this.getIntent().getExtras();
        mName = bundle.getString("name");
        mNumber = bundle.getString("number");

        initList();
        initViews();

        // The Handler is created on the thread running onCreate, which is the UI thread, so
        // onChange runs there and can touch the list view.
        mObserver = new PrivacyMsgLogObserver(new Handler());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Passing true also reports changes to URIs below the primsglog path.
        getContentResolver().registerContentObserver(CONTENT_URI_PRIMSGLOG,
                        true, mObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getContentResolver().unregisterContentObserver(mObserver);
    }

    private void initList() {
        mMsgList.clear();
        // The address is the number itself or with the +86 country code, for example "12345" or
        // "+8612345". Rows are sorted oldest first.
        Cursor c = getContentResolver().query(CONTENT_URI_PRIMSGLOG, null,
                        "address IN (?, ?)", new String[] { mNumber, "+86" + mNumber }, "date asc");

        // Only date, body and type are copied into each list entry; read and id are used just for
        // the update below.
        while (c.moveToNext()) {
            ContentValues cv = new ContentValues();
            cv.put("date", c.getLong(c.getColumnIndex("date")));
            cv.put("body", c.getString(c.getColumnIndex("body")));
            cv.put("type", c.getString(c.getColumnIndex("type")));
            mMsgList.add(cv);

            // mark unread messages as read
            if (c.getInt(c.getColumnIndex("read")) == 0) {
                ContentValues readvalue = new ContentValues();
                readvalue.put("read", 1);
                // The row is selected by its id placed into the where clause, so id 7 gives "id ==
                // '7'".
                getContentResolver().update(CONTENT_URI_PRIMSGLOG, readvalue,
                                "id == '"
                                + c.getInt(c.getColumnIndex("id")) + "'",
                                null);
            }
        }
        c.close();
    }

    private void initViews() {
        HeaderView hv = (HeaderView) findViewById(R.id.privacy_compose_message_header);
        hv.setOnHeaderClickListener(this);
        // The title falls back to the raw number when the intent supplied no name.
        if (mName == null) {
            hv.setHeaderTitle(mNumber);
        } else {
            hv.setHeaderTitle(mName);
        }

        mMsgListView = (ListView) findViewById(R.id.privacy_compose_message_history);
        mMsgListView.setDivider(null);
        mMsgListView.setAdapter(new ComposeMessageAdapter(this, mMsgList));
        mMsgListView.setOnCreateContextMenuListener(mOnCreateContextMenuListener);

        mMsgET = (EditText) findViewById(R.id.privacy_compose_message_edit);
        Button btn = (Button) findViewById(R.id.privacy_compose_message_send);
        btn.setOnClickListener(this);
    }

    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }

    private void MsgNotNullWarning() {
        Toast.makeText(this, getString(R.string.privacy_msg_not_null),
                        Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the back option is handled, and it closes this screen.
     */
    public void OnHeaderClick(View view, int option) {
        switch (option) {
            case HeaderView.HEADER_BACK:
            finish();
            break;
            default:
            break;
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.privacy_compose_message_send:
            String msg = mMsgET.getText().toString();
            // Only a completely empty string is rejected, so text of just spaces is still sent.
            if (msg.equals("")) {
                MsgNotNullWarning();
            } else {
                sendMessage(msg);
            }
            break;
        }
    }

    /**
     * The SMS is sent with no sent or delivery intents, so failures are not reported here. The
     * on-screen list is not changed directly; it shows the new row only once the observer reloads
     * the log.
     */
    private void sendMessage(String msg) {
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(mNumber, null, msg, null, null);

        ContentValues cv = new ContentValues();
        // The number is stored without the +86 prefix, which matches the first address argument of
        // the query in initList.
        cv.put("address", mNumber);
        cv.put("date", System.currentTimeMillis());
        cv.put("body", msg);
        cv.put("type", Telephony.Sms.MESSAGE_TYPE_SENT);
        getContentResolver().insert(CONTENT_URI_PRIMSGLOG, cv);
        mMsgET.clearComposingText();
        mMsgET.setText("");
    }

    private class ComposeMessageAdapter extends SimpleBaseAdapter<ContentValues> {

        public ComposeMessageAdapter(Context context, List<ContentValues> list) {
            super(context, list);
        }

        @Override
        public View getView(int location, View convertView, ViewGroup parent) {
            ContentValues cv = mList.get(location);
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
            // The timestamp is shown as month-day hour:minute in square brackets, for example
            // "[03-01 14:05]".
            String date = String.format("[%s]", sdf.format(new Date(cv.getAsLong("date"))));
            String body = cv.getAsString("body");
            // The type was copied from the cursor as a string; getAsInteger converts it for the
            // comparison with the inbox type.
            boolean isReceived = cv.getAsInteger("type") == Telephony.Sms.MESSAGE_TYPE_INBOX;

            // A fresh item layout is inflated on every call, and convertView is not reused.
            LinearLayout layout = (LinearLayout) mLI.inflate(R.layout.privacy_compose_message_item, null);

            TextView nametv = (TextView)layout.findViewById(R.id.privacy_compose_message_item_name);
            if (isReceived) {
                if (mName == null) {
                    nametv.setText(mNumber);
                } else {
                    nametv.setText(mName);
                }
            } else {
                nametv.setText(R.string.msg_me);
            }

            TextView datetv = (TextView)layout.findViewById(R.id.privacy_compose_message_item_date);
            datetv.setText(date);

            TextView bodytv = (TextView)layout.findViewById(R.id.privacy_compose_message_item_body);
            bodytv.setText(body);

            // Received messages get the right-hand bubble and everything else the left-hand one.
            if (isReceived) {
                layout.setBackgroundResource(R.drawable.msg_bg_right);
            } else {
                layout.setBackgroundResource(R.drawable.msg_bg_left);
            }

            return layout;
        }
    }

    private class PrivacyMsgLogObserver extends ContentObserver {

        public PrivacyMsgLogObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The whole list is re-queried rather than patched, and the adapter is then told to
            // redraw.
            initList();
            ((SimpleBaseAdapter<?>) mMsgListView.getAdapter()).notifyDataSetChanged();
        }
    }
}
