/*
 * Shared base for the privacy screens, which list stored entries in a grid, let the user tick them
 * and then run UnentryptionThread over the list. initData loads the entities from
 * entryptionManager, shortens each name for display and rebuilds checkIndex. checkIndex is a
 * vector parallel to fileEntities and names, and it is shared with the grid adapter. Subclasses
 * must set entryptionManager, gridView, allSelectButton and adapter before these methods run, and
 * they override refreshView to rebuild the grid. saveAndUnentryption starts the background thread,
 * which reports through handler so that handleMessage updates the progress dialog on the
 * activity's thread.
 */
package com.talvirio.privacyprotection.ui.privacyprotection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.ui.widget.PopupMenu;
import com.talvirio.privacyprotection.util.DataMethod;
import com.talvirio.privacyprotection.util.privacyprotection.EntryptionManager;
import com.talvirio.privacyprotection.util.privacyprotection.FileEntity;
import com.talvirio.privacyprotection.util.privacyprotection.FileMethod;
import com.talvirio.privacyprotection.util.privacyprotection.UnentryptionThread;

import java.util.Vector;

public class PrivacyBaseActivity extends Activity implements Handler.Callback,
		PopupMenu.OnPopupMenuClickListener {
	EntryptionManager entryptionManager;
	GridView gridView;
	String[] typeString;
	Button allSelectButton;
	GridAdapter adapter;
	String[] names;
	/**
	 * Holds one flag per entity, in the same order, so index i describes fileEntities.elementAt(i)
	 * and names[i]. It is null when entryptionManager returns no list.
	 */
	Vector<Integer> checkIndex;
	ProgressDialog progressDialog;
	Vector<FileEntity> fileEntities;

	public void openFile(final int position) {
		// The entity is stored in checkEntity before it is opened, so a subclass's
		// onActivityResult can later act on the same entity. position must be a valid index into
		// fileEntities.
		checkEntity = fileEntities.elementAt(position);
		entryptionManager.openFile(checkEntity, this);
	}

	public void initData() {
		/* get all encrypted files */
		fileEntities = entryptionManager.getAllFileEntities();
		// A null result clears both names and checkIndex. After that, setSelect and
		// saveAndUnentryption only show the empty-list toast.
		if (fileEntities != null) {
			initIndex(fileEntities);
			int size = fileEntities.size();
			names = new String[size];
			for (int i = 0; i < size; i++) {
				String name = fileEntities.elementAt(i).name;
				name = FileMethod.cutName(name);
				names[i] = name;
			}
		} else {
			names = null;
			checkIndex = null;
		}
	}

	/* record the check state of each item: 1 unchecked, 2 checked */
	public void initIndex(Vector<FileEntity> fileEntities) {
		// A new vector is built rather than the old one being cleared, so an adapter still holding
		// the previous vector is not changed. A null argument leaves checkIndex as it was.
		if (fileEntities != null) {
			int size = fileEntities.size();
			checkIndex = new Vector<Integer>();
			for (int i = 0; i < size; i++) {
				checkIndex.add(1);
			}
		}
	}

	FileEntity checkEntity;

	/**
	 * id names a string-array resource whose entries become the menu items, all in group 0. Clicks
	 * come back to this activity's OnPopupMenuClick.
	 */
	public void showAddMenu(int id, int title) {
		String[] stringarray = this.getResources().getStringArray(id);
		int groupId = 0;
		PopupMenu popmenu = new PopupMenu(this);
		popmenu.setHeaderTitle(title);
		for (String s : stringarray) {
			popmenu.addItem(groupId, s);
		}
		popmenu.setOnPopupMenuClickListener(this);
		popmenu.show();

	}

	/**
	 * Does nothing here; a subclass that opens the menu supplies the handling.
	 */
	@Override
	public void OnPopupMenuClick(View v, int menuId, int itemId) {
	}

	public void setSelect(Button button) {
		if (checkIndex == null || checkIndex.size() == 0) {
			DataMethod.showShortToast(R.string.privacy_noenprytion, this);
			return;
		}
		// The button's own label stores the toggle state. The select-all text ticks every entry
		// and switches the label to unselect-all, and unselect-all does the reverse. A label that
		// matches neither text does nothing.
		String function = button.getText().toString().trim();
		if (function.equals(DataMethod.getString(this, R.string.selectall))) {
			selectAll(checkIndex, adapter);
			button.setText(DataMethod.getString(this, R.string.unselectall));
		} else if (function.equals(DataMethod.getString(this,
				R.string.unselectall))) {
			unSelectAll(checkIndex, adapter);
			button.setText(DataMethod.getString(this, R.string.selectall));
		}
	}

	public void selectAll(Vector<Integer> indexMap, BaseAdapter adapter) {
		int count = indexMap.size();
		for (int i = 0; i < count; i++) {
			// Only flags equal to 1 change. indexMap must not be null, which setSelect checks
			// before calling. notifyDataSetChanged makes the grid rebind so the checkboxes follow
			// the flags.
			if (indexMap.elementAt(i) == 1)
				indexMap.set(i, 2);
		}
		adapter.notifyDataSetChanged();
	}

	public void unSelectAll(Vector<Integer> indexMap, BaseAdapter adapter) {
		if (indexMap == null) {
			return;
		}
		int count = indexMap.size();
		for (int i = 0; i < count; i++) {
			if (indexMap.elementAt(i) == 2)
				indexMap.set(i, 1);
		}
		adapter.notifyDataSetChanged();
	}

	public void saveAndUnentryption() {
		if (checkIndex == null || checkIndex.size() == 0) {
			DataMethod.showShortToast(R.string.privacy_noenprytion, this);
			return;
		}
		// The dialog message starts at 0 followed by %. The thread gets the same vector objects
		// the grid uses, not copies.
		String strMsg = DataMethod.getString(this,
				R.string.privacy_unencryptioning_scan, 0);
		showProgressDialog(DataMethod.getString(this, R.string.privacy_scan),
				strMsg + "%");
		UnentryptionThread thread = new UnentryptionThread(handler,
				fileEntities, checkIndex, entryptionManager);
		thread.start();
	}

	/**
	 * Built in a field initializer with this activity as its callback, so it is bound to the
	 * thread that constructs the activity, and handleMessage runs there.
	 */
	private Handler handler = new Handler(this);

	@Override
	public boolean handleMessage(Message msg) {
		Bundle bundle = msg.getData();
		// A bundle with the key finish closes the dialog and picks its toast from the hascheck
		// flag. Any other message carries a percentage under state; for example, state 40 shows
		// the unencryption text formatted with 40, followed by %.
		if (bundle.containsKey("finish")) {
			progressDialog.dismiss();
			if (!bundle.getBoolean("hascheck")) {
				DataMethod.showShortToast(R.string.encryption_notcheck, this);
			} else {
				DataMethod.showShortToast(R.string.unencryption_success, this);
			}
		} else {
			int state = bundle.getInt("state");
			String strMsg = DataMethod.getString(this,
					R.string.privacy_unencryptioning, state);
			progressDialog.setTitle(R.string.privacy_unencryption);
			progressDialog.setMessage(strMsg + "%");
			// Each progress message also resets the toggle label to select-all. It then calls
			// refreshView, which in the subclasses reloads the entities and resets every flag to
			// 1.
			allSelectButton.setText(DataMethod.getString(this,
					R.string.selectall));
			refreshView();
		}
		return false;
	}

	public void refreshView() {
	}

	public void refresh(String name) {
		// Inserts name into the success toast, then reloads the grid.
		DataMethod.showShortToast(R.string.encryption_success, name, this);
		refreshView();
	}

	public void refresh() {
		// The same as above, using the generic selection text as the name.
		DataMethod.showShortToast(R.string.encryption_success,
				DataMethod.getString(this, R.string.encryption_select), this);
		refreshView();
	}

	public void showProgressDialog(String strTitle, String strMsg) {
		// Each call creates a new dialog and replaces the field, so handleMessage acts on the most
		// recent one. Because it is cancelable, back closes it, and nothing shown here stops the
		// thread.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(strTitle);
		progressDialog.setMessage(strMsg);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}
}
