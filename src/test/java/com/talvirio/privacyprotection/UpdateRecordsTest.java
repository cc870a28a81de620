/*
 * Exercises the update-download store ApkUpadteDB and the UpdateConstant helpers against the
 * Robolectric application. One test takes a record through insert, replacement by a newer version,
 * deleteOrUpdate, a download-progress update and deletion, checking the count text at both ends.
 * The other test writes a small file in the download folder and checks how startMD5 treats a
 * matching, a differing, a null and an absent md5. It then checks that installApk starts a
 * package-archive view only for a package whose file exists.
 */
package com.talvirio.privacyprotection;

import android.content.Intent;
import android.os.Environment;

import com.talvirio.privacyprotection.util.appmgr.update.ApkUpadteDB;
import com.talvirio.privacyprotection.util.appmgr.update.ApkUpdateEntity;
import com.talvirio.privacyprotection.util.appmgr.update.UpdateConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Download records, the md5 check, the install intent and the count text. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRecordsTest {

	/**
	 * Every record has the same package and app name and is in the START state at position 0. Only
	 * the md5 varies between calls, and tests change the version afterwards to tell stored rows
	 * apart.
	 */
	private ApkUpdateEntity entity(String md5) {
		ApkUpdateEntity e = new ApkUpdateEntity(1, "Guard", "http://127.0.0.1/guard.apk", 0,
				ApkUpadteDB.MultiDownLoadDBState.START, 0, "10", "com.example.guard");
		e.setVersionname("2.0");
		e.setVersioncode(2);
		e.setApkmd5(md5);
		return e;
	}

	@Test
	public void storeReadUpdateDelete() {
		ApkUpadteDB db = new ApkUpadteDB(RuntimeEnvironment.getApplication());
		// An empty table gives the "none" string rather than a count of zero.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.appmgr_update_detail_none), db.getCountString());
		db.insertOrUpdateInfo(entity("abc"), "updateinfo");

		ApkUpdateEntity read = db.getEntity("com.example.guard", "Guard");
		assertEquals("2.0", read.getVersionname());
		assertEquals(2, read.getVersioncode());
		assertEquals("http://127.0.0.1/guard.apk", read.getDownload());
		// A freshly inserted START record is not a multi-download record. Once updateDownload
		// below sets it to RUNNING, it is.
		assertFalse(db.haveMultiDownLoadRecord("com.example.guard", "Guard"));
		// a newer version replaces the stored one
		ApkUpdateEntity newer = entity("abc");
		newer.setVersionname("3.0");
		newer.setVersioncode(3);
		db.insertOrUpdateInfo(newer, "updateinfo");
		read = db.getEntity("com.example.guard", "Guard");
		assertEquals("3.0", read.getVersionname());
		assertEquals(3, read.getVersioncode());
		// deleteOrUpdate keeps the listed records
		newer.setVersionname("3.1");
		db.deleteOrUpdate(java.util.Collections.singletonList(newer), "updateinfo");
		assertEquals("3.1", db.getEntity("com.example.guard", "Guard").getVersionname());

		db.updateDownload("com.example.guard", "Guard", 500, 50, ApkUpadteDB.MultiDownLoadDBState.RUNNING);
		// The lookup by package alone must return the position and progress written by
		// updateDownload.
		read = db.getEntity("com.example.guard");
		assertEquals(500, read.position);
		assertEquals(50, read.progress);
		assertTrue(db.haveMultiDownLoadRecord("com.example.guard", "Guard"));
		assertEquals(1, db.getAllUpdate().size());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.appmgr_update_detail, 1), db.getCountString());

		db.deleteUninstallDataInfo("com.example.guard", "Guard");
		assertNull(db.getEntity("com.example.guard", "Guard"));
		// With no rows left, getAllUpdate returns null rather than an empty list.
		assertNull(db.getAllUpdate());
	}

	@Test
	public void md5CheckAndInstall() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), UpdateConstant.DOWNLOAD_FILE);
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "com.example.guard"));
		out.write("apk".getBytes());
		out.close();
		ApkUpadteDB db = new ApkUpadteDB(RuntimeEnvironment.getApplication());
		// The stored md5 is computed from the file just written, so startMD5 sees a matching pair.
		db.insertOrUpdateInfo(entity(UpdateConstant.md5sum(new File(dir, "com.example.guard").getPath())), "updateinfo");
		assertTrue(UpdateConstant.startMD5(db, "com.example.guard"));
		db.deleteAllInfo("updateinfo");
		db.insertOrUpdateInfo(entity("0000"), "updateinfo");
		assertFalse(UpdateConstant.startMD5(db, "com.example.guard"));
		// a record with no md5 takes the downloaded file as it is
		db.deleteAllInfo("updateinfo");
		db.insertOrUpdateInfo(entity(null), "updateinfo");
		assertTrue(UpdateConstant.startMD5(db, "com.example.guard"));
		// and so does one with no record
		db.deleteAllInfo("updateinfo");
		assertTrue(UpdateConstant.startMD5(db, "com.example.guard"));

		// installApk succeeds because a file named after the package was written above. For a
		// package with no such file, it returns false.
		assertTrue(UpdateConstant.installApk("com.example.guard", "Guard", RuntimeEnvironment.getApplication()));
		Intent install = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertFalse(UpdateConstant.installApk("com.example.missing", "Missing", RuntimeEnvironment.getApplication()));
	}
}
