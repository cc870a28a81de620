/*
 * Stores app update records in one SQLite table, one row per package name and app name pair,
 * holding version, size, download URL, MD5 and download progress fields. Queries and writes open
 * the database through checkOpen, and most of them select rows with the packagename/appname clause
 * from getFilterSql. Reads map cursor columns back into ApkUpdateEntity by their position in the
 * create statement. Each public method catches exceptions itself, so a failed read gives null,
 * false or zero and a failed write has no effect the caller can see.
 */
package com.talvirio.privacyprotection.util.appmgr.update;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.util.DataMethod;

import java.util.ArrayList;
import java.util.List;

public class ApkUpadteDB extends SQLiteOpenHelper {

	/**
	 * Only some columns declare a type, and every value is bound as a String; reads parse numbers
	 * back with Long.parseLong and Integer.parseInt. This column order fixes the cursor indexes
	 * used below: 0 appname, 1 packagename, 2 oldvername, 3 vername, 4 vercode, 5 oldsize, 6 size,
	 * 8 url, 11 md5, 12 state, 13 position, 14 progress, 15 type.
	 */
	protected static final String SQL_Create_APK_UPDATE =
		"CREATE TABLE updateinfo"
		 +"(appname,packagename,oldvername varchar(20),vername varchar(20),vercode varchar(20),oldsize varchar(20),size varchar(20),icon,url,date varchar(20),des,md5,state,position,progress,type)";
	
	public static final String APK_UPDATEDB_ITEM = "(appname,packagename,oldvername varchar(20),vername varchar(20),vercode varchar(20),oldsize varchar(20),size varchar(20),icon,url,date varchar(20),des,md5,state,position,progress,type)";
	private Context context;
	
	/**
	 * Shared instance handed out by getInstance; the public constructor can still create separate
	 * helpers.
	 */
	private static ApkUpadteDB mInstance = null; 
	
	/**
	 * Codes written to the state column as text; isBelongDownload treats only RUNNING and PAUSE as
	 * a download in progress.
	 */
	public static class MultiDownLoadDBState{
		public static final int START = 1;
		public static final int RUNNING = 2;
		public static final int PAUSE = 3;
		public static final int FINISH = 4;
		public static final int ERROR = 5;
		public static final int DELAY = 6;//表示等待下载状态 
	}
	
