/*
 * Screen for the image category, built on PrivacyBaseActivity with an EntryptionManager of type 0.
 * The header's add action opens a popup offering three sources: camera capture, gallery pick and
 * FileExplorer. Each source starts an activity for result, and onActivityResult hands the new
 * image to entryptionManager and reloads the grid. cameraPath carries the capture file's path from
 * getPicFromCamera to the camera result. Selection, select-all and the encryption button work as
 * in the base class, and MyGridAdapter draws each entry with a picture icon.
 */
package com.talvirio.privacyprotection.ui.privacyprotection;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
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
import com.talvirio.privacyprotection.ui.widget.PopupMenu;
import com.talvirio.privacyprotection.util.DataMethod;
import com.talvirio.privacyprotection.util.privacyprotection.EntryptionManager;
import com.talvirio.privacyprotection.util.privacyprotection.FileMethod;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class PrivacyImage extends PrivacyBaseActivity implements
		PopupMenu.OnPopupMenuClickListener, Handler.Callback {
	
	/**
	 * MIME type that limits the gallery pick to images.
	 */
	private static final String IMAGE_UNSPECIFIED = "image/*";

	/**
	 * These values serve both as request codes and as the popup item ids matched in
	 * OnPopupMenuClick, so each menu choice and its result share one number.
	 */
	private static final int MENU_CAMERA_ADD_CAMERA = 0;
	private static final int MENU_CAMERA_ADD_PHOTO = 1;
	private static final int MENU_CAMERA_ADD_FILE = 2;
	/**
	 * Full path of the file the camera writes to. It is set just before the capture starts and
	 * read when the result arrives.
	 */
	private String cameraPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_image);
		entryptionManager = new EntryptionManager(this, 0);

		gridView = (GridView) findViewById(R.id.grid);
		typeString = this.getResources().getStringArray(
				R.array.privacy_image_fomat);
		HeaderView header = (HeaderView) findViewById(R.id.header);
		header.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
			@Override
			public void OnHeaderClick(View v, int option) {
				switch (option) {
				case HeaderView.HEADER_ADD:
					showAddMenu(R.array.privacy_image_add, R.string.privacy_add);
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

		refreshView();
	}

	@Override
	public void refreshView() {
		initData();
		adapter = new MyGridAdapter(this, names, checkIndex);
		gridView.setAdapter(adapter);
	}

	@Override
	public void OnPopupMenuClick(View v, int menuId, int itemId) {
		// Item ids other than 0, 1 and 2 are ignored.
		switch (itemId) {
		case MENU_CAMERA_ADD_CAMERA:
			getPicFromCamera();
			break;
		case MENU_CAMERA_ADD_PHOTO:
			getPicFromPhoto();
			break;
		case MENU_CAMERA_ADD_FILE:
			getPicFromFile();
			break;
		}
	}

	/* come from camera */
	private void getPicFromCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String path = Environment.getExternalStorageDirectory().toString();
		// The yyyyMMddHHmmss pattern has second precision, so two captures within the same second
		// get the same name.
		String name = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
				+ ".jpg";
		// Stored before createFile. If createFile throws, no camera is started but cameraPath
		// still holds this path.
		cameraPath = path + "/" + name;
		try {
			File file = FileMethod.createFile(path, name);
			Uri cameraUri = Uri.fromFile(file);
			// EXTRA_OUTPUT makes the camera write into this file, so the camera result is read
			// from cameraPath and never from the result intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			startActivityForResult(intent, MENU_CAMERA_ADD_CAMERA);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* come from photo */
	private void getPicFromPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				IMAGE_UNSPECIFIED);
		startActivityForResult(intent, MENU_CAMERA_ADD_PHOTO);
	}

	/* come from file */
	private void getPicFromFile() {

		Bundle bundle = new Bundle();
		bundle.putInt("type", 0);
		bundle.putStringArray("typestr", typeString);
		bundle.putString("tittle",
				DataMethod.getString(this, R.string.privacy_image));

		Intent intent = new Intent(this, FileExplorer.class);
		intent.putExtras(bundle);

		startActivityForResult(intent, MENU_CAMERA_ADD_FILE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// File results reload only with result code 10. Camera results are handled whatever the
		// result code is.
		if (requestCode == MENU_CAMERA_ADD_FILE && resultCode == 10) {
			refresh();
		} else if (requestCode == MENU_CAMERA_ADD_CAMERA) {
			try {
				File file = FileMethod.getFile(cameraPath);
				// An empty file means the camera wrote nothing. The file created earlier is then
				// removed and nothing is passed on.
				if (file.length() == 0) {
					FileMethod.delDir(cameraPath);
					return;
				}
				// The captured path goes to entryptionManager. refresh then shows the success
				// toast with the camera text inserted.
				entryptionManager.entryptionFile(cameraPath);
				refresh(DataMethod.getString(this, R.string.encryption_camera));
			} catch (IOException e) {
				// On an IOException the capture file is also removed before the trace is printed.
				FileMethod.delDir(cameraPath);
				e.printStackTrace();
			}
		} else if (requestCode == MENU_CAMERA_ADD_PHOTO) {
			// Gets the result intent and the MediaStore DATA column name. The grid reloads only
			// when the call returns true.
			if (entryptionManager.entryptionFile(data, this,
					MediaStore.Images.Media.DATA))
				refresh();
		} else if (requestCode == 11) {
			// As in PrivacyFile, this acts on the entity that openFile stored, if there is one.
			if (checkEntity != null)
				entryptionManager.entryptionFile(checkEntity);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Adapter, to show data
	 * 
	 */
	public class MyGridAdapter extends GridAdapter {

		public MyGridAdapter(Context ct, String[] names, Vector<Integer> index) {
			// Passes null as the third GridAdapter argument, with names and index coming from the
			// activity's initData.
			super(ct, names, null, index);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder vh;
			// A row is inflated only when there is no recycled view, and its children are cached
			// in the ViewHolder tag.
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

			vh.tv.setText(names[position]);
			vh.iv.setBackgroundResource(R.drawable.icon_pic);
			final CheckBoxView checkBoxView = vh.cv;

			// Set on every bind so the captured position stays current. A tap switches the flag 1
			// to 2 or 2 to 1 and updates the checkbox at once.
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

			// Consumed, so the release does not also toggle the item.
			vh.layout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					openFile(position);
					return true;
				}
			});

			// Syncs the checkbox with the flag, since a reused row may still show another entry's
			// state.
			if (index.elementAt(position) == 1) {
				checkBoxView.setChecked(false);
			} else if (index.elementAt(position) == 2) {
				checkBoxView.setChecked(true);
			}
			return convertView;
		}
	}
}
