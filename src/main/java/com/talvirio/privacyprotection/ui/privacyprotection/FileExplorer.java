package com.talvirio.privacyprotection.ui.privacyprotection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.ui.widget.CheckBoxView;
import com.talvirio.privacyprotection.ui.widget.HeaderView;
import com.talvirio.privacyprotection.ui.widget.SimpleBaseAdapter;
import com.talvirio.privacyprotection.util.DataMethod;
import com.talvirio.privacyprotection.util.privacyprotection.EntryptionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Browses external storage: folders and the files whose extension is in the "typestr" extra.
 * Checked files are handed to EntryptionManager of the "type" extra on confirm, and result code
 * 10 goes back.
 */
public class FileExplorer extends Activity {
	/* file icons by type: image, audio, video, file */
	private static final int[] ICONS = { R.drawable.icon_pic,
			R.drawable.icon_music, R.drawable.icon_video, R.drawable.icon_default };

	private int mType;
	private String[] mTypeStr;
	private File mRoot;
	private File mCurrent;
	private List<File> mFiles = new ArrayList<File>();
	/* checked paths, kept while moving between folders */
	private Set<String> mChecked = new LinkedHashSet<String>();
	private FileAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_explorer);
		Intent intent = getIntent();
		mType = intent.getIntExtra("type", 3);
		mTypeStr = intent.getStringArrayExtra("typestr");

		HeaderView header = (HeaderView) findViewById(R.id.header);
		String title = intent.getStringExtra("tittle");
		if (title != null) {
			header.setHeaderTitle(title);
		}
		header.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
			@Override
			public void OnHeaderClick(View v, int type) {
				if (type == HeaderView.HEADER_BACK) {
					onBackPressed();
				}
			}
		});

		ListView listView = (ListView) findViewById(R.id.file_explorer_list);
		mAdapter = new FileAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				File file = mFiles.get(position);
				if (file.isDirectory()) {
					showDir(file);
				} else {
					String path = file.getPath();
					if (!mChecked.remove(path)) {
						mChecked.add(path);
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		});

		Button ok = (Button) findViewById(R.id.file_explorer_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});

		mRoot = Environment.getExternalStorageDirectory();
		showDir(mRoot);
	}

	/* Back goes up one folder; at the top it closes the screen */
	@Override
	public void onBackPressed() {
		File parent = mCurrent.getParentFile();
		if (mCurrent.equals(mRoot) || parent == null) {
			finish();
		} else {
			showDir(parent);
		}
	}

	private void confirm() {
		if (mChecked.isEmpty()) {
			DataMethod.showShortToast(R.string.encryption_notcheck, this);
			return;
		}
		EntryptionManager manager = new EntryptionManager(this, mType);
		for (String path : mChecked) {
			manager.entryptionFile(path);
		}
		setResult(10);
		finish();
	}

	/* lists the folders, then the matching files, each by name; hidden ones are left out */
	private void showDir(File dir) {
		mCurrent = dir;
		mFiles.clear();
		File[] files = dir.listFiles();
		if (files != null) {
			List<File> dirs = new ArrayList<File>();
			List<File> plain = new ArrayList<File>();
			for (File file : files) {
				if (file.getName().startsWith(".")) {
					continue;
				}
				if (file.isDirectory()) {
					dirs.add(file);
				} else if (matchType(file.getName())) {
					plain.add(file);
				}
			}
			Comparator<File> byName = new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return a.getName().compareToIgnoreCase(b.getName());
				}
			};
			Collections.sort(dirs, byName);
			Collections.sort(plain, byName);
			mFiles.addAll(dirs);
			mFiles.addAll(plain);
		}
		mAdapter.notifyDataSetChanged();
	}

	/* true when the name's extension is one of typestr */
	private boolean matchType(String name) {
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return false;
		}
		String ext = name.substring(dot + 1);
		for (String t : mTypeStr) {
			if (ext.equalsIgnoreCase(t)) {
				return true;
			}
		}
		return false;
	}

	private class FileAdapter extends SimpleBaseAdapter<File> {
		FileAdapter() {
			super(FileExplorer.this, mFiles);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mLI.inflate(R.layout.file_explorer_item, parent, false);
			}
			File file = mList.get(position);
			ImageView img = (ImageView) convertView.findViewById(R.id.img);
			TextView txt = (TextView) convertView.findViewById(R.id.txt);
			CheckBoxView check = (CheckBoxView) convertView.findViewById(R.id.check);
			if (file.isDirectory()) {
				// folders carry no icon and no check box
				txt.setText(file.getName() + "/");
				img.setImageDrawable(null);
				check.setVisibility(View.INVISIBLE);
			} else {
				txt.setText(file.getName());
				img.setImageResource(ICONS[mType]);
				check.setVisibility(View.VISIBLE);
				check.setChecked(mChecked.contains(file.getPath()));
			}
			return convertView;
		}
	}
}
