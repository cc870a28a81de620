package com.talvirio.privacyprotection.util.appmgr.update;

/**
 * One download of the update list; DownloadItemCb hears its events.
 */
public class MultiDownloadItem {

	public interface DownloadItemCb {
		public void DownloadStart(String name, String appname);

		public void DownloadUpdate(String name, String appname, int pro);

		public void DownloadPause(String name, String appname, long position);

		public void DownloadFinish(String name, String appname);

		public void DownloadError(String name, String appname);

		public void AllPause();
	}
}
