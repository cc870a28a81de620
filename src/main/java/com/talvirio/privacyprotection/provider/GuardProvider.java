package com.talvirio.privacyprotection.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Each operation maps the URI to a table named by its first path segment.
 */
public class GuardProvider extends ContentProvider {

	private static final int PRIVACY_MSGLOG = 1;
	private static final int PRIVACY_CONTACTS = 2;
	private static final int PRIVACY_CALLLOG = 3;

	private static final int NET_TRAFFIC = 4;
	private static final int NET_TRAFFIC_APP = 5;

	private static final int FIREWALL = 6;

	private static final int HARASSBLACK = 7;
	private static final int HARASSWHITE = 8;
	private static final int HARASSKEYWORD = 9;

	private static final int HARASSSMS = 10;
	private static final int HARASSCALL = 11;

	/**
	 * Only paths added below resolve; every other URI makes each operation throw
	 * IllegalArgumentException.
	 */
	private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// The path string must equal the table name, because operations use the segment directly
		// as the table.
		sURLMatcher.addURI("com.talvirio.privacyprotection", "primsglog", PRIVACY_MSGLOG);
		sURLMatcher.addURI("com.talvirio.privacyprotection", "pricontacts", PRIVACY_CONTACTS);
		sURLMatcher.addURI("com.talvirio.privacyprotection", "pricalllog", PRIVACY_CALLLOG);
		sURLMatcher.addURI("com.talvirio.privacyprotection", "nettraffic", NET_TRAFFIC);
		sURLMatcher.addURI("com.talvirio.privacyprotection", "nettrafficapp", NET_TRAFFIC_APP);
		sURLMatcher.addURI("com.talvirio.privacyprotection", "firewall", FIREWALL);
		sURLMatcher.addURI("com.talvirio.privacyprotection", "harassblack", HARASSBLACK);
		sURLMatcher.addURI("com.talvirio.privacyprotection", "harasswhite", HARASSWHITE);
		sURLMatcher.addURI("com.talvirio.privacyprotection", "harasskeyword", HARASSKEYWORD);
		sURLMatcher.addURI("com.talvirio.privacyprotection", "harasssms", HARASSSMS);
		sURLMatcher.addURI("com.talvirio.privacyprotection", "harasscall", HARASSCALL);
	}

	private SQLiteOpenHelper mOpenHelper;

	/**
	 * The database is opened lazily by the first getWritableDatabase call, which then runs
	 * onCreate or onUpgrade.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "guard.db";
		/**
		 * Any change to this number sends existing installs through onUpgrade, which discards all
		 * stored rows.
		 */
		private static final int DATABASE_VERSION = 5;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Creates the eleven tables whose URIs the matcher accepts.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			createPrivacyMsgLog(db);
			createPrivacyContacts(db);
			createPrivacyCallLog(db);
			createNetTraffic(db);
			createNetTrafficApp(db);
			createFirewall(db);
			createHarassBlack(db);
			createHarassWhite(db);
			createHarassKeyword(db);
			createHarassSms(db);
			createHarassCall(db);
		}

		/**
		 * 已拦截短信记录表
		 * 
		 * @param db
		 */
		private void createPrivacyMsgLog(SQLiteDatabase db) {
			// Rows inserted without a read value start as unread (0).
			String sql = "CREATE TABLE primsglog (" + "id integer primary key autoincrement," + "address varchar(20)," // 手机号码
					+ "date long," // 时间
					+ "subject varchar(20)," // 短信类型
					+ "body varchar(20)," // 短信内容
					+ "read integer DEFAULT 0," // 是否已读
					+ "rule integer," // 规则
					+ "pipeline integer," // 短信渠道
					+ "type integer" // 类型
					+ ")";
			db.execSQL(sql);
		}

		/**
		 * 已拦截联系人
		 * 
		 * @param db
		 */
		private void createPrivacyContacts(SQLiteDatabase db) {
			// The number is the primary key, so inserting an existing number fails and the insert
			// reports row id -1.
			String sql = "CREATE TABLE pricontacts (number varchar(20) primary key ," // 电话号码
					+ "name varchar(20)" // 电话号码所属用户
					+ ")";
			db.execSQL(sql);
		}

		/**
		 * 已拦截电话记录表
		 * 
		 * @param db
		 */
		private void createPrivacyCallLog(SQLiteDatabase db) {
			String sql = "CREATE TABLE pricalllog (" + "id integer primary key autoincrement," + "number varchar(20)," // 手机号码
					+ "type int," // 来电记录类型 已接 未接
					+ "date long" // 拨号时间
					+ ")";
			db.execSQL(sql);
		}

		/**
		 * 流量监控 所有网络的 流量消耗
		 * 
		 * @param db
		 */
		private void createNetTraffic(SQLiteDatabase db) {
			// The date is kept as text, so comparisons on it are string comparisons.
			String sql = "CREATE TABLE nettraffic (" + "id integer primary key autoincrement," + "type varchar(20)," // 网络类型
					+ "rx long," // 下载量
					+ "tx long," // 上传量
					+ "date varchar(20)" // 日期
					+ ")";
			db.execSQL(sql);
		}

		/**
		 * 流量监控 各个 app 流量消耗
		 * 
		 * @param db
		 */
		private void createNetTrafficApp(SQLiteDatabase db) {
			// One row per app uid; nothing here stops several rows with the same uid.
			String sql = "CREATE TABLE nettrafficapp (" + "id integer primary key autoincrement," + "uid int," // 应用 id
					+ "rx long," // 下载量
					+ "tx long" // 上传量
					+ ")";
			db.execSQL(sql);
		}

		/**
		 * 防火墙 白名单
		 * 
		 * @param db
		 */
		private void createFirewall(SQLiteDatabase db) {
			String sql = "CREATE TABLE firewall (" 
				+ "id integer primary key autoincrement," 
				+ "uid int" //白名单 app id
					+ ")";
			db.execSQL(sql);
		}

		/**
		 * 骚扰拦截黑名单
		 * 
		 * @param db
		 */
		private void createHarassBlack(SQLiteDatabase db) {
			String sql = "CREATE TABLE harassblack (number varchar(20) primary key ," // 电话号码
					+ "name varchar(20)" // 分组名称
					+ ")";
			db.execSQL(sql);
		}

		/**
		 * 骚扰拦截白名单
		 */
		private void createHarassWhite(SQLiteDatabase db) {
			String sql = "CREATE TABLE harasswhite (number varchar(20) primary key ," // 电话号码
					+ "name varchar(20)" // 电话号码所属用户
					+ ")";
			db.execSQL(sql);
		}

		/**
		 * 骚扰拦截关键字
		 * 
		 * @param db
		 */
		private void createHarassKeyword(SQLiteDatabase db) {
			String sql = "CREATE TABLE harasskeyword (name varchar(20) primary key)";
			db.execSQL(sql);
		}

		/**
		 * 骚扰拦截信息表
		 * 
		 * @param db
		 */
		private void createHarassSms(SQLiteDatabase db) {
			String sql = "CREATE TABLE harasssms (" + "id integer primary key autoincrement,"
					+ "number varchar(20)," // 手机号码
					+ "date varchar(20)," // 时间
					+ "subject varchar(20)," // 短信类型
					+ "body varchar(20)," // 短信内容
					+ "read integer DEFAULT 0," // 是否已读
					+ "rule integer," // 规则
					+ "pipeline integer," // 短信渠道
					+ "type integer" // 类型
					+ ")";
			db.execSQL(sql);
		}

		/**
		 * 骚扰拦截电话记录
		 * 
		 * @param db
		 */
		private void createHarassCall(SQLiteDatabase db) {
			String sql = "CREATE TABLE harasscall (" + "id integer primary key autoincrement,"
					+ "number varchar(20)," // 电话号码
					+ "date varchar(20)," // 时间
					+ "lable varchar(20)," // 标签
					+ "remarks varchar(20)," // 备注
					+ "read integer," // 是否已读
					+ "type integer," // 类型
					+ "rule integer," // 规则
					+ "pipeline integer" + ")"; // 渠道
			db.execSQL(sql);
		}

		/**
		 * Drops and rebuilds every table whatever the old and new versions are, so stored data is
		 * lost on any upgrade.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS primsglog");
			db.execSQL("DROP TABLE IF EXISTS pricontacts");
			db.execSQL("DROP TABLE IF EXISTS pricalllog");
			db.execSQL("DROP TABLE IF EXISTS nettraffic");
			db.execSQL("DROP TABLE IF EXISTS nettrafficapp");
			db.execSQL("DROP TABLE IF EXISTS firewall");
			db.execSQL("DROP TABLE IF EXISTS harassblack");
			db.execSQL("DROP TABLE IF EXISTS harasswhite");
			db.execSQL("DROP TABLE IF EXISTS harasskeyword");
			db.execSQL("DROP TABLE IF EXISTS harasssms");
			db.execSQL("DROP TABLE IF EXISTS harasscall");
			// Recreation must follow the drops, or the CREATE statements would fail on existing
			// tables.
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; no database file is touched until the first query or write.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Returns the authority and table name joined by a slash as the type string.
	 */
	@Override
	public String getType(Uri uri) {
		String result = "";
		switch (sURLMatcher.match(uri)) {
		case PRIVACY_MSGLOG:
			result = "com.talvirio.privacyprotection" + "/primsglog";
			break;
		case PRIVACY_CONTACTS:
			result = "com.talvirio.privacyprotection" + "/pricontacts";
			break;
		case PRIVACY_CALLLOG:
			result = "com.talvirio.privacyprotection" + "/pricalllog";
			break;
		case NET_TRAFFIC:
			result = "com.talvirio.privacyprotection" + "/nettraffic";
			break;
		case NET_TRAFFIC_APP:
			result = "com.talvirio.privacyprotection" + "/nettrafficapp";
			break;
		case FIREWALL:
			result = "com.talvirio.privacyprotection" + "/firewall";
			break;
		case HARASSBLACK:
			result = "com.talvirio.privacyprotection" + "/harassblack";
			break;
		case HARASSWHITE:
			result = "com.talvirio.privacyprotection" + "/harasswhite";
			break;
		case HARASSKEYWORD:
			result = "com.talvirio.privacyprotection" + "/harasskeyword";
			break;
		case HARASSSMS:
			result = "com.talvirio.privacyprotection" + "/harasssms";
			break;
		case HARASSCALL:
			result = "com.talvirio.privacyprotection" + "/harasscall";
			break;
		default:
			throw new IllegalArgumentException("Unknown URL");
		}
		return result;
	}

	@Override
	public Uri insert(Uri url, ContentValues values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowID = 0;
		switch (sURLMatcher.match(url)) {
		case PRIVACY_MSGLOG:
		case PRIVACY_CONTACTS:
		case PRIVACY_CALLLOG:
		case NET_TRAFFIC:
		case NET_TRAFFIC_APP:
		case FIREWALL:
		case HARASSBLACK:
		case HARASSWHITE:
		case HARASSKEYWORD:
		case HARASSSMS:
		case HARASSCALL:
			// SQLiteDatabase.insert returns -1 on failure instead of throwing; a failed insert
			// returns null.
			rowID = db.insert(url.getPathSegments().get(0), null, values);
			if (rowID < 0)
				return null;
			// The new row id is appended, for example ".../primsglog" becomes ".../primsglog/12".
			url = ContentUris.withAppendedId(url, rowID);
			// Observers of the row URI are told about the insert.
			getContext().getContentResolver().notifyChange(url, null);
			break;
		default:
			throw new IllegalArgumentException("Unknown URL");
		}
		return url;
	}

	@Override
	public int delete(Uri url, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		switch (sURLMatcher.match(url)) {
		case PRIVACY_MSGLOG:
		case PRIVACY_CONTACTS:
		case PRIVACY_CALLLOG:
		case NET_TRAFFIC:
		case NET_TRAFFIC_APP:
		case FIREWALL:
		case HARASSBLACK:
		case HARASSWHITE:
		case HARASSKEYWORD:
		case HARASSSMS:
		case HARASSCALL:
			// A null selection deletes every row in the table; count is the number removed.
			count = db.delete(url.getPathSegments().get(0), selection, selectionArgs);
			// Observers are notified even when nothing was deleted.
			getContext().getContentResolver().notifyChange(url, null);
			break;
		default:
			throw new IllegalArgumentException("Unknown URL");
		}

		return count;
	}

	@Override
	public Cursor query(Uri url, String[] columns, String selection, String[] selectionArgs, String sort) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Cursor cursor = null;
		switch (sURLMatcher.match(url)) {
		case PRIVACY_MSGLOG:
		case PRIVACY_CONTACTS:
		case PRIVACY_CALLLOG:
		case NET_TRAFFIC:
		case NET_TRAFFIC_APP:
		case FIREWALL:
		case HARASSBLACK:
		case HARASSWHITE:
		case HARASSKEYWORD:
		case HARASSSMS:
		case HARASSCALL:
			// Only the requested columns come back, in the order asked; null gives every column.
			cursor = db.query(url.getPathSegments().get(0), columns, selection, selectionArgs, null, null, sort);
			break;
		default:
			throw new IllegalArgumentException("Unknown URL");
		}
		return cursor;
	}

	@Override
	public int update(Uri url, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int rowCount = 0;
		switch (sURLMatcher.match(url)) {
		case PRIVACY_MSGLOG:
		case PRIVACY_CONTACTS:
		case PRIVACY_CALLLOG:
		case NET_TRAFFIC:
		case NET_TRAFFIC_APP:
		case FIREWALL:
		case HARASSBLACK:
		case HARASSWHITE:
		case HARASSKEYWORD:
		case HARASSSMS:
		case HARASSCALL:
			// A null selection updates every row; observers are notified whatever the row count.
			rowCount = db.update(url.getPathSegments().get(0), values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(url, null);
			break;
		default:
			throw new IllegalArgumentException("Unknown URL");
		}

		return rowCount;
	}
}
