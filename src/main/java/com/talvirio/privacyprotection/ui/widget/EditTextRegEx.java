/*
 * An EditText that rejects input not matching a pattern taken from the regEx XML attribute. The
 * watcher keeps the CharSequence passed to beforeTextChanged. In afterTextChanged, if that text is
 * non-empty and fails the regex, it deletes from one before the selection start to the selection
 * end and moves the cursor to the end.
 */
package com.talvirio.privacyprotection.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.talvirio.privacyprotection.R;

public class EditTextRegEx extends EditText {

	public EditTextRegEx(Context context) {
		this(context, null);
	}

	public EditTextRegEx(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EditTextRegEx, 0, 0);
		String regEx = ta.getString(R.styleable.EditTextRegEx_regEx);
		ta.recycle();

		// A null pattern, when the attribute is absent, is passed on and makes the watcher accept
		// everything.
		addTextChangedListener(new SearchWather(this, regEx));
	}

	class SearchWather implements TextWatcher {

		private EditText mEditText;
		private CharSequence mInput;
		private String mRegEx;

		public SearchWather(EditText mEditText, String regEx) {
			this.mEditText = mEditText;
			this.mRegEx = regEx;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mInput = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Original text is empty, and will invoke the method when cursor is
			// at the first position and press "del" key.

			// Without a regex every text is accepted.
			if (mRegEx != null && !mInput.toString().equals("") && !mInput.toString().matches(mRegEx)) {
				int selectionStart = mEditText.getSelectionStart();
				int selectionEnd = mEditText.getSelectionEnd();

				// At position 0 there is no preceding character, so nothing is removed.
				if (selectionStart != 0) {
					// With the cursor at 5 and no selection, this deletes index 4, the character
					// just before the cursor.
					s.delete(selectionStart - 1, selectionEnd);

					// The cursor always lands at the end, even if the deletion happened mid-text.
					mEditText.setSelection(s.length());
				}
			}
		}
	}
}
