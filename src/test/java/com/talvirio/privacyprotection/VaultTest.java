/*
 * Robolectric tests for moving files into a hidden private folder on external storage and
 * restoring them. Each test first resets FileDB's singleton and registers a provider under the
 * media authority, so picker and camera results carry content Uris whose single _data row is the
 * path stored in the Uri. The screens resolve those paths to files, scramble them into the hidden
 * folder and record them. Helpers write fixed bytes, open the header's add menu and poll for the
 * restore thread's toast. tearDown removes the hidden folder, and removes /sdcard only if it was
 * absent before.
 */
package com.talvirio.privacyprotection;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.privacyprotection.ui.privacyprotection.FileExplorer;
import com.talvirio.privacyprotection.ui.privacyprotection.PrivacyAudio;
import com.talvirio.privacyprotection.ui.privacyprotection.PrivacyFile;
import com.talvirio.privacyprotection.ui.privacyprotection.PrivacyImage;
import com.talvirio.privacyprotection.ui.privacyprotection.PrivacyVideo;
import com.talvirio.privacyprotection.util.privacyprotection.EntryptionManager;
import com.talvirio.privacyprotection.util.privacyprotection.FileDB;
import com.talvirio.privacyprotection.util.privacyprotection.FileEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The private image, audio, video and file screens and FileExplorer. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {
	/**
	 * Hidden files land here. tearDown deletes it recursively so that each test starts with it
	 * empty.
	 */
	private static final File HIDDEN = new File("/sdcard/.17foxguard_privacy");
	private static final byte[] DATA = "private bytes".getBytes();
	/**
	 * Read when the test instance is built, before setUp runs, so tearDown removes /sdcard only if
	 * it did not exist beforehand.
	 */
	private final boolean sdcardExisted = new File("/sdcard").exists();
	private File ext;

	/** A media store stand-in: one row whose _data column is the Uri's "path" parameter. */
	public static class PickProvider extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/** MediaStore.scanFile (starting the camera calls it): the file's content Uri. */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// The returned Uri carries the scanned path, so a later query on it yields that same
			// path back.
			out.putParcelable(Intent.EXTRA_STREAM, media(arg));
			return out;
		}

		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			// Projection, selection and sort are ignored: every query returns exactly one row,
			// holding the Uri's path parameter, and that row is what the screens read as the
			// picked file.
			c.addRow(new Object[] { uri.getQueryParameter("path") });
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		// FileDB keeps the first test's context, whose database is gone in the next test
		Field f = FileDB.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		// Clearing the static field makes the next getInstance build a fresh instance on this
		// test's context.
		f.set(null, null);
		ext = Environment.getExternalStorageDirectory();
		ext.mkdirs();
		Robolectric.setupContentProvider(PickProvider.class, "media");
	}

	@After
	public void tearDown() {
		delete(HIDDEN);
		if (!sdcardExisted) {
			new File("/sdcard").delete();
		}
	}

	private static void delete(File f) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		// Children go first because a non-empty directory cannot be deleted.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	private File write(String name) throws Exception {
		File f = new File(ext, name);
		// Creating the parent folders lets names such as "DCIM/pick.png" and "sub/b.pdf" be
		// written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), DATA);
		return f;
	}

	private static byte[] read(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	private static Uri media(String path) {
		return Uri.parse("content://media/external/file").buildUpon().appendQueryParameter("path", path).build();
	}

	private static Intent pick(File f) {
		return new Intent().setData(media(f.getPath()));
	}

	private static int gridCount(Activity a) {
		return ((GridView) a.findViewById(R.id.grid)).getAdapter().getCount();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Opens the header's add menu and picks an item; returns the intent that was started. */
	private static ShadowActivity.IntentForResult addFrom(Activity a, int item) {
		click(a, R.id.header_rbtn_img);
		// A negative item skips the menu, for screens whose add button starts an activity
		// directly, as the file screen does.
		if (item >= 0) {
			ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_menu_list);
			menu.performItemClick(null, item, item);
		}
		// This takes the next pending start off the shadow's queue, so repeated calls never return
		// the same start twice.
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/** Waits for UnentryptionThread's finish toast, running its messages on the main looper. */
	private static void awaitRestore(String toast) throws Exception {
		// Resetting first stops an older toast with the same text from ending the wait early. The
		// loop then sleeps and drains the main looper up to 100 times, about five seconds, before
		// the assertion reports a mismatch.
		ShadowToast.reset();
		for (int i = 0; i < 100 && !toast.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fileScreenHidesOpensAndRestores() throws Exception {
		File doc = write("notes.txt");
		PrivacyFile screen = Robolectric.buildActivity(PrivacyFile.class).setup().get();
		Intent explore = addFrom(screen, -1).intent;
		assertEquals(FileExplorer.class.getName(), explore.getComponent().getClassName());
		FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, explore).setup().get();
		ListView list = (ListView) explorer.findViewById(R.id.file_explorer_list);
		// Clicking row 0 checks the file, and OK finishes the explorer. Its result code is then
		// delivered to the screen by hand.
		list.performItemClick(null, 0, 0);
		click(explorer, R.id.file_explorer_ok);
		shadowOf(screen).receiveResult(explore, shadowOf(explorer).getResultCode(), null);

		assertEquals("Selected files hidden in the private space", ShadowToast.getTextOfLatestToast());
		assertEquals(1, gridCount(screen));
		File hidden = new File(HIDDEN, "notes.txt");
		assertFalse(doc.exists());
		assertEquals(DATA.length, read(hidden).length);
		// The hidden copy has the same length but different bytes, so the scrambling is byte for
		// byte, with no padding or packing.
		assertFalse(Arrays.equals(DATA, read(hidden)));

		// a long press opens a plain copy with a viewer; its return scrambles it again
		GridView grid = (GridView) screen.findViewById(R.id.grid);
		// Idling lets the grid create its children, so getChildAt(0) returns a view.
		ShadowLooper.idleMainLooper();
		grid.getChildAt(0).performLongClick();
		ShadowActivity.IntentForResult view = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, view.intent.getAction());
		// The viewer is started with request code 11, and the hidden file is already plain by
		// then. The result for that code scrambles it again.
		assertEquals(11, view.requestCode);
		assertEquals(hidden.getPath(), view.intent.getData().getPath());
		assertArrayEquals(DATA, read(hidden));
		shadowOf(screen).receiveResult(view.intent, Activity.RESULT_OK, null);
		assertFalse(Arrays.equals(DATA, read(hidden)));

		click(screen, R.id.encryption);
		// With nothing selected, the restore button only shows a toast and the grid keeps its row.
		awaitRestore("Nothing is checked");
		assertEquals(1, gridCount(screen));

		click(screen, R.id.selectall);
		assertEquals("Unselect all", ((TextView) screen.findViewById(R.id.selectall)).getText().toString());
		click(screen, R.id.encryption);
		// Restoring writes the original bytes back to the source path, removes the hidden copy and
		// the grid row, and resets the select-all label.
		awaitRestore("Files restored");
		assertArrayEquals(DATA, read(doc));
		assertFalse(hidden.exists());
		assertEquals(0, gridCount(screen));
		assertEquals("Select all", ((TextView) screen.findViewById(R.id.selectall)).getText().toString());
	}

	@Test
	public void cameraGalleryRecorderAndPickerResultsAreHidden() throws Exception {
		PrivacyImage image = Robolectric.buildActivity(PrivacyImage.class).setup().get();
		ShadowActivity.IntentForResult camera = addFrom(image, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The capture target is a media Uri whose path parameter names where the photo should go.
		// The test writes the bytes there itself before returning RESULT_OK.
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File shot = new File(out.getQueryParameter("path"));
		Files.write(shot.toPath(), DATA);
		shadowOf(image).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals("Photo hidden in the private space", ShadowToast.getTextOfLatestToast());
		assertFalse(shot.exists());
		assertFalse(Arrays.equals(DATA, read(new File(HIDDEN, shot.getName()))));

		File photo = write("DCIM/pick.png");
		ShadowActivity.IntentForResult gallery = addFrom(image, 1);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		shadowOf(image).receiveResult(gallery.intent, Activity.RESULT_OK, pick(photo));
		// The gallery pick adds a second row next to the photo hidden above.
		assertEquals(2, gridCount(image));
		assertFalse(photo.exists());

		PrivacyAudio audio = Robolectric.buildActivity(PrivacyAudio.class).setup().get();
		File song = write("rec.amr");
		ShadowActivity.IntentForResult picker = addFrom(audio, 0);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		shadowOf(audio).receiveResult(picker.intent, Activity.RESULT_OK, pick(song));
		assertEquals("Recording hidden in the private space", ShadowToast.getTextOfLatestToast());
		assertEquals(1, gridCount(audio));
		assertFalse(song.exists());

		PrivacyVideo video = Robolectric.buildActivity(PrivacyVideo.class).setup().get();
		File film = write("film.mp4");
		ShadowActivity.IntentForResult recorder = addFrom(video, 0);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.intent.getAction());
		shadowOf(video).receiveResult(recorder.intent, Activity.RESULT_OK, pick(film));
		assertEquals("Video hidden in the private space", ShadowToast.getTextOfLatestToast());
		assertEquals(1, gridCount(video));
		assertTrue(new File(HIDDEN, "film.mp4").exists());
		// On the video screen, menu item 1 starts a pick on the external video collection.
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, addFrom(video, 1).intent.getData());
	}

	@Test
	public void explorerListsTypesAndHidesCheckedFiles() throws Exception {
		File a = write("a.txt");
		File b = write("sub/b.pdf");
		write("c.jpg");
		write(".secret.txt");
		// Type 3 with the "typestr" extensions limits the list to txt and pdf files, so c.jpg and
		// the dot-file are left out. Folders are listed first with a trailing slash.
		Intent start = new Intent().putExtra("type", 3).putExtra("tittle", "Files").putExtra("typestr",
				new String[] { "txt", "pdf" });
		FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, start).setup().get();
		ListView list = (ListView) explorer.findViewById(R.id.file_explorer_list);
		assertEquals(Arrays.asList("sub/", "a.txt"), rows(list));

		click(explorer, R.id.file_explorer_ok);
		assertEquals("Nothing is checked", ShadowToast.getTextOfLatestToast());
		assertFalse(explorer.isFinishing());

		// Row 1, a.txt, is checked, then row 0 opens sub/, where b.pdf is checked. The back button
		// returns to the parent, and both checks survive.
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("b.pdf"), rows(list));
		list.performItemClick(null, 0, 0);
		click(explorer, R.id.slidingbutton);
		assertEquals(Arrays.asList("sub/", "a.txt"), rows(list));
		click(explorer, R.id.file_explorer_ok);

		// The explorer finishes with result code 10. The records list a.txt first, then b.pdf, and
		// prypath names the scrambled copy that replaced the source.
		assertEquals(10, shadowOf(explorer).getResultCode());
		assertTrue(explorer.isFinishing());
		Vector<FileEntity> rows = FileDB.getInstance(explorer).getAllFileType("file");
		assertEquals(2, rows.size());
		assertEquals(a.getPath(), rows.get(0).srcpath);
		assertEquals(b.getPath(), rows.get(1).srcpath);
		assertTrue(new File(rows.get(1).prypath).exists());
		assertFalse(b.exists());
	}

	@Test
	public void failedScrambleOrRowLeavesTheFileInPlace() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		EntryptionManager manager = new EntryptionManager(app, 3);
		// a folder can't be scrambled: it stays where it is, unrecorded
		File folder = write("album/a.txt").getParentFile();
		manager.entryptionFile(folder.getPath());
		assertTrue(new File(folder, "a.txt").exists());
		// When nothing was recorded, getAllFileEntities gives null rather than an empty
		// collection.
		assertEquals(null, manager.getAllFileEntities());
		// a write the database refuses is reported, and the file stays plain where it was
		FileDB db = FileDB.getInstance(app);
		// An unknown table name and a null entity each make the insert report false.
		assertFalse(db.insertorUpdateFile(new FileEntity(), "nosuch"));
		assertFalse(db.insertFile(null, "image"));
		// With the file table dropped, the record write fails, so entryptionFile must leave b.txt
		// with its original bytes.
		db.getWritableDatabase().execSQL("drop table file");
		File doc = write("b.txt");
		manager.entryptionFile(doc.getPath());
		assertArrayEquals(DATA, read(doc));
	}

	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built through the adapter's getView, so reading the names needs no layout
			// pass on the list.
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.txt)).getText().toString());
		}
		return names;
	}
}
