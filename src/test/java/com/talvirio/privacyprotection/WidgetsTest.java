/*
 * Checks the custom widgets, each built from a Robolectric attribute set inside a plain activity,
 * and the listener registries of three singleton models. HeaderView is checked for the codes its
 * buttons report under each header type, and CheckBoxView for its drawables under each style.
 * EditTextRegEx is checked for rejecting edits that break its pattern, and the float windows for
 * taking their size from their drawables. Each model is checked for calling a listener only while
 * that listener is registered.
 */
package com.talvirio.privacyprotection;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvirio.privacyprotection.model.CleanFinishListener;
import com.talvirio.privacyprotection.model.NotificationModel;
import com.talvirio.privacyprotection.ui.view.FloatWindowLayout;
import com.talvirio.privacyprotection.ui.view.FloatWindowView;
import com.talvirio.privacyprotection.ui.widget.CheckBoxView;
import com.talvirio.privacyprotection.ui.widget.EditTextRegEx;
import com.talvirio.privacyprotection.ui.widget.HeaderView;
import com.talvirio.privacyprotection.util.privacyprotection.PrivacyFakeEnter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The widgets' rules and the models' listeners. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/**
	 * A freshly set-up activity for each test supplies the context and theme the widgets inflate
	 * against.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private AttributeSet attrs(int attr, String value) {
		return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
	}

	@Test
	public void headerReportsOptionCodes() {
		// Left type 1 and right type 2 make the left button report HEADER_BACK and the right one
		// HEADER_ADD.
		AttributeSet set = Robolectric.buildAttributeSet().addAttribute(R.attr.headerText, "Title")
				.addAttribute(R.attr.headerTypeLeft, "1").addAttribute(R.attr.headerTypeRight, "2").build();
		HeaderView header = new HeaderView(activity, set);
		final List<Integer> codes = new ArrayList<Integer>();
		header.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
			public void OnHeaderClick(View v, int type) {
				codes.add(type);
			}
		});
		header.findViewById(R.id.slidingbutton).performClick();
		header.findViewById(R.id.header_rbtn_img).performClick();
		assertEquals("Title", ((TextView) header.findViewById(R.id.header_text)).getText().toString());
		assertEquals(HeaderView.HEADER_BACK, (int) codes.get(0));
		assertEquals(HeaderView.HEADER_ADD, (int) codes.get(1));

		// With only right type 1 set, the right button reports HEADER_SETTING and the left button
		// stays invisible.
		header = new HeaderView(activity, attrs(R.attr.headerTypeRight, "1"));
		header.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
			public void OnHeaderClick(View v, int type) {
				codes.add(type);
			}
		});
		header.findViewById(R.id.header_rbtn_img).performClick();
		assertEquals(HeaderView.HEADER_SETTING, (int) codes.get(2));
		assertEquals(View.INVISIBLE, header.findViewById(R.id.header_lbtn).getVisibility());

		// no types: setLeftAction shows the left button, and both sides report HEADER_NONE once shown
		header = new HeaderView(activity, attrs(R.attr.headerText, "None"));
		header.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
			public void OnHeaderClick(View v, int type) {
				codes.add(type);
			}
		});
		header.setLeftAction(true);
		assertEquals(View.VISIBLE, header.findViewById(R.id.header_lbtn).getVisibility());
		assertEquals(View.INVISIBLE, header.findViewById(R.id.header_rbtn).getVisibility());
		header.setRightShown(true);
		header.findViewById(R.id.header_rbtn_img).performClick();
		header.findViewById(R.id.slidingbutton).performClick();
		// The first three codes were collected earlier, and the last two show that HEADER_NONE
		// reports 0 from both sides.
		assertEquals("[1, 4, 3, 0, 0]", codes.toString());
	}

	@Test
	public void checkBoxStylesAndNotification() {
		// Style 2 starts on the allow drawable and switches to forbid when checked.
		CheckBoxView box = new CheckBoxView(activity, attrs(R.attr.checkboxStyle, "2"));
		final List<Boolean> changes = new ArrayList<Boolean>();
		box.setOnCheckedChangeListener(new CheckBoxView.OnCheckedChangeListener() {
			public void onCheckedChanged(View checkview, boolean isChecked) {
				changes.add(isChecked);
			}
		});
		ImageView image = (ImageView) box.getChildAt(0);
		assertEquals(R.drawable.checkbox_allow, Shadows.shadowOf(image.getDrawable()).getCreatedFromResId());
		box.setChecked(true);
		assertEquals(R.drawable.checkbox_forbid, Shadows.shadowOf(image.getDrawable()).getCreatedFromResId());
		// setDefaultChecked changes the state without notifying, so only the setChecked(true)
		// change reaches the listener.
		box.setDefaultChecked(false);
		assertFalse(box.isChecked());
		assertEquals(1, changes.size());
		assertTrue(changes.get(0));

		// Without a style attribute, the box uses the tick drawables. An unknown style value such
		// as 9 throws from the constructor.
		CheckBoxView tick = new CheckBoxView(activity, Robolectric.buildAttributeSet().build());
		assertEquals(R.drawable.checkbox_tick_unchecked,
				Shadows.shadowOf(((ImageView) tick.getChildAt(0)).getDrawable()).getCreatedFromResId());
		try {
			new CheckBoxView(activity, attrs(R.attr.checkboxStyle, "9"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void editTextDropsCharacterOutsideRegex() {
		EditTextRegEx edit = new EditTextRegEx(activity, attrs(R.attr.regEx, "[a-z]*"));
		edit.setText("ab");
		edit.setSelection(2);
		// Inserting a digit where the pattern allows only lowercase letters leaves the text
		// unchanged, while inserting a letter keeps it.
		edit.getText().insert(2, "1");
		assertEquals("ab", edit.getText().toString());
		edit.getText().insert(2, "c");
		assertEquals("abc", edit.getText().toString());
		// without the attribute every character is kept
		edit = new EditTextRegEx(activity);
		edit.setText("a");
		edit.getText().append("1");
		assertEquals("a1", edit.getText().toString());
	}

	@Test
	public void floatWindowsTakeTheirDrawablesSize() {
		FloatWindowLayout layout = new FloatWindowLayout(activity);
		layout.setText("Home");
		android.graphics.drawable.Drawable open2 = activity.getResources().getDrawable(R.drawable.listen_open2);
		// The layout's width is its drawable's minimum width, and the view's height is the minimum
		// height of its own drawable.
		assertEquals(open2.getMinimumWidth(), layout.getWidthLength());
		assertEquals("Home", ((TextView) layout.findViewById(R.id.location)).getText().toString());
		assertEquals(activity.getString(R.string.wirerap), ((TextView) layout.findViewById(R.id.wirerap)).getText().toString());
		FloatWindowView view = new FloatWindowView(activity);
		assertEquals(activity.getResources().getDrawable(R.drawable.listen_open).getMinimumHeight(), view.getHeightLength());
	}

	@Test
	public void modelsReachTheirListeners() {
		final List<String> heard = new ArrayList<String>();
		CleanFinishListener clean = CleanFinishListener.getInstance(activity);
		CleanFinishListener.onCleanFinishListener cleanListener = new CleanFinishListener.onCleanFinishListener() {
			public void onCleanFinish() {
				heard.add("clean");
			}
		};
		clean.setCleanFinishListener(cleanListener);
		// Each model gets one change before removeListener and one after. Only the first may reach
		// the listener.
		clean.onChange();
		clean.removeListener(cleanListener);
		clean.onChange();

		NotificationModel model = NotificationModel.getInstance(activity);
		NotificationModel.NotificationListener noteListener = new NotificationModel.NotificationListener() {
			public void onNotificationListener(int id) {
				heard.add("note" + id);
			}
		};
		model.setListener(noteListener);
		model.onChange(2);
		model.removeListener(noteListener);
		model.onChange(1);

		PrivacyFakeEnter fake = PrivacyFakeEnter.getInstance(activity);
		PrivacyFakeEnter.PrivacyChangeListener fakeListener = new PrivacyFakeEnter.PrivacyChangeListener() {
			public void onPrivacyChangeListener(boolean isOpen) {
				heard.add("fake" + isOpen);
			}
		};
		fake.addListener(fakeListener);
		fake.onChange(true);
		fake.removeListener(fakeListener);
		fake.onChange(false);

		// One entry per model shows that removal stops delivery and that the value passed to
		// onChange reaches the listener unchanged.
		assertEquals("[clean, note2, faketrue]", heard.toString());
	}
}
