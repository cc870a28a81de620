/*
 * Builds a floating overlay panel by inflating the floatview layout into this RelativeLayout and
 * keeping handles to its two text views: one shows caller text through setText, the other is
 * filled once from a string resource. The reported width and height come from the minimum size of
 * the listen_open2 drawable, not from the laid-out size. The static params object holds window
 * layout state, which updatePosition writes into and hands to the WindowManager.
 */
package com.talvirio.privacyprotection.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvirio.privacyprotection.R;
import com.talvirio.privacyprotection.util.DataMethod;

public class FloatWindowLayout extends RelativeLayout {
	private TextView locationView;
	private TextView wireView;

	public static int TOOL_BAR_HIGH = 0;
	/**
	 * Static, so every instance shares one set of window parameters, and a change made through one
	 * instance is seen by all.
	 */
	public static WindowManager.LayoutParams params = new WindowManager.LayoutParams();
	WindowManager wm;
	private float x;
	private float y;
	private LayoutInflater inflater;
	private float startX;
	private float startY;
	public boolean isMove = true;
	private float textLength;
	private int textHeight;

	public FloatWindowLayout(Context context) {
		super(context);
		wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		inflater = LayoutInflater.from(context);
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.floatview, null);
		this.addView(layout);
		locationView = (TextView) layout.findViewById(R.id.location);
		wireView = (TextView) layout.findViewById(R.id.wirerap);
		wireView.setText(DataMethod.getString(context, R.string.wirerap));
		// Callers sizing the window get this image's intrinsic minimum size rather than the
		// measured size of the inflated layout.
		Drawable bd = getResources().getDrawable(R.drawable.listen_open2);
		textLength = bd.getMinimumWidth();
		textHeight = bd.getMinimumHeight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes each touch without moving the window.
		return true;
	}

	public void setText(String text) {
		locationView.setText(text);
	}

	public int getWidthLength() {
		return (int) textLength;
	}

	public int getHeightLength() {
		return textHeight;
	}

	private void updatePosition() {
		params.x = (int) (x - startX);
		params.y = (int) (y - startY);
		wm.updateViewLayout(this, params);
	}
}
