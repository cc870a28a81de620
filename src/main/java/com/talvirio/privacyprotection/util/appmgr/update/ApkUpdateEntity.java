/*
 * Extends the AppsUpdateInfo bean with download bookkeeping: previous version name and size, a
 * MultiDownLoadDBState code, position, progress and type, plus an icon that ApkUpadteDB never
 * stores.
 */
package com.talvirio.privacyprotection.util.appmgr.update;

import android.graphics.drawable.Drawable;

import com.talvirio.guard.bean.v1_5.AppsUpdateInfo;

public class ApkUpdateEntity extends AppsUpdateInfo {
	public String oldVerName;
	public String oldsize;
	public int state;
	public long position;
	public int type;
	public int progress;
	public Drawable icon = null;
	public ApkUpdateEntity() {
		super();
	}

	/**
	 * oldVerName, oldsize, type and icon keep their defaults.
	 */
	public ApkUpdateEntity(long appid, String name, String download, long position, int apkstate, int progress, String size, String packagename) {
		super();
		this.setAppid(appid);
		this.setName(name);
		this.setDownload(download);
		this.position = position;
		this.state = apkstate;
		this.progress = progress;
		this.setSize(size);
		this.setPkgname(packagename);
		}

}
