/*
 * Keeps one SQLite database with four identical tables, one per media kind. Each row holds an id,
 * file name, original path and hidden path as text. A single shared instance comes from
 * getInstance. Each query opens the database through checkOpen, binds values as parameters and
 * reads columns by position in the order id, name, srcpath, prypath. Lookups and writes never
 * throw; errors become null, 0 or false. The tables have no key, so a unique id is left to callers
 * such as EntryptionManager, which probes getFile before inserting.
 */
package com.talvirio.privacyprotection.util.privacyprotection;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FileDB extends SQLiteOpenHelper {
	/*
	 * 数据库
	 */
	protected static final String SQL_Create_Table_IMAGE = "CREATE TABLE "
			+ "image" + "(id TEXT,name TEXT,srcpath TEXT,prypath TEXT)";
	protected static final String SQL_Create_Table_AUDIO = "CREATE TABLE "
			+ "audio" + "(id TEXT,name TEXT,srcpath TEXT,prypath TEXT)";
	protected static final String SQL_Create_Table_VIDEO = "CREATE TABLE "
			+ "video" + "(id TEXT,name TEXT,srcpath TEXT,prypath TEXT)";
	protected static final String SQL_Create_Table_FILE = "CREATE TABLE "
			+ "file" + "(id TEXT,name TEXT,srcpath TEXT,prypath TEXT)";
	private static FileDB mInstance = null;
	/**
	 * Not synchronized; the Context passed on the first call is kept in the static field from then
	 * on.
	 */
	public static FileDB getInstance(Context context){
		if(mInstance == null){
			mInstance = new FileDB(context);
		}
		return mInstance;
	}

	public FileDB(Context context) {
		// Database file privacy.db at schema version 1; onCreate builds the four tables the first
		// time it is opened.
		super(context, "privacy.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		createTables(sqLiteDatabase);
	}

	private void createTables(SQLiteDatabase db) {
		db.execSQL(FileDB.SQL_Create_Table_IMAGE);
		db.execSQL(FileDB.SQL_Create_Table_AUDIO);
		db.execSQL(FileDB.SQL_Create_Table_VIDEO);
		db.execSQL(FileDB.SQL_Create_Table_FILE);
	}

	private SQLiteDatabase checkOpen(boolean needWrite)
			throws SQLiteException{
		SQLiteDatabase db = null;
		if (needWrite){
			db = this.getWritableDatabase();
		}else{
			db  = this.getReadableDatabase();
		}
		if(db ==null){
			throw new SQLiteException("database not opened!");
		}else
			return db;
	}

	/**
	 * Chooses insert or update by whether a row with this id exists. The update's parameter array
	 * puts id last to match its where clause.
	 */
	public boolean insertorUpdateFile(FileEntity fe, String tablename) {
		FileEntity existing = getFile(fe.id, tablename);
		String sql = null;
		String[] params = null;
		if (existing == null) {
			sql = "insert into " + tablename
					+ "(id,name,srcpath,prypath) values (?,?,?,?)";
			params = new String[] { fe.id, fe.name, fe.srcpath, fe.prypath };
		} else {
			sql = "update " + tablename
					+ " set name=?, srcpath=?, prypath=? where id=?";
			params = new String[] { fe.name, fe.srcpath, fe.prypath, fe.id };
		}
		// False means the write failed.
		try {
			SQLiteDatabase db = this.checkOpen(true);
			db.execSQL(sql, params);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Inserts without checking for an existing id, so the same id can end up in two rows.
	 */
	public boolean insertFile(FileEntity fe, String tablename) {
		String sql = null;
		String[] params = null;
		// With a null entity, sql stays null and execSQL throws; any failure returns false.
		if (fe != null) {
			sql = "insert into " + tablename
					+ "(id,name,srcpath,prypath) values(?,?,?,?)";
			params = new String[] { fe.id, fe.name, fe.srcpath, fe.prypath };
		}
		try {
			SQLiteDatabase db = this.checkOpen(true);
			db.execSQL(sql, params);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns the first row with that id, or null when none matches or the query fails. Columns 1
	 * to 3 are read by position, so the column order in the create statements must not change.
	 */
	public FileEntity getFile(String id, String tablename) {
		try {
			String sql = "select * from " + tablename + " where id=?";
			String[] params = { id };
			SQLiteDatabase db = this.checkOpen(false);
			Cursor c = db.rawQuery(sql, params);
			if (c.getCount() < 1) {
				c.close();
				return null;
			} else {
				c.moveToFirst();
				FileEntity fe = new FileEntity();
				fe.id = id;
				fe.name = c.getString(1);
				fe.srcpath = c.getString(2);
				fe.prypath = c.getString(3);
				c.close();
				return fe;
			}

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * An empty table gives null, not an empty Vector, so callers must check for null. The
	 * isAfterLast check stops the copy if the cursor yields fewer rows than counted.
	 */
	public Vector<FileEntity> getAllFileType(String tablename) {
		try {
			String sql = "select * from " + tablename;
			SQLiteDatabase db = this.checkOpen(false);
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.getCount() < 1) {
				cursor.close();
				return null;
			} else {
				cursor.moveToFirst();
				int count = cursor.getCount();
				Vector<FileEntity> vec = new Vector<FileEntity>();
				for (int i = 0; i < count; i++) {
					if (cursor.isAfterLast())
						break;
					FileEntity file = new FileEntity();
					file.id = cursor.getString(0);
					file.name = cursor.getString(1);
					file.srcpath = cursor.getString(2);
					file.prypath = cursor.getString(3);
					vec.addElement(file);
					cursor.moveToNext();
				}
				cursor.close();
				return vec;
			}

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Counts by fetching every row. EntryptionManager starts its id search from this count rather
	 * than from the highest id.
	 */
	public Integer getCountType(String tablename) {
		try {
			String sql = "select * from " + tablename;
			SQLiteDatabase db = this.checkOpen(false);
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.getCount() < 1) {
				cursor.close();
				return 0;
			} else {
				cursor.moveToFirst();
				int count = cursor.getCount();
				cursor.close();
				return count;
			}

		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * True means the statement ran, even if no row had that id.
	 */
	public boolean deleteFile(String id, String tablename) {
		boolean res = false;
		try {
			String sql = "delete from " + tablename + " where id=? ";
			String[] params = { id };
			SQLiteDatabase db = this.checkOpen(true);
			db.execSQL(sql, params);
			res = true;
		} catch (Exception e) {
		}

		return res;
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		createTables(sqLiteDatabase);
	}

	/**
	 * Static, so listeners registered here are shared by every instance and stay until removed.
	 */
	private static List<OnTableCreatedListener> mListeners = new ArrayList<OnTableCreatedListener>();

	public interface OnTableCreatedListener {
		public void onTableCreatedAction();
	}

	public static void registerTableCreatedListener(OnTableCreatedListener l) {
		mListeners.add(l);
	}

	public static void unregisterTableCreatedListener(Context context) {
		mListeners.remove(context);

	}
}
