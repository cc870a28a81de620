package com.talvirio.privacyprotection;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import com.talvirio.privacyprotection.ui.privacyprotection.PrivacyMsgSetting;
import com.talvirio.privacyprotection.ui.privacyprotection.PrivacySetting;
import com.talvirio.privacyprotection.util.DataMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The password and question dialogs of PrivacySetting, the password dialog of PrivacyMsgSetting. */
@RunWith(RobolectricTestRunner.class)
public class PasswordSettingTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Dialog dialog;

	@Before
	public void setUp() {
		prefs().edit().putString("privacy_passwd", DataMethod.hashPassword("123456")).putString("privacy_pwd_question", "Pet?")
				.putString("privacy_pwd_anwser", "Rex").commit();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(app.getPackageName(), 0);
	}

	/** The stored password is passwd's hash, not passwd. */
	private void assertStored(String passwd) {
		String stored = prefs().getString("privacy_passwd", null);
		assertNotEquals(passwd, stored);
		assertTrue(DataMethod.checkPassword(passwd, stored));
	}

	private EditText field(int id) {
		return (EditText) dialog.findViewById(id);
	}

	/** Opens the settings row's dialog of a new activity. */
	private void openRow(Class<? extends Activity> type, int row) {
		Activity activity = Robolectric.buildActivity(type).setup().get();
		Shadows.shadowOf((ListView) activity.findViewById(R.id.privacy_setting_list)).performItemClick(row);
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
	}

	/** Fills the dialog's three password fields, clicks OK and returns the latest toast. */
	private String changePwd(String old, String first, String second) {
		field(R.id.privacy_change_pwd_old).setText(old);
		field(R.id.privacy_change_pwd_new).setText(first);
		field(R.id.privacy_change_pwd_new_again).setText(second);
		ShadowToast.reset();
		dialog.findViewById(R.id.privacy_edit_contact_ok).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void settingChangesPassword() {
		openRow(PrivacySetting.class, 0);
		assertEquals(app.getString(R.string.privacy_oldpwd_wrong), changePwd("111111", "654321", "654321"));
		assertEquals("", field(R.id.privacy_change_pwd_old).getText().toString());
		assertNull(changePwd("123456", "12345", "12345"));
		assertEquals(app.getString(R.string.password_lengthlimit_min), field(R.id.privacy_change_pwd_new).getError());
		assertNull(changePwd("123456", "123456789", "123456789"));
		assertEquals(app.getString(R.string.password_lengthlimit_max), field(R.id.privacy_change_pwd_new).getError());
		assertEquals(app.getString(R.string.privacy_newpwd_input_different), changePwd("123456", "654321", "654320"));
		// the length rule is the new field's; the repeat field is only compared, or refused empty
		assertEquals(app.getString(R.string.privacy_newpwd_input_different), changePwd("123456", "12345678", "12"));
		assertNull(changePwd("123456", "12345678", ""));
		assertEquals(app.getString(R.string.privacy_newpwd_input_null), field(R.id.privacy_change_pwd_new_again).getError());
		assertTrue(dialog.isShowing());
		assertStored("123456");

		assertEquals(app.getString(R.string.privacy_modifypwd_sucess), changePwd("123456", "654321", "654321"));
		assertFalse(dialog.isShowing());
		assertStored("654321");
	}

	@Test
	public void settingChangesQuestion() {
		openRow(PrivacySetting.class, 1);
		assertEquals("Pet?", field(R.id.privacy_change_que_new).getHint().toString());
		field(R.id.privacy_change_anw_new).setText("Blue");
		dialog.findViewById(R.id.privacy_edit_contact_ok).performClick();
		assertNotNull(field(R.id.privacy_change_que_new).getError());
		assertEquals("Pet?", prefs().getString("privacy_pwd_question", null));

		field(R.id.privacy_change_que_new).setText("Colour?");
		ShadowToast.reset();
		dialog.findViewById(R.id.privacy_edit_contact_ok).performClick();
		assertEquals(app.getString(R.string.privacy_setting_reset_que_sucess), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
		assertEquals("Colour?", prefs().getString("privacy_pwd_question", null));
		assertEquals("Blue", prefs().getString("privacy_pwd_anwser", null));
	}

	@Test
	public void msgSettingChangesPassword() {
		openRow(PrivacyMsgSetting.class, 0);
		assertEquals(app.getString(R.string.privacy_launcher_wrong_pwd), changePwd("111111", "654321", "654321"));
		assertEquals(app.getString(R.string.privacy_newpwd_input_different), changePwd("123456", "654321", "654320"));
		assertEquals(app.getString(R.string.privacy_newpwd_input_null), changePwd("123456", "", ""));
		assertTrue(dialog.isShowing());
		assertStored("123456");

		changePwd("123456", "654321", "654321");
		assertFalse(dialog.isShowing());
		assertStored("654321");
	}
}
