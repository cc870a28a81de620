/*
 * Holds the update status and package-type codes plus static helpers for downloaded update
 * packages. deleteApk, startMD5 and installApk each find a package's file in the same way: they
 * join the external storage root with DOWNLOAD_FILE and append the name from getRealApkName.
 * startMD5 hashes that file through md5sum and toHexString and checks the result against the MD5
 * stored in ApkUpadteDB. installApk hands the file to the system installer.
 */
package com.talvirio.privacyprotection.util.appmgr.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import com.talvirio.privacyprotection.util.CanvasMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UpdateConstant
{
    /**
     * The status codes take the distinct values 0 to 8, not in declaration order; for example,
     * APK_UPDATE_INSTALL_FINISH is 5.
     */
    public static final int APK_UPDATE = 1;            // 可升级
    public static final int APK_NO_UPDATE = 0;         // 不可升级
    public static final int APK_UPDATE_DOWNLOAD = 2;   // 升级包正在下载
    public static final int APK_UPDATE_DOWNLOAD_PAUSE = 3;   // 升级包下载暂停
    public static final int APK_UPDATE_INSTALL = 4;   // 升级包开始安装
    public static final int APK_UPDATE_ERROR = 7;   //升级包下载出错
    public static final int APK_UPDATE_DELAY = 6;   //延迟下载
    public static final int APK_UPDATE_CANTDOWN = 8;  //不能升级
    public static final int APK_UPDATE_INSTALL_FINISH = 5;
    
    public static final int APK_TYPE_SYS = 0;        // 升级包类型
    public static final int APK_TYPE_APP = 1;         // 升级包类型

    public static String DOWNLOAD_FILE = "FoxGuardAPP";    //升级文件存储路径    
    public static String NOTI_SWITCH = "update_noti_switch";   //提示开关
    
	/**
	 * If the name contains "apps" anywhere, the first five characters are dropped, so "apps/abc"
	 * becomes "abc"; any other name is returned unchanged.
	 */
	public static String getRealApkName(String strAPK) {
		String strRet = strAPK;
		if (strRet.contains("apps")) {
			strRet = strAPK.substring(5, strAPK.length());
		}
		return strRet;
	}
	
	/**
	 * Builds a 14-character string for a four-digit year: year, month, day, hour, minute and
	 * second, each after the year padded to two digits.
	 */
	public static String Date2String(Date dt) {
		Calendar calendar = Calendar.getInstance();  
		calendar.setTime(dt);
		String s = "";
		s += calendar.get(Calendar.YEAR);
		s += String.format("%02d", (calendar.get(Calendar.MONTH) + 1)); // 月份是从0开始计算
		s += String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
		s += String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));
		s += String.format("%02d", calendar.get(Calendar.MINUTE));
		s += String.format("%02d", calendar.get(Calendar.SECOND));
		return s;
	}
	
	
	/**
	 * Returns quietly if the file is absent; the result of delete is ignored.
	 */
	public static void deleteApk(String packagename){	
		
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + DOWNLOAD_FILE; 
		String strTmp = getRealApkName(packagename);
		File file = new File(path,strTmp);
		if(file != null && file.exists()){
			file.delete();
		}
	}
	
	private static final char[] HEX_DIGITS = new char[] {'0', '1', '2', '3',
		'4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	
	/**
	 * Writes two uppercase hex characters per byte, high nibble first; for byte 0xAB, masking with
	 * 0xf0 and shifting gives 10 ('A') and masking with 0xf gives 11 ('B').
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			sb.append(HEX_DIGITS[(bytes[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[bytes[i] & 0xf]);
		}
		return sb.toString();
	}
	
	/**
	 * Returns false when the file can't be hashed. Returns true when the database has no entry or
	 * no MD5 for this package, or when the stored MD5 (trimmed) equals the computed one. The
	 * comparison is case-sensitive, and the computed hash is lowercase.
	 */
	public static boolean startMD5(ApkUpadteDB dbManager,String pkgname){
		
		boolean retVal = false;
		
		ApkUpdateEntity info = dbManager.getEntity(pkgname);
		
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + DOWNLOAD_FILE;        
		String strTmp = getRealApkName(pkgname);
		String filePath = path + "/" +strTmp;
		
		String updateMD5 = md5sum(filePath);
        String infoMD5 = info == null || info.getApkmd5() == null ? null : info.getApkmd5().trim();

        if(updateMD5 == null){
      	  return false;
        }
		
        
        if(infoMD5 == null){  
        	return true; 
        }else if(updateMD5.equals(infoMD5)){
      	  retVal = true;
        }
        return retVal;

	}
	
	/**
	 * Reads the file in 1024-byte chunks, and the loop ends once read returns 0 or -1. Any
	 * exception, including a missing file, makes the method return null.
	 */
	public static String md5sum(String filename) {
		InputStream fis;
		byte[] buffer = new byte[1024];
		int numRead = 0;
		MessageDigest md5;
		try{
			fis = new FileInputStream(filename);
			md5 = MessageDigest.getInstance("MD5");
			while((numRead=fis.read(buffer)) > 0) {
				md5.update(buffer,0,numRead);
			}
			fis.close();
			return toHexString(md5.digest()).toLowerCase();
		} catch (Exception e) {
			System.out.println("error");
			return null;
		}
	}
	
	/**
	 * Scans every installed application, including those with the uninstalled-packages flag, and
	 * scales the icon of the first package whose name matches. Returns null if none matches.
	 */
	public static Drawable getAppIcon(Context context,String packagename){
		Drawable drawable = null;
		List<ApplicationInfo> installedAppList = context.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		List<ApplicationInfo> installedList = new ArrayList<ApplicationInfo>();
		
		for (ApplicationInfo appInfo:installedAppList) {
			if (appInfo.packageName.equals(packagename)) {
				drawable = CanvasMethod.scaleDrawable(appInfo.loadIcon(context.getPackageManager()));
				break;
			}
		}
		
		return drawable;
	}
	
	
	/**
	 * Returns false if the file is missing or empty; otherwise it returns true as soon as the
	 * installer activity is started, without waiting for the install. FLAG_ACTIVITY_NEW_TASK lets
	 * the activity start from a context that is not an Activity.
	 */
	public static boolean installApk(String packagename ,String name,Context context){
		boolean bRet = true;
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + DOWNLOAD_FILE;        
		String strTmp = getRealApkName(packagename);
		File file = new File(path, strTmp);
		if(file == null || !file.exists() || file.length() <= 0){
			bRet = false;
		} else {
	    	Intent intent = new Intent(Intent.ACTION_VIEW);
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
	    	
	    	context.startActivity(intent);
		}
		return bRet;
	}
	
}
