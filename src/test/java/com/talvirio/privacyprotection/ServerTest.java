/*
 * Exercises the feedback page, the update check in settings and the promotion sign-up against
 * StubServer, which is started with a versions file in a temporary folder before each test and
 * stopped after it. The app finds the server through the system property ServerConfig.PROPERTY:
 * startServer sets it to the server's address and stopServer puts it back, so a test may point it
 * elsewhere in between. Network results arrive later, so tests await them with waitFor, which
 * polls a condition while running the main looper.
 */
package com.talvirio.privacyprotection;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.privacyprotection.http.ServerConfig;
import com.talvirio.privacyprotection.ui.promotion.AttendActivity;
import com.talvirio.privacyprotection.ui.promotion.PromotionDetail;
import com.talvirio.privacyprotection.ui.setting.FeedbackActivity;
import com.talvirio.privacyprotection.ui.setting.SettingMainActivity;
import com.talvirio.privacyprotection.util.DataMethod;
import com.talvirio.privacyprotection.util.StatUpdateUtil;
import com.talvirio.privacyprotection.util.appmgr.update.UpdateConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Feedback, the update check and the promotion sign-up against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private File versions;
	private String oldServer;
	private int versionCode;

	@Before
	public void startServer() throws Exception {
		// StatUpdateUtil keeps the first test's context and answer: start clean
		Field instance = StatUpdateUtil.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		StatUpdateUtil.jsonArray = null;
		// The installed versionCode, so that version entries can be written as equal to it or
		// newer.
		versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		versions = tmp.newFile("versions.json");
		writeVersions("[]");
		server = StubServer.start(0, versions);
		// setProperty returns the previous value, which is kept so stopServer can restore it.
		oldServer = System.setProperty(ServerConfig.PROPERTY, server.address());
		// The tests below assume a connected network unless they remove it themselves.
		assertTrue(DataMethod.isNetAvailable(app));
	}

	@After
	public void stopServer() {
		server.stop();
		// System.setProperty throws on a null value, so a property that was unset before is
		// cleared instead.
		if (oldServer == null) {
			System.clearProperty(ServerConfig.PROPERTY);
		} else {
			System.setProperty(ServerConfig.PROPERTY, oldServer);
		}
	}

	private void writeVersions(String json) throws Exception {
		// Rewrites the file in place; the update tests rely on the server reading it when the
		// request arrives.
		Files.write(versions.toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	/* waits a few seconds at most for background work, running the main looper meanwhile */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Runs at most 100 rounds of 50 ms, about five seconds, and then the condition must hold.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private String text(int id) {
		return app.getString(id);
	}

	@Test
	public void feedbackReachesServerAndClearsField() throws Exception {
		FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		EditText content = (EditText) activity.findViewById(R.id.content);
		content.setText("  The lock screen is slow  ");
		activity.findViewById(R.id.sendbutton).performClick();
		// Success shows a toast and empties the field.
		waitFor(() -> text(R.string.feedback_send_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", content.getText().toString());

		waitFor(() -> !server.feedback.isEmpty());
		Map<String, String> post = server.feedback.get(0);
		// The server records each post as a field map; comments arrive trimmed, and package,
		// versionCode and sdk describe this install.
		assertEquals("The lock screen is slow", post.get("comments"));
		assertEquals(app.getPackageName(), post.get("package"));
		assertEquals(String.valueOf(versionCode), post.get("versionCode"));
		assertNotNull(post.get("versionName"));
		assertNotNull(post.get("model"));
		assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT), post.get("sdk"));
	}

	@Test
	public void feedbackThatFailsKeepsTextAndSaysSo() throws Exception {
		// This is set before the activity is built and points at an address the test treats as
		// unreachable; stopServer restores the property.
		System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:9");
		FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		EditText content = (EditText) activity.findViewById(R.id.content);
		content.setText("Slow");
		activity.findViewById(R.id.sendbutton).performClick();
		waitFor(() -> text(R.string.feedback_send_fail).equals(ShadowToast.getTextOfLatestToast()));
		// On failure the typed text is kept.
		assertEquals("Slow", content.getText().toString());
	}

	@Test
	public void feedbackRefusesEmptyTextAndCopiesNumber() throws Exception {
		FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.content)).setText("   ");
		// Whitespace-only text is refused at once, before any request, so no waiting is needed.
		activity.findViewById(R.id.sendbutton).performClick();
		assertEquals(text(R.string.feedback_error_content), ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.copybutton).performClick();
		assertEquals(text(R.string.feedback_copynum_success), ShadowToast.getTextOfLatestToast());
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(text(R.string.feedback_num), clipboard.getText().toString());
		// A short pause gives a stray request time to arrive before asserting that none did.
		Thread.sleep(200);
		assertTrue(server.feedback.isEmpty());
	}

	private SettingMainActivity clickUpdate() {
		SettingMainActivity activity = Robolectric.buildActivity(SettingMainActivity.class).setup().get();
		ListView other = (ListView) activity.findViewById(R.id.other_listview);
		// Row 0 of other_listview is the update entry, as the update tests show.
		other.performItemClick(other.getChildAt(0), 0, 0);
		return activity;
	}

	@Test
	public void updateOffersNewerVersionsThenDownloadsAndInstalls() throws Exception {
		// The url names in the entries refer to these files, which sit in the same folder as
		// versions.json.
		Files.write(tmp.newFile("app-2.apk").toPath(), "apk two".getBytes(StandardCharsets.UTF_8));
		Files.write(tmp.newFile("app-3.apk").toPath(), "apk three".getBytes(StandardCharsets.UTF_8));
		// One entry at the installed versionCode and two newer ones, at +1 and +2.
		writeVersions("[{\"versionCode\": " + versionCode + ", \"versionName\": \"old\", \"description\": \"Current\", \"url\": \"app-1.apk\"},"
				+ "{\"versionCode\": " + (versionCode + 1) + ", \"versionName\": \"2\", \"description\": \"Faster lock\", \"url\": \"app-2.apk\"},"
				+ "{\"versionCode\": " + (versionCode + 2) + ", \"versionName\": \"3\", \"description\": \"Smaller icons\", \"url\": \"app-3.apk\"}]");
		// The download target is external storage, then UpdateConstant.DOWNLOAD_FILE, then the
		// package name; deleting it first keeps an older file from passing the content check.
		File apk = new File(new File(Environment.getExternalStorageDirectory(), UpdateConstant.DOWNLOAD_FILE), app.getPackageName());
		apk.delete();

		SettingMainActivity activity = clickUpdate();
		// Waits for a dialog that has a message view, not for just any dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_message) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Only versions newer than the installed one are described, newest first and one per line.
		assertEquals("Smaller icons\nFaster lock", ((TextView) dialog.findViewById(R.id.custom_dialog_message)).getText().toString());

		// Accepting downloads the newest APK and asks for it to be installed with a view intent
		// carrying the APK MIME type and the file path.
		dialog.findViewById(R.id.custom_dialog_positive).performClick();
		waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertEquals("apk three", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
		apk.delete();
	}

	@Test
	public void updateWithoutNewerVersionSaysLatest() throws Exception {
		writeVersions("[{\"versionCode\": " + versionCode + ", \"versionName\": \"old\", \"description\": \"Current\", \"url\": \"app-1.apk\"}]");
		clickUpdate();
		waitFor(() -> text(R.string.update_noversion).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, StatUpdateUtil.jsonArray.length()); // the server answered: none newer
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private AttendActivity attend(String number) {
		AttendActivity activity = Robolectric.buildActivity(AttendActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.promotion_dialog_input_phone_num)).setText(number);
		activity.findViewById(R.id.promotion_dialog_ok).performClick();
		return activity;
	}

	@Test
	public void attendSignsUpOnceThenSaysRepeat() throws Exception {
		AttendActivity first = attend("13812345678");
		waitFor(first::isFinishing);
		assertEquals(text(R.string.promotion_attend_sucess), ShadowToast.getTextOfLatestToast());
		// A successful sign-up finishes the activity with ATTEND_SUCCESS as its result.
		assertEquals(AttendActivity.ATTEND_SUCCESS, Shadows.shadowOf(first).getResultCode());

		// The same number again is reported as a repeat, the activity stays open and the last
		// dialog is closed.
		AttendActivity again = attend("13812345678");
		waitFor(() -> text(R.string.promotion_input_phone_num_repeat).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void attendRefusesBadNumbersAndReportsNoNetwork() throws Exception {
		// Empty, 10 or 12 digits, a 12 or 14 prefix and a letter are each refused at once; the 158
		// and 188 numbers below pass this check.
		for (String bad : new String[] { "", "1381234567", "138123456789", "12812345678", "14812345678", "1381234567a" }) {
			ShadowToast.reset();
			AttendActivity activity = attend(bad);
			assertEquals(bad, text(R.string.promotion_input_phone_num_error), ShadowToast.getTextOfLatestToast());
			assertFalse(activity.isFinishing());
		}

		// no network, then a server that cannot be reached: both end in the no-network warning
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = cm.getActiveNetworkInfo();
		// With no active network, the sign-up reports no network.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		attend("15812345678");
		waitFor(() -> text(R.string.promotion_no_net_warn).equals(ShadowToast.getTextOfLatestToast()));
		Shadows.shadowOf(cm).setActiveNetworkInfo(connected);
		// With the network back, an unreachable server gives the same warning and the page stays
		// open.
		System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:9");
		ShadowToast.reset();
		AttendActivity offline = attend("18812345678");
		waitFor(() -> text(R.string.promotion_no_net_warn).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(offline.isFinishing());
	}

	@Test
	public void promotionDetailShowsAssetPage() {
		ActivityController<PromotionDetail> controller = Robolectric.buildActivity(PromotionDetail.class).setup();
		PromotionDetail detail = controller.get();
		// Advances the clock 200 ms so that work posted with a delay up to then has run before the
		// WebView is looked up.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		WebView page = (WebView) ((LinearLayout) detail.findViewById(R.id.promotion_detail_content)).getChildAt(0);
		assertEquals("file:///android_asset/promotion.html", Shadows.shadowOf(page).getLastLoadedUrl());
		// away to another app and back: still one page
		controller.pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		// Counting the children after the resume shows the page was not added a second time.
		assertEquals(1, ((LinearLayout) detail.findViewById(R.id.promotion_detail_content)).getChildCount());
	}
}
