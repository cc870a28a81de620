/*
 * Hides files of one media kind: each file goes through EntryptionMethod, is moved into a fixed
 * hidden folder, and gets a row in that kind's FileDB table holding its name, original path and
 * hidden path. The constructor fixes the table from the type. The Intent, path and File entry
 * points all lead into entryptionFileNew. unEntryptionFile undoes a row by moving the file back
 * and then deleting the row. Failures are printed and swallowed.
 */
package com.talvirio.privacyprotection.util.privacyprotection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/*
 * include entryption unentryption management
 */
public class EntryptionManager {
	int type;
	File pryFile;
	Context context;
	String tableName;
	FileDB fileDB;

	public EntryptionManager(Context context, int type) {
		this.context = context;
		// FileDB is a shared singleton, so every manager uses one database helper.
		fileDB = FileDB.getInstance(this.context);
		tableName = this.getTableName(type);
	}

	public Vector<FileEntity> getAllFileEntities() {
		return this.fileDB.getAllFileType(tableName);
	}

	public void entryptionFileNew(File srcfile) {
		this.entryptionFileNew(srcfile, tableName);
	}

	private void entryptionFileNew(File file, String tablename) {
		FileEntity fileEntity = new FileEntity();
		// The id is the first free number from the table's row count plus one, e.g. three
		// existing rows give "4" unless a restore left "4" in use.
		int id = fileDB.getCountType(tablename) + 1;
		while (fileDB.getFile(Integer.toString(id), tablename) != null)
			id++;
		fileEntity.id = Integer.toString(id);
		fileEntity.name = file.getName();
		fileEntity.srcpath = file.getPath();
		try {
			// If encryption throws, the file stays where it is and is not recorded.
			EntryptionMethod.entryption(file);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// The moved file's path is stored as prypath. openFile, entryptionFile and
		// unEntryptionFile later rebuild the file from prypath together with name.
		pryFile = FileMethod.moveFile(file, "/sdcard/.17foxguard_privacy");
		fileEntity.prypath = pryFile.getPath();
		// Without its row the hidden file could not be found again, so it goes back as it was.
		if (!fileDB.insertFile(fileEntity, tableName))
			unEntryptionFile(fileEntity);
	}

	/**
	 * Reads the picked item's path from the MediaStore video DATA column. Returns true once a Uri
	 * is present, even when the cursor is empty or hiding fails.
	 */
	public boolean entryptionFile(Intent data, Context context) {
		boolean returnresult = false;
		if (data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				Cursor cursor = context.getContentResolver().query(uri, null,
						null, null, null);
				if (cursor.moveToNext()) {
					String strPath = cursor.getString(cursor
							.getColumnIndex(MediaStore.Video.Media.DATA));
					try {
						File src=FileMethod.getFile(strPath);
						entryptionFileNew(src);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				cursor.close();
				returnresult = true;
			}
		}
		return returnresult;
	}

	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException, not caught here, when the query
	 * result lacks the named column.
	 */
	public boolean entryptionFile(Intent data, Activity context, String columnName) {
		// 返回选中的文件，进行加密
		boolean returnresult = false;
		if (data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				String[] proj = {};
				Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
				int columnIndex = cursor.getColumnIndexOrThrow(columnName);
				cursor.moveToFirst();
				String value = cursor.getString(columnIndex);
				cursor.close();
				this.entryptionFile(value);
				returnresult = true;
			}
		}
		return returnresult;
	}

	public void entryptionFile(String path) {
		try {
			File src=FileMethod.getFile(path);
			if (src != null) {
				entryptionFileNew(src,tableName);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取文件并打开
	 */
	public void openFile(FileEntity fileEntity, Activity context) {
		try {
			File tmpFile=FileMethod.getFile(fileEntity.prypath, fileEntity.name);
			EntryptionMethod.entryption(tmpFile);
			FileMethod.openFile(tmpFile,context);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加密文件
	 */
	public void entryptionFile(FileEntity fileEntity) {
		try {
			File f = FileMethod.getFile(fileEntity.prypath, fileEntity.name);
			EntryptionMethod.entryption(f);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 解密文件并移回原路径
	 */
	public void unEntryptionFile(FileEntity fileEntity) {
		try {
			File src=FileMethod.getFile(fileEntity.prypath, fileEntity.name);
			EntryptionMethod.entryption(src);
			FileMethod.moveBackFile(src, fileEntity.srcpath);
			fileDB.deleteFile(fileEntity.id, tableName);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps 0 to 3 onto the four tables FileDB creates. Any other type leaves the name empty, so
	 * FileDB calls on it fail and return null, 0 or false.
	 */
	private String getTableName(int type) {
		String tablename = "";
		switch (type) {
		case 0:
			tablename = "image";
			break;
		case 1:
			tablename = "audio";
			break;
		case 2:
			tablename = "video";
			break;
		case 3:
			tablename = "file";
			break;
		}
		return tablename;
	}
}
