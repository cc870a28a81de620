package com.talvirio.privacyprotection.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.privacyprotection.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of items shown as a dialog. Choosing an item closes the menu and reports its
 * group and its position as the item id.
 */
public class PopupMenu {

	public interface OnPopupMenuClickListener {
		public void OnPopupMenuClick(View v, int groupId, int itemId);
	}

	private Context mContext;
	private String mTitle;
	private List<String> mItems = new ArrayList<String>();
	private List<Integer> mGroupIds = new ArrayList<Integer>();
	private OnPopupMenuClickListener mListener;

	public PopupMenu(Context context) {
		mContext = context;
	}

	public void setHeaderTitle(String title) {
		mTitle = title;
	}

	public void setHeaderTitle(int titleId) {
		mTitle = mContext.getString(titleId);
	}

	public void addItem(int groupId, String item) {
		mGroupIds.add(groupId);
		mItems.add(item);
	}

	public void setOnPopupMenuClickListener(OnPopupMenuClickListener listener) {
		mListener = listener;
	}

	public void show() {
		final Dialog dialog = new Dialog(mContext, R.style.dialog);
		View layout = LayoutInflater.from(mContext).inflate(R.layout.popup_menu, null);

		TextView titleView = (TextView) layout.findViewById(R.id.popup_menu_title);
		if (mTitle != null) {
			titleView.setText(mTitle);
		} else {
			titleView.setVisibility(View.GONE);
		}

		ListView listView = (ListView) layout.findViewById(R.id.popup_menu_list);
		listView.setAdapter(new ArrayAdapter<String>(mContext, R.layout.popup_menu_item, mItems));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				if (mListener != null) {
					mListener.OnPopupMenuClick(view, mGroupIds.get(position), position);
				}
			}
		});

		dialog.setContentView(layout);
		dialog.show();
	}
}
