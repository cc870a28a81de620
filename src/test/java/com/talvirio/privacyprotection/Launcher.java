package com.talvirio.privacyprotection;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvirio.privacyprotection.ui.privacyprotection.WelcomePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start command (README): opens a launcher entry through the package manager (the system
 * property launcher names it), lets the splash pass and prints the screen reached.
 * Asserts nothing, so the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		// the launcher entry to open: -Dlauncher=SettingMainActivity; WelcomePageActivity when unset
		String name = System.getProperty("launcher", WelcomePageActivity.class.getSimpleName());
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		Intent next = null;
		for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
			if (entry.activityInfo.name.endsWith("." + name)) {
				next = new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
			}
		}
		if (next == null) {
			throw new IllegalArgumentException("no launcher entry " + name);
		}
		Activity screen = open(next);
		if (screen instanceof WelcomePageActivity) {
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			screen = open(Shadows.shadowOf(screen).getNextStartedActivity());
		}
		Intent service = Shadows.shadowOf(screen).getNextStartedService();
		System.out.println("Screen: " + screen.getClass().getName());
		System.out.println("Service started: " + (service == null ? "none" : service.getComponent().getClassName()));
		print(screen.getWindow().getDecorView());
	}

	private static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> reached = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(reached, intent).setup().get();
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			CharSequence hint = ((TextView) v).getHint();
			if (text.length() > 0) {
				System.out.println("  [" + v.getClass().getSimpleName() + "] " + text);
			} else if (hint != null) {
				System.out.println("  [" + v.getClass().getSimpleName() + "] (" + hint + ")");
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
