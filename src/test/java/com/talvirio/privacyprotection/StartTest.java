/*
 * Robolectric checks of start-up: the splash activity waits two seconds of main-looper time, then
 * starts the main screen and finishes itself. The main screen starts GuardService as soon as it is
 * set up. The package's launcher entries resolve to exactly the splash and the settings screen,
 * each with its label.
 */
package com.talvirio.privacyprotection;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.talvirio.privacyprotection.service.GuardService;
import com.talvirio.privacyprotection.ui.privacyprotection.PrivacyMainActivity;
import com.talvirio.privacyprotection.ui.privacyprotection.WelcomePageActivity;
import com.talvirio.privacyprotection.ui.setting.SettingMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The splash opens the main screen after 2 s, which starts GuardService; the launcher entries. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensMainWhichStartsService() {
		WelcomePageActivity welcome = Robolectric.buildActivity(WelcomePageActivity.class).setup().get();
		// Idling the paused main looper for one second runs only the delayed work due by then, and
		// the splash's start is not yet due.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(Shadows.shadowOf(welcome).peekNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The second idle reaches the two-second mark. getNextStartedActivity removes the intent
		// from the shadow's queue, unlike the peek above.
		Intent next = Shadows.shadowOf(welcome).getNextStartedActivity();
		assertEquals(PrivacyMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		// The main screen is built with the splash's own intent, so the hand-off matches real use,
		// and its setup alone must start the service.
		PrivacyMainActivity main = Robolectric.buildActivity(PrivacyMainActivity.class, next).setup().get();
		Intent service = Shadows.shadowOf(main).getNextStartedService();
		assertEquals(GuardService.class.getName(), service.getComponent().getClassName());
		assertFalse(main.isFinishing());
	}

	@Test
	public void launcherEntriesAreTheSplashAndSettings() {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		Set<String> entries = new HashSet<String>();
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
			// Activity name and label are joined into one string, so the set comparison checks
			// both together regardless of resolve order.
			entries.add(entry.activityInfo.name + " " + entry.loadLabel(app.getPackageManager()));
		}
		assertEquals(new HashSet<String>(Arrays.asList(WelcomePageActivity.class.getName() + " Privacy Protection",
				SettingMainActivity.class.getName() + " Settings")), entries);
	}
}
