/*
 * Shows the encrypted videos as a grid of checkable items and adds videos from the camera, the
 * media library's video picker or the FileExplorer screen. onCreate wires the header, select-all
 * and encryption buttons, then refreshView builds the adapter from names and checkIndex. A
 * popup-menu choice starts a sub-activity with one of the MENU_VIDEO_* request codes, and
 * onActivityResult hands the returned intent to entryptionManager before refreshing. Each item's
 * checked state lives in the shared index vector, where 1 shows an unchecked box and 2 a checked
 * one.
 */
package com.talvirio.privacyprotection.ui.privacyprotection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import java.util.Vector;

/**
 * Lists the encrypted videos in a grid and adds new ones by recording, picking from the media
 * library or choosing a file. The MENU_VIDEO_* request codes started here must match the branches
 * in onActivityResult.
 */
public class PrivacyVideo extends PrivacyBaseActivity implements PopupMenu.OnPopupMenuClickListener{
	private static final int MENU_VIDEO_ADD_VIDEO = 0;
	private static final int MENU_VIDEO_ADD_PHOTO = 1;
	private static final int MENU_VIDEO_ADD_FILE = 2;
	public static final String VIDEO_UNSPECIFIED = "video/*";	//视频类型
	
	//oncreate
	@Override
	public void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.privacy_video);
		//初始化
		entryptionManager = new EntryptionManager(this, 2);
		gridView = (GridView) findViewById(R.id.grid);
		// The format list is not used by the grid; it is only forwarded to FileExplorer as
		// "typestr" in getVideoFromFile.
		typeString = getResources().getStringArray(R.array.privacy_video_fomat);	
		HeaderView header = (HeaderView) findViewById(R.id.header);
		header.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener(){
			@Override
			public void OnHeaderClick(View v, int option) {
				switch (option) {
				case HeaderView.HEADER_ADD:	
					//加密视频
					showAddMenu(R.array.privacy_video_add, R.string.privacy_add);
					break;
				case HeaderView.HEADER_BACK:		
					finish();
					break;
				default:
					break;
				}
			}
		});
		allSelectButton = (Button)findViewById(R.id.selectall);
		allSelectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//全选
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
		// initData runs first because the adapter below takes names and checkIndex as they stand
		// at construction; each refresh builds a new adapter rather than updating the old one.
		initData();
		adapter = new MyGridAdapter(PrivacyVideo.this, names, checkIndex);
		gridView.setAdapter(adapter);
	}
	
	//popupmenu点击事件
	@Override 
	public void OnPopupMenuClick(View view, int position, int id) {
		// The switch is on id, not position; ids outside the three MENU_VIDEO_* values are
		// ignored.
		switch(id) {
	        case MENU_VIDEO_ADD_VIDEO:	//录制视频
	        	getVideoFromVideo();
	            break;
	        case MENU_VIDEO_ADD_PHOTO:	//选择视频
	        	getVideoFromPhoto();
	            break;
	        case MENU_VIDEO_ADD_FILE:	//从sdcard中加密
	        	getVideoFromFile();
	            break;
	    }	
	}
	
	//录制视频
	private void getVideoFromVideo() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// Quality 0 asks the camera app for low-quality video, per MediaStore's extra.
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,0);
		startActivityForResult(intent,MENU_VIDEO_ADD_VIDEO);
	}
	
	//媒体库选择视频
	private void getVideoFromPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK,null);
		// Picks only from external-storage videos; the result arrives in the MENU_VIDEO_ADD_PHOTO
		// branch of onActivityResult.
		intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_UNSPECIFIED);
		startActivityForResult(intent, MENU_VIDEO_ADD_PHOTO);
	}
	
	//从文件中获取
	private void getVideoFromFile() {
		Bundle bundle = new Bundle();
		// These extras are looked up by key on the receiving screen, so the keys, including the
		// spelling "tittle", must stay as written.
		bundle.putInt("type", 2);
		bundle.putStringArray("typestr", typeString);
		bundle.putString("tittle", DataMethod.getString(this, R.string.privacy_video));
		Intent intent = new Intent(this, FileExplorer.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, MENU_VIDEO_ADD_FILE);	
	}
	
	//视频文件选择
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {		
		// Only the file branch checks resultCode; the picker and camera branches pass the intent
		// straight to entryptionManager whatever the result.
		if(requestCode==MENU_VIDEO_ADD_FILE && resultCode==10) {
			refresh();
		} else if(requestCode==MENU_VIDEO_ADD_PHOTO) {
			// "_data" matches the MediaStore column name for a file path; only this branch passes
			// a column name.
			if(entryptionManager.entryptionFile(intent, this, "_data")) {
				refresh();					
			}		
		} else if(requestCode==MENU_VIDEO_ADD_VIDEO) {
			if(entryptionManager.entryptionFile(intent, this)) {
				refresh(DataMethod.getString(this, R.string.encryption_film));					
			}				
		} else if(requestCode==11) {
			if(checkEntity!=null)
				entryptionManager.entryptionFile(checkEntity);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	//gridview adapter
	public class MyGridAdapter extends GridAdapter {		
		/**
		 * The third GridAdapter argument is null; getView draws the same video icon on every item
		 * instead.
		 */
		public MyGridAdapter(Context context , String[] name, Vector<Integer> index) {
			super(context, name, null, index);
		}
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are reused through ViewHolder, so everything that differs per item is set
			// after this branch, on every call.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.privacy_item_layout, null);
				holder.tv = (TextView) convertView.findViewById(R.id.txt);
				holder.iv = (ImageView) convertView.findViewById(R.id.img);
				holder.cv = (CheckBoxView) convertView.findViewById(R.id.check);
				holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout);	
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}		
			holder.iv.setBackgroundResource(R.drawable.icon_video);
			holder.tv.setText(names[position]);
			final CheckBoxView checkBoxView = holder.cv;		
			holder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping flips the stored state between 1 and 2 and sets the box directly,
					// without notifying the adapter; any other stored value leaves both unchanged.
					// For example, state 1 becomes 2 and the box shows checked.
					if(MyGridAdapter.this.index.elementAt(position)==1) {
						checkBoxView.setChecked(true);
						MyGridAdapter.this.index.set(position, 2);
					} else if(MyGridAdapter.this.index.elementAt(position)==2) {
						checkBoxView.setChecked(false);
						MyGridAdapter.this.index.set(position, 1);	
					}
				}
			});
			holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					openFile(position);
					// consumed, so the release does not also toggle the item
					return true;
				}
			});
			// A recycled view still shows the previous item's box, so it is reset from the stored
			// state here: 1 unchecked, 2 checked.
			if(index.elementAt(position)==1) {
				checkBoxView.setChecked(false);
			} else if(index.elementAt(position)==2) {
				checkBoxView.setChecked(true);
			}
			return convertView;
		}	
	}
}
