// Stand-in for the maker's update bean, which no registry serves: the members ApkUpdateEntity and ApkUpadteDB use.
package com.talvirio.guard.bean.v1_5;

public class AppsUpdateInfo {
	private long appid;
	private String name;
	private String pkgname;
	private String versionname;
	private long versioncode;
	private String size;
	private String download;
	private String apkmd5;

	public void setAppid(long appid) {
		this.appid = appid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPkgname() {
		return pkgname;
	}

	public void setPkgname(String pkgname) {
		this.pkgname = pkgname;
	}

	public String getVersionname() {
		return versionname;
	}

	public void setVersionname(String versionname) {
		this.versionname = versionname;
	}

	public long getVersioncode() {
		return versioncode;
	}

	public void setVersioncode(long versioncode) {
		this.versioncode = versioncode;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDownload() {
		return download;
	}

	public void setDownload(String download) {
		this.download = download;
	}

	public String getApkmd5() {
		return apkmd5;
	}

	public void setApkmd5(String apkmd5) {
		this.apkmd5 = apkmd5;
	}
}
