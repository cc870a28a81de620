/*
 * An image-based checkbox: a RelativeLayout holding one ImageView that shows one of two drawables.
 * The pair is chosen by a style constant taken from the checkboxStyle XML attribute, which
 * defaults to tick, and setStyle fills the checked and unchecked resource ids. setChecked redraws
 * and notifies the listener. setDefaultChecked redraws without notifying by raising mNoBroadcast
 * around updateView.
 */
package com.talvirio.privacyprotection.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvirio.privacyprotection.R;

public class CheckBoxView extends RelativeLayout {

	public static final int CHECKBOX_RADIO_STYLE = 1;
	public static final int CHECKBOX_SLEEK_STYLE = 2;
	public static final int CHECKBOX_TICK_STYLE = 3;
	public static final int CHECKBOX_SLEEK_STYLE_CLOSE = 4;

	private ImageView mImageView;

	private int mUncheckedResId;
	private int mCheckedResId;
	private boolean mChecked;

	private OnCheckedChangeListener mOnCheckedChangeListener;

	public interface OnCheckedChangeListener {
		void onCheckedChanged(View checkview, boolean isChecked);
	}

	public CheckBoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public CheckBoxView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		mImageView = new ImageView(context);
		addView(mImageView);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CheckBoxView, 0, 0);
		int defaultValue = -1;
		// A missing attribute reads as -1 and falls back to the tick style.
		int style = ta.getInteger(R.styleable.CheckBoxView_checkboxStyle, defaultValue);
		ta.recycle();
		if (style == defaultValue) {
			style = CHECKBOX_TICK_STYLE;
		}

		setStyle(style);

		// The initial unchecked state is drawn without notifying.
		setDefaultChecked(false);
	}

	public void setStyle(int style) {

		switch (style) {
		// Radio style assigns no drawables, leaving both resource ids at their previous values.
		case CHECKBOX_RADIO_STYLE:
			break;
		case CHECKBOX_SLEEK_STYLE:
			// Sleek and sleek-close use the same two drawables with checked and unchecked swapped.
			mCheckedResId = R.drawable.checkbox_forbid;
			mUncheckedResId = R.drawable.checkbox_allow;
			break;
		case CHECKBOX_TICK_STYLE:
			mCheckedResId = R.drawable.checkbox_tick_checked;
			mUncheckedResId = R.drawable.checkbox_tick_unchecked;
			break;
		case CHECKBOX_SLEEK_STYLE_CLOSE:
			mCheckedResId = R.drawable.checkbox_allow;
			mUncheckedResId = R.drawable.checkbox_forbid;
			break;
		default:
			// Any other value, including one from XML, throws during construction.
			throw new IllegalArgumentException("Unknown style");
		}
	}

	public void setChecked(boolean isChecked) {
		mChecked = isChecked;
		updateView();
	}

	private boolean mNoBroadcast = false;

	public void setDefaultChecked(boolean isChecked) {
		mChecked = isChecked;
		mNoBroadcast = true;
		updateView();
		mNoBroadcast = false;
	}

	public boolean isChecked() {
		return mChecked;
	}

	private void updateView() {
		if (mChecked) {
			mImageView.setImageResource(mCheckedResId);
		} else {
			mImageView.setImageResource(mUncheckedResId);
		}

		// The listener fires on every setChecked call, even when the state hasn't changed.
		if (!mNoBroadcast && mOnCheckedChangeListener != null) {
			mOnCheckedChangeListener.onCheckedChanged(CheckBoxView.this, mChecked);
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}
}
