package com.talvirio.privacyprotection;

import android.content.Intent;

import com.talvirio.privacyprotection.service.GuardService;
import com.talvirio.privacyprotection.ui.privacyprotection.PrivacyMainActivity;
import com.talvirio.privacyprotection.ui.privacyprotection.WelcomePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 1: the splash opens the main screen after 2 s, which starts GuardService. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensMainWhichStartsService() {
		WelcomePageActivity welcome = Robolectric.buildActivity(WelcomePageActivity.class).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(Shadows.shadowOf(welcome).peekNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent next = Shadows.shadowOf(welcome).getNextStartedActivity();
		assertEquals(PrivacyMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		PrivacyMainActivity main = Robolectric.buildActivity(PrivacyMainActivity.class, next).setup().get();
		Intent service = Shadows.shadowOf(main).getNextStartedService();
		assertEquals(GuardService.class.getName(), service.getComponent().getClassName());
		assertFalse(main.isFinishing());
	}
}
