/*
 * Shows the private contacts stored in the app's own content provider as a list with an add row at
 * its head, and lets the user add, edit, call, message or delete them through popup menus and
 * dialogs. All writes go to the provider, not to the in-memory list. A content observer registered
 * in onCreate reloads mContactsList from the provider and refreshes the adapter when the contacts
 * URI changes. Adding a new number also moves matching system SMS into the private message log.
 * Deleting a contact removes its rows from the contacts, call-log and message-log tables.
 */
package com.talvirio.privacyprotection.ui.privacyprotection;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.ui.widget.CustomDialog;
import com.talvirio.privacyprotection.ui.widget.PopupMenu;
import com.talvirio.privacyprotection.ui.widget.SimpleBaseAdapter;
import com.talvirio.privacyprotection.util.DataMethod;

import java.util.ArrayList;
import java.util.List;

public class PrivacyMsgContacts extends Activity implements AdapterView.OnItemClickListener,
        PopupMenu.OnPopupMenuClickListener {

    /**
     * These are three tables of the app's own provider: contacts and calls are keyed by a number
     * column, and messages are keyed by an address column.
     */
    private static final Uri CONTENT_URI_PRICONTACTS = Uri.parse(
            "content://com.talvirio.privacyprotection/pricontacts"); //敏感记录
    private static final Uri CONTENT_URI_PRICALLLOG = Uri.parse(
            "content://com.talvirio.privacyprotection/pricalllog"); //敏感记录
    private static final Uri CONTENT_URI_PRIMSGLOG = Uri.parse(
            "content://com.talvirio.privacyprotection/primsglog"); //敏感记录
    /**
     * These are the column names in the contacts and call-log tables. They are also used as keys
     * in the ContentValues rows of mContactsList and as Intent extras for the compose screen.
     */
    private static final String CONTACT_NAME = "name";
    private static final String CONTACT_NUMBER = "number";

    /**
     * OnPopupMenuClick compares the itemId it receives with these values when the group is
     * MENU_GROUP_CONTACTS_ADD.
     */
    private static final int MENU_CONTACTS_ADD_MANUAL = 0;
    private static final int MENU_CONTACTS_ADD_CONTACTS = 1;
    private static final int MENU_CONTACTS_ADD_CALL_LOG = 2;
    private static final int MENU_CONTACTS_ADD_MSG = 3;
    
    /**
     * OnPopupMenuClick compares the itemId with these values when the group is
     * MENU_GROUP_CONTACTS_HANDLE.
     */
    private static final int MENU_CONTACTS_CALL = 0;
    private static final int MENU_CONTACTS_SEND_MSG = 1;
    private static final int MENU_CONTACTS_EDIT = 2;
    private static final int MENU_CONTACTS_DELETE = 3;
    
    /**
     * The group ids tell the shared OnPopupMenuClick callback which popup was clicked: the add
     * popup uses 0 and the per-contact popup uses 1.
     */
    private static final int MENU_GROUP_BASE = 0;
    private static final int MENU_GROUP_CONTACTS_ADD = MENU_GROUP_BASE;
    private static final int MENU_GROUP_CONTACTS_HANDLE = MENU_GROUP_CONTACTS_ADD + 1;
    
    private ListView mContactsListView;
    /**
     * This is the in-memory copy of the contacts table, one ContentValues with name and number per
     * row. List index i is shown at ListView position i + 1 because of the header row.
     */
    private List<ContentValues> mContactsList = new ArrayList<ContentValues>();
    /**
     * Holds the ListView position of the last clicked row, including the header offset.
     * OnPopupMenuClick reads it to find which contact the handle menu refers to.
     */
    private int mContactsPosition;
    private ContactAdapter mContactsAdapter;
    private ContentObserver mObserver;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.privacy_msg_contacts);

        // Loading here, before initViews, means the adapter, which wraps this same list, has the
        // rows from the start.
        initContactsList();
        initViews();
        mObserver = new PrivacyContactsObserver(new Handler());
        // Because notifyForDescendants is true, changes to any URI under the contacts path also
        // trigger a reload.
        getContentResolver().registerContentObserver(CONTENT_URI_PRICONTACTS,
            true, mObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the observer from refreshing the adapter of a destroyed activity.
        getContentResolver().unregisterContentObserver(mObserver);
    }

    private void initViews() {
        mContactsListView = (ListView) findViewById(R.id.privacy_main_contact);

        LinearLayout headerList = (LinearLayout) ((LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.privacy_contact_add, null);

        // The inflated header becomes position 0, which onItemClick treats as the add entry.
        mContactsListView.addHeaderView(headerList);
        mContactsAdapter = new ContactAdapter(this, mContactsList);
        mContactsListView.setAdapter(mContactsAdapter);
        mContactsListView.setOnItemClickListener(this);
        mContactsListView.setOnCreateContextMenuListener(this);
    }

    private void initContactsList() {
        // Clearing first makes this a full reload, so calling it again from the observer does not
        // duplicate rows.
        mContactsList.clear();
        // No sort order is passed, so rows appear in the provider's default order.
        Cursor cursor = getContentResolver().query(CONTENT_URI_PRICONTACTS,
                null, null, null, null);

        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex(CONTACT_NAME));
            String number = cursor.getString(cursor.getColumnIndex(
                        CONTACT_NUMBER));
            ContentValues value = new ContentValues();
            value.put(CONTACT_NAME, name);
            value.put(CONTACT_NUMBER, number);
            mContactsList.add(value);
        }

        cursor.close();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
        long id) {
        mContactsPosition = position;
        // Position 0 is the header row added in initViews. Any other position maps to
        // mContactsList index position - 1.
        if (position == 0) {
            showContactsAddMenu();
        } else {
            showContactsHandleMenu(position);
        }
    }
    
    private void showContactsAddMenu() {
        String[] menuList = getResources().getStringArray(R.array.privacy_contacts_add_menu);
        PopupMenu popupMenu = new PopupMenu(this);
        popupMenu.setHeaderTitle(R.string.privacy_contacts_add_menu_title);
        for (String menuItem : menuList) {
            popupMenu.addItem(MENU_GROUP_CONTACTS_ADD, menuItem); 
        }
        popupMenu.setOnPopupMenuClickListener(this);
        popupMenu.show();
    }
    
    private void showContactsHandleMenu(int position) {
        String[] menuList = getResources().getStringArray(R.array.privacy_contacts_handle_menu);
        PopupMenu popupMenu = new PopupMenu(this);
        // One is subtracted for the header: clicking ListView position 3 shows the contact at list
        // index 2.
        ContentValues value = mContactsList.get(position - 1);
        String title = value.getAsString(CONTACT_NAME);
        if (title == null) { // no name
            title = value.getAsString(CONTACT_NUMBER);
        }
        popupMenu.setHeaderTitle(title);
        
        for (String menuItem : menuList) {
            popupMenu.addItem(MENU_GROUP_CONTACTS_HANDLE, menuItem);
        }
        popupMenu.setOnPopupMenuClickListener(this);
        popupMenu.show();
    }

    private void showAddContactDialog() {
        // Passing null as the row makes the shared dialog start with empty fields. On OK, it also
        // skips the number-change step and the modify toast.
        showEditContactDialog(null, R.string.privacy_contact_add);
    }

    /**
     * Serves both add and edit: value is the existing row, or null for an add. A titleRes of 0
     * leaves the layout's own header text in place.
     */
    private void showEditContactDialog(final ContentValues value, int titleRes) {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        View view = View.inflate(this, R.layout.privacy_edit_contact, null);
        dialog.setContentView(view);

        TextView headerTV = (TextView) view.findViewById(
                R.id.privacy_edit_contact_header_title);

        if (titleRes != 0) {
            headerTV.setText(titleRes);
        }

        final EditText numET = (EditText) view.findViewById(
                R.id.privacy_edit_contact_num);
        final EditText nameET = (EditText) view.findViewById(
                R.id.privacy_edit_contact_name);

        if (value != null) {
            nameET.setText(value.getAsString(CONTACT_NAME));
            numET.setText(value.getAsString(CONTACT_NUMBER));
        }

        Button okBtn = (Button) view.findViewById(R.id.privacy_edit_contact_ok);
        Button cancelBtn = (Button) view.findViewById(
                R.id.privacy_edit_contact_cancel);

        okBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String name = nameET.getText().toString();
                    String number = numET.getText().toString();

                    // An empty number is rejected with a toast and the dialog stays open. An empty
                    // name is replaced by the noname string.
                    if (number.equals("")) {
                        Toast.makeText(PrivacyMsgContacts.this,
                            getResources().getString(R.string.diy_nonumber),
                            Toast.LENGTH_SHORT).show();
                    } else {
                        if (name.equals("")) {
                            name = getResources().getString(R.string.noname);
                        }

                        ContentValues localvalue = new ContentValues();
                        localvalue.put(CONTACT_NAME, name);
                        localvalue.put(CONTACT_NUMBER, number);

                        // Adding and editing both go through addToDB, which matches rows by
                        // number. An edit that changes the number first removes the old row and
                        // moves the contact's private messages and calls to the new number.
                        if (value != null && !number.equals(value.getAsString(CONTACT_NUMBER))) {
                            String oldNumber = value.getAsString(CONTACT_NUMBER);
                            // Example: editing 123 to 456 deletes the 123 contact row and rewrites
                            // messages from 123 or +86123 to address 456. It also rewrites calls
                            // with number 123 to 456, then addToDB inserts the 456 row.
                            getContentResolver().delete(CONTENT_URI_PRICONTACTS,
                                CONTACT_NUMBER + " == ?", new String[] { oldNumber });
                            ContentValues moved = new ContentValues();
                            moved.put("address", number);
                            getContentResolver().update(CONTENT_URI_PRIMSGLOG, moved,
                                "address IN (?, ?)", new String[] { oldNumber, "+86" + oldNumber });
                            moved.clear();
                            moved.put(CONTACT_NUMBER, number);
                            getContentResolver().update(CONTENT_URI_PRICALLLOG, moved,
                                CONTACT_NUMBER + " == ?", new String[] { oldNumber });
                        }
                        // If the number already belongs to a stored contact, addToDB updates that
                        // row instead of inserting. An edit that keeps its number or moves onto an
                        // existing number therefore overwrites the name in place.
                        addToDB(localvalue);
                        dialog.dismiss();

                        // Only edits show the modify toast; adds get their success toast from
                        // addToDB, and only when a row is inserted.
                        if (value != null) {
                            DataMethod.showShortToast(PrivacyMsgContacts.this,
                                R.string.privacy_msg_modify_success);
                        }
                    }
                }
            });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        dialog.show();
    }

    private void clearPrivacyInfo(String number) {
        // The contact and its calls are stored under the number itself.
        String[] numberArgs = new String[] { number };
        getContentResolver().delete(CONTENT_URI_PRICONTACTS,
            CONTACT_NUMBER + " == ?", numberArgs);
        getContentResolver().delete(CONTENT_URI_PRICALLLOG,
            CONTACT_NUMBER + " == ?", numberArgs);
        
        // The message log keys on "address" rather than "number", which may carry the +86 code.
        getContentResolver()
                .delete(CONTENT_URI_PRIMSGLOG,
                        "address IN (?, ?)", new String[] { number, "+86" + number });
    }

    @Override
    public void OnPopupMenuClick(View v, int groupId, int itemId) {
        if (groupId == MENU_GROUP_CONTACTS_ADD) {
            switch (itemId) {
            case MENU_CONTACTS_ADD_MANUAL:
                showAddContactDialog();
                break;
            case MENU_CONTACTS_ADD_CONTACTS:
                // Add-menu items 1 to 3 all open PrivacyAddContacts and differ only in the tab
                // extra, 0, 1 or 2.
                startActivity(new Intent(this, PrivacyAddContacts.class).putExtra("tab", 0));
                break;
            case MENU_CONTACTS_ADD_CALL_LOG:
                startActivity(new Intent(this, PrivacyAddContacts.class).putExtra("tab", 1));
                break;
            case MENU_CONTACTS_ADD_MSG:
                startActivity(new Intent(this, PrivacyAddContacts.class).putExtra("tab", 2));
                break;
            default:
                break;
            }
        } else if (groupId == MENU_GROUP_CONTACTS_HANDLE) {
            // mContactsPosition was set by the click that opened this popup, so the header offset
            // is removed here too.
            ContentValues value = mContactsList.get(mContactsPosition - 1);
            switch (itemId) {
            case MENU_CONTACTS_CALL:
                // ACTION_CALL places the call directly rather than opening the dialer, and it
                // needs the CALL_PHONE permission.
                startActivity(new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + value.getAsString(CONTACT_NUMBER))));
                break;
            case MENU_CONTACTS_SEND_MSG:
                Intent sendMsgIntent = new Intent(this, ComposeMessageActivity.class);
                sendMsgIntent.putExtra(CONTACT_NUMBER, value.getAsString(CONTACT_NUMBER));
                sendMsgIntent.putExtra(CONTACT_NAME, value.getAsString(CONTACT_NAME));
                startActivity(sendMsgIntent);
                break;
            case MENU_CONTACTS_EDIT:
                // A titleRes of 0 keeps the dialog's default header, and value pre-fills both
                // fields.
                showEditContactDialog(value, 0);
                break;
            case MENU_CONTACTS_DELETE:
            	// Nothing is deleted until the user confirms in the dialog that deleteContacts
            	// shows.
            	deleteContacts(value.getAsString(CONTACT_NUMBER));
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Delete the Contacts
     * 
     * @param number number of the contact to delete
     * 
     */

    private void deleteContacts(final String number) {
        // The negative button's listener does nothing, so cancelling only closes the dialog; only
        // the positive button calls clearPrivacyInfo.
        CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
        customBuilder
            .setTitle(R.string.delete)
            .setMessage(R.string.delete_message)
            .setNegativeButton(DataMethod.getString(this, R.string.cancel),
                    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
            .setPositiveButton(DataMethod.getString(this, R.string.ok),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	// number is captured as a final from the menu click, so the dialog deletes
                    	// the contact chosen at that time.
                    	clearPrivacyInfo(number);
                    }
                });
            Dialog dialog = customBuilder.create();
        dialog.show();
    }

    /**
     * Runs each time the options menu is about to show. Instead of filling menu, it opens a
     * confirmation to delete all contacts. Returning true lets the menu be displayed.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
        customBuilder
            .setTitle(DataMethod.getString(this, R.string.delete))
            .setMessage(R.string.privacy_delete_all)
            .setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
            .setPositiveButton(R.string.ok,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAllContacts();
                    }
                });
                
        Dialog dialog = customBuilder.create();
        dialog.show();

        return true;
    }

    private void deleteAllContacts(){
        // clear all contacts Info 
        for (ContentValues values : mContactsList) {
            clearPrivacyInfo(values.getAsString(CONTACT_NUMBER));
        }
    }

    private void addToDB(ContentValues value) {

        // Works as an upsert by number: no matching rows means value is inserted; otherwise every
        // row with that number receives the new name.
        String number = value.getAsString(CONTACT_NUMBER);
        Cursor c = getContentResolver().query(CONTENT_URI_PRICONTACTS, null,
                CONTACT_NUMBER + " == ?", new String[] { number }, null);

        if (c.getCount() == 0) {
            getContentResolver().insert(CONTENT_URI_PRICONTACTS, value);
            // The SMS sweep and success toast follow only a fresh insert. Updating an existing
            // number triggers neither.
            addSystemMsgLogToGuard();
            DataMethod.showShortToast(this, R.string.privacy_msg_add_success);
        } else {
            getContentResolver().update(CONTENT_URI_PRICONTACTS, value,
                CONTACT_NUMBER + " == ?", new String[] { number });
        }

        c.close();
    }

    /**
     * For every private contact, copy the matching system SMS messages
     * into the private message log and remove them from the system.
     */
    private void addSystemMsgLogToGuard() {
        // An SMS address matches a contact's number itself or with the +86 country code. Messages
        // already moved are deleted from the system store, so a later scan does not copy them again.
        Cursor cursor = getContentResolver().query(CONTENT_URI_PRICONTACTS,
                null, null, null, null);

        // A new ContentValues is built for each copied message and assigned to this variable.
        ContentValues value = null;
        while (cursor.moveToNext()) {
            String number = cursor.getString(cursor.getColumnIndex(CONTACT_NUMBER));
            // Example: for number 10086, the query matches addresses 10086 and +8610086.
            String[] numberArgs = new String[] { number, "+86" + number };
            Cursor c = getContentResolver().query(Telephony.Sms.CONTENT_URI, null,
                    Telephony.Sms.ADDRESS + " IN (?, ?)", numberArgs, null);
            while (c.moveToNext()) {
                value = new ContentValues();
                // Only address, date, body, read and type are copied into the private log.
                value.put("address",
                        c.getString(c.getColumnIndex(Telephony.Sms.ADDRESS)));
                value.put("date",
                        c.getLong(c.getColumnIndex(Telephony.Sms.DATE)));
                value.put("body",
                        c.getString(c.getColumnIndex(Telephony.Sms.BODY)));
                value.put("read",
                        c.getInt(c.getColumnIndex(Telephony.Sms.READ)));
                value.put("type",
                        c.getInt(c.getColumnIndex(Telephony.Sms.TYPE)));
                getContentResolver().insert(CONTENT_URI_PRIMSGLOG, value);
            }
            c.close();
            // finally, delete them from the system SMS store
            getContentResolver().delete(Telephony.Sms.CONTENT_URI,
                    Telephony.Sms.ADDRESS + " IN (?, ?)", numberArgs);
        }
        cursor.close();
    }

    /**
     * Each getView call inflates a new item view and fills its name and number from the row at
     * position. position is already the list index, because ListView removes the header offset
     * before asking the adapter.
     */
    private class ContactAdapter extends SimpleBaseAdapter<ContentValues> {
        public ContactAdapter(Context context, List<ContentValues> list) {
            super(context, list);
        }

        public View getView(int position, View view, ViewGroup parent) {
            ContentValues info = mList.get(position);
            LinearLayout layout = (LinearLayout) mLI.inflate(
                    R.layout.privacy_msg_contacts_item, null);

            TextView nameTV = (TextView) layout.findViewById(
                    R.id.privacy_main_contact_item_name);
            nameTV.setText(info.getAsString(CONTACT_NAME));

            TextView numTV = (TextView) layout.findViewById(
                    R.id.privacy_main_contact_item_number);
            numTV.setText(info.getAsString(CONTACT_NUMBER));

            return layout;
        }
    }

    private class PrivacyContactsObserver extends ContentObserver {
        public PrivacyContactsObserver(Handler handler) {
            super(handler);
        }

        /**
         * Runs on the Handler created in onCreate, so the reload and adapter refresh happen on the
         * main thread.
         */
        public void onChange(boolean selfChange) {
            initContactsList();
            // The adapter still points at the refilled list; it is told the rows changed.
            mContactsAdapter.notifyDataSetChanged();
        }
    }
}
