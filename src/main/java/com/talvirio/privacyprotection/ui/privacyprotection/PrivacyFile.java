/*
 * Screen for the file category. It configures the shared grid from PrivacyBaseActivity with an
 * EntryptionManager of type 3, and its header either opens FileExplorer to add files or closes the
 * screen. The select-all and encryption buttons call setSelect and saveAndUnentryption in the base
 * class. refreshView rebuilds the adapter from freshly loaded data. MyGridAdapter draws each entry
 * with a default icon, toggles its flag on tap and opens the entity on long press.
 */
package com.talvirio.privacyprotection.ui.privacyprotection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.ui.widget.CheckBoxView;
import com.talvirio.privacyprotection.ui.widget.HeaderView;
import com.talvirio.privacyprotection.util.DataMethod;
import com.talvirio.privacyprotection.util.privacyprotection.EntryptionManager;

import java.util.Vector;

public class PrivacyFile extends PrivacyBaseActivity {
	/* request code for adding a file */
	private static final int MENU_FILE_ADD_FILE = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_file);
		// Must be set before refreshView below, which calls initData on it. The value 3 matches
		// the type passed to FileExplorer in getFileFromFile.
		entryptionManager = new EntryptionManager(this, 3);
		gridView = (GridView) findViewById(R.id.grid);
		typeString = this.getResources().getStringArray(
				R.array.privacy_file_fomat);
		HeaderView header = (HeaderView) findViewById(R.id.header);
		header.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
			@Override
			public void OnHeaderClick(View v, int option) {
				switch (option) {
				case HeaderView.HEADER_ADD:
					getFileFromFile();
					break;
				case HeaderView.HEADER_BACK:
					finish();
					break;
				}
			}
		});

		allSelectButton = (Button) findViewById(R.id.selectall);
		allSelectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelect(allSelectButton);
			}
		});

		Button encryption = (Button) findViewById(R.id.encryption);
		encryption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAndUnentryption();
			}
		});

		// Called last, once gridView and allSelectButton are bound.
		refreshView();
	}

	@Override
	public void refreshView() {
		// initData replaces names and checkIndex, so a new adapter is built on every refresh
		// instead of notifying the old one. As a result, every tick is cleared.
		initData();
		adapter = new MyGridAdapter(this, names, checkIndex);
		gridView.setAdapter(adapter);
	}

	/* come from file */
	private void getFileFromFile() {

		// The keys type, typestr and tittle are sent exactly as spelled here, and the receiving
		// screen must read the same spellings.
		Bundle bundle = new Bundle();
		bundle.putInt("type", 3);
		bundle.putStringArray("typestr", typeString);
		bundle.putString("tittle",
				DataMethod.getString(this, R.string.privacy_file));

		Intent intent = new Intent(this, FileExplorer.class);
		intent.putExtras(bundle);

		startActivityForResult(intent, MENU_FILE_ADD_FILE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The list reloads only when the add request returns result code 10. No call in this class
		// uses request code 11; when such a result arrives, the entity last opened through
		// openFile goes to entryptionManager.entryptionFile, which is skipped if none was opened.
		if (requestCode == MENU_FILE_ADD_FILE && resultCode == 10) {
			refresh();
		} else if (requestCode == 11) {
			if (checkEntity != null)
				entryptionManager.entryptionFile(checkEntity);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Adapter, to show the data
	 * 
	 */
	public class MyGridAdapter extends GridAdapter {

		/**
		 * Passes null as the third GridAdapter argument. names and index are the activity's arrays
		 * from initData.
		 */
		public MyGridAdapter(Context ct, String[] names, Vector<Integer> index) {
			super(ct, names, null, index);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder vh;
			// A row is inflated and its child views cached in a ViewHolder tag only when no
			// recycled view is offered.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.privacy_item_layout,
						null);
				vh.tv = (TextView) convertView.findViewById(R.id.txt);
				vh.iv = (ImageView) convertView.findViewById(R.id.img);
				vh.cv = (CheckBoxView) convertView.findViewById(R.id.check);
				vh.layout = (RelativeLayout) convertView
						.findViewById(R.id.layout);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.iv.setBackgroundResource(R.drawable.icon_default);
			vh.tv.setText(names[position]);
			final CheckBoxView checkBoxView = vh.cv;

			// Listeners are set again on every bind so the captured position matches the row now
			// shown. A tap flips the flag between 1 and 2 and sets the checkbox directly, without
			// a full rebind.
			vh.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (index.elementAt(position) == 1) {
						checkBoxView.setChecked(true);
						index.set(position, 2);
					} else if (index.elementAt(position) == 2) {
						checkBoxView.setChecked(false);
						index.set(position, 1);
					}
				}
			});

			vh.layout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					openFile(position);
					// consumed, so the release does not also toggle the item
					return true;
				}
			});

			// A recycled row may still show the previous entry's tick, so the checkbox is set from
			// the flag on every bind.
			if (index.elementAt(position) == 1) {
				checkBoxView.setChecked(false);
			} else if (index.elementAt(position) == 2) {
				checkBoxView.setChecked(true);
			}
			return convertView;
		}
	}
}
