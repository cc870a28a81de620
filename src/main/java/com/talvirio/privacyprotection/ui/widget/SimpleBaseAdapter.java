package com.talvirio.privacyprotection.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a list; subclasses make the rows with mLI.
 */
public abstract class SimpleBaseAdapter<T> extends BaseAdapter {

	protected List<T> mList;
	protected LayoutInflater mLI;

	public SimpleBaseAdapter(Context context, List<T> list) {
		mList = list;
		mLI = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
