/*
 * Relays download callbacks to a list adapter: start, progress, pause, finish and error each ask
 * the adapter to redraw, and an error also shows a short toast from a string resource. AllPause
 * does nothing.
 */
package com.talvirio.privacyprotection.util.appmgr.update;

import android.content.Context;
import android.widget.BaseAdapter;

import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.util.DataMethod;

public class MultiDownloadCb implements MultiDownloadItem.DownloadItemCb {

	/**
	 * May be null; every callback that notifies checks for null first, so it can be used without a
	 * list.
	 */
	private BaseAdapter adapter;
	private Context context;

	public MultiDownloadCb(Context context, BaseAdapter adapter) {
		this.context = context;
		this.adapter = adapter;
	}

	@Override
	public void DownloadError(String name, String appname) {
		DataMethod.showShortToast(R.string.appmgr_update_redownload, context);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void DownloadFinish(String name, String appname) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void DownloadStart(String name, String appname) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void DownloadUpdate(String name, String appname, int pro) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void AllPause() {
	}

	@Override
	public void DownloadPause(String name, String appname, long position) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