	public ApkUpadteDB(Context context) {
		// Opens the database file "apkupdate" at schema version 1; onUpgrade runs only when this
		// number is raised.
		super(context, "apkupdate", null, 1);
		this.context = context;
	}
	/**
	 * The first caller's context is kept; later calls return that same instance and ignore their
	 * argument.
	 */
	public  static ApkUpadteDB getInstance(Context context){
		if(mInstance==null){
			mInstance = new ApkUpadteDB(context);
		}
		return mInstance;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	private void createTables(SQLiteDatabase db) {
		db.execSQL(SQL_Create_APK_UPDATE);
	}

	/**
	 * rw picks getWritableDatabase or getReadableDatabase; a null result becomes an
	 * SQLiteException, which every caller in this class catches.
	 */
	private SQLiteDatabase checkOpen(boolean rw) throws SQLiteException {
		SQLiteDatabase db;
		if (rw) {
			db = getWritableDatabase();
		} else {
			db = getReadableDatabase();
		}
		if (db == null)
			throw new SQLiteException("database not opened!");
		return db;
	}
	public void insertOrUpdateInfo(List<ApkUpdateEntity> app,String tablename){
		int size = app.size();
		for(int i=0; i<size; i++){
			insertOrUpdateInfo(app.get(i),tablename);
		}
	}
	/**
	 * Chooses between insert and two kinds of update by first looking up the existing row for the
	 * entity's package name and app name.
	 */
	public void insertOrUpdateInfo(ApkUpdateEntity aue,String tablename){
		Log.v("adr", "");
		String insql = null;
		String[] args ;
		// The probe entity carries only name and package name, which are what getEntity binds;
		// getEntity fills it from the row if one exists.
		ApkUpdateEntity ent = getEntity(new ApkUpdateEntity(0, aue.getName(), null, 0, 0, 0, null, aue.getPkgname()), tablename);
		if(null == ent)
		{
			insql = "insert into "+tablename+" (appname,packagename,oldvername,vername,vercode,oldsize,size,icon,url,date,des,md5,state,position,progress,type) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			args=new String[]{aue.getName(),aue.getPkgname(),aue.oldVerName, aue.getVersionname(), Long.toString(aue.getVersioncode()), "", aue.getSize(),"",aue.getDownload(),"","",aue.getApkmd5(),Integer.toString(aue.state),Long.toString(aue.position),Integer.toString(aue.progress),Integer.toString(aue.type)};
		}else{
			// Same version code: only the display fields (vername, size, url, date, des) change,
			// so the stored state, position and progress of a download survive. For example, a row
			// at vercode 12 refreshed with vercode 12 keeps its progress, while vercode 13 takes
			// the other branch.
			if(aue.getVersioncode()==ent.getVersioncode())
			{
				insql = "update "+tablename+" set vername=?,size=?,url=?,date=?,des=?" + getFilterSql();
				args=new String[]{aue.getVersionname(),aue.getSize(),aue.getDownload(),"","",aue.getPkgname(),aue.getName()};
			}else{
				// New version code: every column except the two keys is rewritten, so state,
				// position, progress and type come from aue rather than the old row.
				insql = "update "+tablename+" set oldvername=?,vername=?,vercode=?,oldsize=?,size=?,icon=?,url=?,date=?,des=?,md5=?,state=?,position=?,progress=?,type=?" + getFilterSql();
				args=new String[]{aue.oldVerName,aue.getVersionname(), Long.toString(aue.getVersioncode()), "", aue.getSize(),"",aue.getDownload(),"","",aue.getApkmd5(),Integer.toString(aue.state),Long.toString(aue.position),Integer.toString(aue.progress),Integer.toString(aue.type),aue.getPkgname(),aue.getName()};
			}
		}
		
		// Any exception from opening or executing is caught and dropped, leaving the table
		// unchanged.
		try {
			checkOpen(true).execSQL(insql,args);
		} catch (Exception e) {
		}
	}
	/**
	 * Fills and returns the passed entity itself rather than a copy, or returns null when no row
	 * matches or any column fails to parse.
	 */
	public ApkUpdateEntity getEntity(ApkUpdateEntity aue, String tablename)
	{
		ApkUpdateEntity update;
		try {
			String sql="select * from "+tablename + getFilterSql();
			String[] args=new String[]{aue.getPkgname(),aue.getName()};
			Cursor cur=checkOpen(true).rawQuery(sql, args);
			int count=cur.getCount();
			if(count<1)
			{
				cur.close();
				update = null;
			}else {
				cur.moveToFirst();
					
					aue.setVersionname(cur.getString(3));
					// vercode is stored as text; a value that is not a number makes parseLong
					// throw, and the catch below turns that into a null result.
					long ver=Long.parseLong(cur.getString(4));
					aue.setVersioncode(ver);
					aue.setSize(cur.getString(6));
					aue.setDownload(cur.getString(8));
					aue.setApkmd5(cur.getString(11));
					aue.state=Integer.parseInt(cur.getString(12));
					aue.position=Long.parseLong(cur.getString(13));
					aue.progress=Integer.parseInt(cur.getString(14));
					aue.type=Integer.parseInt(cur.getString(15));
					
				cur.close();
				update = aue;
			}
		} catch (Exception e) {
			update = null;
		}
		return update;
	}
	/**
	 * Deletes every row of tablename first, then stores each entity, so the table holds the list.
	 */
	public void deleteOrUpdate(List<ApkUpdateEntity> entityList,String tablename)
	{
		// With the table emptied, each entity normally takes the insert branch; two entities with
		// the same package and name would make the second update the first.
		deleteAllInfo(tablename);
		int size = entityList.size();
		for(int i=0; i<size; i++){
			insertOrUpdateInfo(entityList.get(i),tablename);
		}
	}
	public void deleteOrUpdateInfo(ApkUpdateEntity aue,String tablename)
	{
		// Updates version, size, URL, MD5 and state but leaves oldvername, position, progress and
		// type as stored.
		String insql = "update "+tablename+" set vername=?,vercode=?,size=?,url=?,date=?,des=?,md5=?,state=?" + getFilterSql();
		String[] args=new String[]{aue.getVersionname(), Long.toString(aue.getVersioncode()), aue.getSize(),aue.getDownload(),"","",aue.getApkmd5(),Integer.toString(aue.state),aue.getPkgname(),aue.getName()};
		try {
			checkOpen(true).execSQL(insql,args);
		} catch (Exception e) {
		}
	}
	/**
	 * Keeps only the entries that have a stored row and removes the rest in place, also filling
	 * each kept entry with stored values through getEntity.
	 */
	public List<ApkUpdateEntity> getAllUpdate(List<ApkUpdateEntity> updateList,String tablename)
	{
		int j=0;
		int size = updateList.size();
		for(int i=0; i<size; i++){
			// j counts removals so far, so i-j is the current index after earlier entries shifted
			// left. For [A, B, C] with B missing: i=0 reads A, i=1 reads B and removes it (j=1),
			// i=2 reads index 1, which is now C.
			ApkUpdateEntity aue = updateList.get(i-j);
			ApkUpdateEntity info = getEntity(aue, tablename);
			if(info==null)
			{
				updateList.remove(i-j);
				j++;
			}
		}
		return updateList;
	}

	public void deleteUninstallDataInfo(String packagename,String appname){
        try {
            // Unlike the methods that take a table name, this always targets the updateinfo table.
            String delsql = "delete from updateinfo"+getFilterSql();
            String[] args = new String[2];
            args[0] = packagename;
            args[1] = appname;

            checkOpen(true).execSQL(delsql,args);
        } catch (Exception e) {
            e.toString();
        }

    }

	public void deleteUninstallDataInfo(String packagename)
	{
		try {
			// Matches on package name alone, so rows for that package under any app name are
			// removed.
			String delsql = "delete from updateinfo where packagename=?";
			String[] args=new String[]{packagename};
			checkOpen(true).execSQL(delsql,args);
		} catch (Exception e) {
			e.toString();
		}
	}
	public void deleteDataInfo(String tablename,ApkUpdateEntity aue){
        try {
            String delsql = "delete from "+tablename+getFilterSql();

            String[] args=new String[]{aue.getPkgname(),aue.getName()};
            checkOpen(true).execSQL(delsql,args);
        } catch (Exception e) {
            e.toString();
        }
    }



    public void deleteAllInfo(String tablename){
        try {
            // No where clause: every row of the table is deleted.
            String delsql = "delete from "+tablename;
            checkOpen(true).execSQL(delsql);
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Binds package name first and app name second; every args array passed with this clause must
     * keep that order after its own values.
     */
    private String getFilterSql(){
        return " where "+"packagename=? and appname=?";
    }

    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs the same CREATE TABLE as onCreate; existing rows are not migrated here.
		createTables(db);
	}


    /**
     * 判断该软件是否有处于下载中的记录
     *
     * @param packagename 软件包名
     * @param appname     软件名称
     * @return 是否有处于下载中的记录
     */
    public boolean haveMultiDownLoadRecord(String packagename, String appname) {

        boolean isDownloading = false;

        try {
            String sql = "select * from updateinfo" + getFilterSql();
            String[] args = new String[]{packagename, appname};
            Cursor cur = checkOpen(true).rawQuery(sql, args);
            int count = cur.getCount();
            if (count < 1) {
                cur.close();
            } else {
                cur.moveToFirst();
                // Reads the state column of the first matching row only.
                int status = Integer.parseInt(cur.getString(12));
                cur.close();
                isDownloading = isBelongDownload(status);

            }
        } catch (Exception e) {

        }
        return isDownloading;

    }

    /**
     * 获取实体
     *
     * @param packagename 软件包名
     * @param appname     软件名称
     * @return ApkUpdateEntity
     */
    public ApkUpdateEntity getEntity(String packagename, String appname) {
        ApkUpdateEntity bean;
        try {
            String sql = "select * from updateinfo" + getFilterSql();
            String[] args = new String[]{packagename, appname};
            Cursor cur = checkOpen(true).rawQuery(sql, args);
            int count = cur.getCount();
            if (count < 1) {
                cur.close();
                bean = null;
            } else {
                cur.moveToFirst();
                bean = new ApkUpdateEntity();
                // Builds a new entity, and unlike getAllUpdate it leaves name, package name,
                // oldVerName and oldsize unset.
                bean.setVersionname(cur.getString(3));
                bean.setVersioncode(Long.parseLong(cur.getString(4)));
                bean.setSize(cur.getString(6));
                bean.setDownload(cur.getString(8));
                bean.setApkmd5(cur.getString(11));
                bean.state = Integer.parseInt(cur.getString(12));
                bean.position = Long.parseLong(cur.getString(13));
                bean.progress = Integer.parseInt(cur.getString(14));
                bean.type = Integer.parseInt(cur.getString(15));
                cur.close();
            }
        } catch (Exception e) {
            bean = null;
        }


        return bean;
    }


    /**
     * 下载状态是否在进行中（运行或暂停）
     *
     * @param state 下载状态
     * @return 是否在进行中
     */
    private boolean isBelongDownload(int state) {
        return state == MultiDownLoadDBState.RUNNING
                || state == MultiDownLoadDBState.PAUSE;
    }

    /**
     * 获取所有的升级的信息
     *
     * @return 升级信息列表，没有记录时为 null
     */
    public ArrayList<ApkUpdateEntity> getAllUpdate() {
        ArrayList<ApkUpdateEntity> updateList;
        try {
            String sql = "select * from updateinfo";
            Cursor cur = checkOpen(false).rawQuery(sql, null);
            if (cur.getCount() < 1) {
                cur.close();
                updateList = null;
            } else {
                cur.moveToFirst();
                int count = cur.getCount();
                updateList = new ArrayList<ApkUpdateEntity>();
                // count bounds the loop and isAfterLast is checked as well, so the loop stops at
                // whichever ends first.
                for (int i = 0; i < count; i++) {
                    if (cur.isAfterLast()) {
                        break;
                    }
                    ApkUpdateEntity item = new ApkUpdateEntity();
                    item.setName(cur.getString(0));
                    item.setPkgname(cur.getString(1));
                    item.oldVerName = cur.getString(2);
                    item.setVersionname(cur.getString(3));
                    String ver = cur.getString(4);
                    long version = Long.parseLong(ver);
                    item.setVersioncode(version);
                    item.oldsize = cur.getString(5);
                    item.setSize(cur.getString(6));
                    item.setDownload(cur.getString(8));
                    item.setApkmd5(cur.getString(11));
                    item.state = Integer.parseInt(cur.getString(12));
                    item.position = Long.parseLong(cur.getString(13));
                    item.progress = Integer.parseInt(cur.getString(14));
                    item.type = Integer.parseInt(cur.getString(15));
                    updateList.add(item);
                    cur.moveToNext();
                }
                cur.close();
            }
        } catch (Exception e) {
            // A parse failure on any row discards the rows already read and yields null, the same
            // as an empty table.
            updateList = null;
        }


        return updateList;
    }

    /**
     * @param packagename 软件包名
     * @param appname     软件名称
     * @param position    下载位置
     * @param progress    下载进度
     * @param status      下载状态
     */
    public void updateDownload(String packagename, String appname, long position, int progress, int status) {
        // Values follow the placeholder order: position, progress and state first, then package
        // name and app name for the where clause.
        String[] args = new String[]{Long.toString(position), Integer.toString(progress), Integer.toString(status), packagename, appname};
        String sql = "update updateinfo set position=?,progress=?,state=?" + getFilterSql();
        try {
            checkOpen(true).execSQL(sql, args);
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * 获取实体
     *
     * @param packagename 软件包名
     * @return ApkUpdateEntity
     */
    public ApkUpdateEntity getEntity(String packagename) {
        ApkUpdateEntity bean;
        try {
            // Takes the first row for the package whatever its app name and fills only state,
            // position, progress and MD5.
            String sql = "select * from updateinfo where packagename=?";
            String[] args = new String[]{packagename};
            Cursor cur = checkOpen(true).rawQuery(sql, args);
            int count = cur.getCount();
            if (count < 1) {
                cur.close();
                bean = null;
            } else {
                cur.moveToFirst();
                bean = new ApkUpdateEntity();
                bean.state = Integer.parseInt(cur.getString(12));
                bean.position = Long.parseLong(cur.getString(13));
                bean.progress = Integer.parseInt(cur.getString(14));
                bean.setApkmd5(cur.getString(11));
                cur.close();
            }
        } catch (Exception e) {
            bean = null;
        }


        return bean;
    }

    /**
     * 更新某条数据的状态
     *
     * @param packagename 软件包名
     * @param appname     软件名称
     * @param state       下载状态
     */
    public void updateState(String packagename, String appname, int state) {
        String[] args = new String[]{Integer.toString(state), packagename, appname};
        String sql = "update updateinfo set state=?" + getFilterSql();
        try {
            checkOpen(true).execSQL(sql, args);
        } catch (Exception e) {
        }
    }

    public int getCount() {
        int count = 0;
        try {
            String sql = "select * from updateinfo";
            Cursor cur = checkOpen(false).rawQuery(sql, null);
            // The count stays 0 when the query throws, so a failure looks the same as an empty
            // table.
            if (cur != null) {
                count = cur.getCount();
            }
            cur.close();
        } catch (Exception e) {
            e.toString();
        }
        return count;
    }

    public String getCountString() {
        int count = getCount();
        String info = DataMethod.getString(context, R.string.appmgr_update_detail, getCount());
        // A count of zero replaces the formatted message with the separate "none" string resource.
        if (count == 0) {
            info = DataMethod.getString(context, R.string.appmgr_update_detail_none);
        }
        return info;
    }
}
