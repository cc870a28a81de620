package com.talvirio.privacyprotection;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvirio.privacyprotection.ui.privacyprotection.WelcomePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start command (README): opens the launcher activity, lets the splash pass and prints the
 * screen reached. Asserts nothing, so the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		Activity welcome = Robolectric.buildActivity(WelcomePageActivity.class).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = Shadows.shadowOf(welcome).getNextStartedActivity();
		Class<? extends Activity> reached = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(reached, next).setup().get();
		Intent service = Shadows.shadowOf(screen).getNextStartedService();
		System.out.println("Screen: " + screen.getClass().getName());
		System.out.println("Service started: " + (service == null ? "none" : service.getComponent().getClassName()));
		print(screen.getWindow().getDecorView());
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
