/*
 * Drives PrivacyMainActivity's password screens under Robolectric and checks each refusal toast,
 * what ends up stored, and when the launcher grid becomes visible. start can seed the
 * package-named preferences with a hashed password, question and answer before building the
 * activity, so a test opens either on the first-run screen or on the check-password screen. submit
 * fills fields, clicks a button and returns the newest toast; through find it works the same on
 * the activity's layout and in a dialog's window.
 */
package com.talvirio.privacyprotection;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvirio.privacyprotection.ui.privacyprotection.PrivacyMainActivity;
import com.talvirio.privacyprotection.util.DataMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The password screens of PrivacyMainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private PrivacyMainActivity activity;

	/**
	 * Mode 0 is Context.MODE_PRIVATE, and the file is named after the package; the seeded keys
	 * must match the ones the activity reads, spelling included.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences(app.getPackageName(), 0);
	}

	/**
	 * A null passwd seeds nothing and leaves the activity in its first-run state, and then no
	 * question or answer is stored either.
	 */
	private void start(String passwd, String question, String answer) {
		if (passwd != null) {
			// The password goes in hashed because the activity checks input against a hash; commit
			// writes synchronously, so the values exist before the activity is built.
			prefs().edit().putString("privacy_passwd", DataMethod.hashPassword(passwd)).putString("privacy_pwd_question", question)
					.putString("privacy_pwd_anwser", answer).commit();
		}
		activity = Robolectric.buildActivity(PrivacyMainActivity.class).setup().get();
	}

	/** The stored password is passwd's hash, not passwd. */
	private void assertStored(String passwd) {
		// The first assertion rules out plain text being stored, and the second proves the stored
		// value verifies against passwd.
		String stored = prefs().getString("privacy_passwd", null);
		assertNotEquals(passwd, stored);
		assertTrue(DataMethod.checkPassword(passwd, stored));
	}

	private View find(Object parent, int id) {
		// Views inside a dialog belong to its own window, so a Dialog is searched directly; any
		// other parent, the activity included, falls back to the activity's layout.
		return parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : activity.findViewById(id);
	}

	private EditText field(Object parent, int id) {
		return (EditText) find(parent, id);
	}

	/** Types the texts into the fields (id, text pairs), clicks button and returns the latest toast. */
	private String submit(Object parent, int button, Object... idTexts) {
		// idTexts alternates an Integer view id with a String text, so an odd count throws
		// ArrayIndexOutOfBoundsException and swapped types throw ClassCastException.
		for (int i = 0; i < idTexts.length; i += 2) {
			field(parent, (Integer) idTexts[i]).setText((String) idTexts[i + 1]);
		}
		// Clearing recorded toasts makes the result null when the click shows none, instead of a
		// toast left over from an earlier step.
		ShadowToast.reset();
		find(parent, button).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private String newPwd(String first, String second) {
		return submit(activity, R.id.privacy_newpwd_ok, R.id.privacy_newpwd_input_first, first,
				R.id.privacy_newpwd_input_second, second);
	}

	private boolean gridShown() {
		return activity.findViewById(R.id.privacy_launcher_main).getVisibility() == View.VISIBLE;
	}

	@Test
	public void firstRunSetsPasswordThenQuestion() {
		start(null, null, null);
		assertFalse(gridShown());
		// Empty input is refused first, then by length: 5 digits is too short and 9 too long,
		// while 6 here and 7 in the reset test are accepted.
		assertEquals(app.getString(R.string.privacy_newpwd_input_null), newPwd("", ""));
		assertEquals(app.getString(R.string.password_lengthlimit_min), newPwd("12345", "12345"));
		assertEquals(app.getString(R.string.password_lengthlimit_max), newPwd("123456789", "123456789"));
		assertEquals(app.getString(R.string.privacy_newpwd_input_different), newPwd("123456", "654321"));
		assertEquals("", field(activity, R.id.privacy_newpwd_input_second).getText().toString());
		assertEquals(null, prefs().getString("privacy_passwd", null));

		newPwd("123456", "123456");
		assertStored("123456");
		// A valid pair stores the hash and hides the new-password layout, but the grid stays
		// hidden until a security question is set.
		assertEquals(View.GONE, activity.findViewById(R.id.privacy_newpwd_layout).getVisibility());
		assertFalse(gridShown());

		// An empty question is refused with the same empty-input message that the password screen
		// uses.
		assertEquals(app.getString(R.string.privacy_newpwd_input_null), submit(activity, R.id.privacy_findpwd_ok,
				R.id.privacy_findpwd_question, "", R.id.privacy_findqwd_anwser, "Rex"));
		assertFalse(gridShown());
		assertEquals(app.getString(R.string.privacy_findpwd_sucess), submit(activity, R.id.privacy_findpwd_ok,
				R.id.privacy_findpwd_question, "Pet?", R.id.privacy_findqwd_anwser, "Rex"));
		assertTrue(gridShown());
		assertEquals("Pet?", prefs().getString("privacy_pwd_question", null));
		assertEquals("Rex", prefs().getString("privacy_pwd_anwser", null));
	}

	@Test
	public void laterRunUnlocksAndBackAsksBeforeExit() {
		start("123456", "Pet?", "Rex");
		assertEquals(app.getString(R.string.privacy_launcher_wrong_pwd),
				submit(activity, R.id.privacy_checkpwd_ok, R.id.privacy_checkpwd_input, "111111"));
		// A wrong password clears the input and keeps the grid hidden.
		assertEquals("", field(activity, R.id.privacy_checkpwd_input).getText().toString());
		assertFalse(gridShown());
		submit(activity, R.id.privacy_checkpwd_ok, R.id.privacy_checkpwd_input, "123456");
		assertTrue(gridShown());
		assertEquals(View.GONE, activity.findViewById(R.id.privacy_checkpwd_input_layout).getVisibility());

		// Only an ACTION_DOWN back key is dispatched, and that is enough to open the exit
		// confirmation dialog.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertEquals(app.getString(R.string.exit_des),
				((TextView) ask.findViewById(R.id.custom_dialog_message)).getText().toString());
		// The negative button only dismisses the dialog, and the activity keeps running.
		ask.findViewById(R.id.custom_dialog_negative).performClick();
		assertFalse(ask.isShowing());
		assertFalse(activity.isFinishing());

		// A second back press opens a fresh dialog, fetched again, whose positive button finishes
		// the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void forgottenPasswordIsReset() {
		start("123456", "Pet?", "Rex");
		// The forget link opens a dialog with the stored question; contains is used because that
		// view may hold more than the question.
		activity.findViewById(R.id.privacy_checkpwd_forget).performClick();
		Dialog find = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) find.findViewById(R.id.privacy_question_get)).getText().toString().contains("Pet?"));
		assertEquals(app.getString(R.string.privacy_getpwd_wrong),
				submit(find, R.id.custom_dialog_positive, R.id.privacy_getpwd_input, "Cat"));
		assertEquals("", field(find, R.id.privacy_getpwd_input).getText().toString());
		assertTrue(find.isShowing());

		// The right answer closes this dialog and opens a separate reset dialog.
		submit(find, R.id.custom_dialog_positive, R.id.privacy_getpwd_input, "Rex");
		assertFalse(find.isShowing());
		Dialog reset = ShadowDialog.getLatestDialog();
		assertNotSame(find, reset);
		// a refused new password keeps the reset dialog open
		assertEquals(app.getString(R.string.password_lengthlimit_min), submit(reset, R.id.custom_dialog_positive,
				R.id.privacy_resetpwd_input_first, "12345", R.id.privacy_resetpwd_input_second, "12345"));
		assertTrue(reset.isShowing());
		assertStored("123456");

		assertEquals(app.getString(R.string.privacy_resetpwd_sucess), submit(reset, R.id.custom_dialog_positive,
				R.id.privacy_resetpwd_input_first, "7654321", R.id.privacy_resetpwd_input_second, "7654321"));
		assertFalse(reset.isShowing());
		assertStored("7654321");
		// A successful reset unlocks at once: the grid shows and the check layout is hidden
		// without typing the new password.
		assertTrue(gridShown());
		assertEquals(View.GONE, activity.findViewById(R.id.privacy_checkpwd_input_layout).getVisibility());
	}
}
