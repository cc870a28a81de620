/*
 * A red-text TextView with the listen_open drawable as background, shown in its own window that
 * the user drags. onTouchEvent records where inside the view the finger went down. On each MOVE
 * and UP it computes the window origin from the raw screen position minus that offset, writes it
 * into the shared static params and passes them to the WindowManager.
 */
package com.talvirio.privacyprotection.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.talvirio.privacyprotection.R;

public class FloatWindowView extends TextView {
	private final String TAG = FloatWindowView.class.getSimpleName();
	public static int TOOL_BAR_HIGH = 0;
	public static WindowManager.LayoutParams params = new WindowManager.LayoutParams();
	WindowManager wm;
	private float x;
	private float y;

	private float startX;
	private float startY;
	private float textLength;
	private int textHeight;
	private String text;
	public boolean isMove = true;

	public FloatWindowView(Context context) {
		super(context);
		wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Drawable bd = getResources().getDrawable(R.drawable.listen_open);
		setBackgroundDrawable(bd);
		setTextSize(25);
		setTextColor(Color.RED);
		textLength = bd.getMinimumWidth();
		textHeight = bd.getMinimumHeight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		x = event.getRawX();
		// Raw coordinates are screen-based, so TOOL_BAR_HIGH shifts them below a bar of that
		// height; it is 0 unless assigned.
		y = event.getRawY() - TOOL_BAR_HIGH;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = event.getX();
			startY = event.getY();
			break;

		case MotionEvent.ACTION_UP:
			updatePosition();
			// Clearing the offset after release means a MOVE that arrives without a fresh DOWN
			// uses offset 0.
			startX = 0;
			startY = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			updatePosition();
			break;
		}
		return true;
	}

	public int getWidthLength() {
		return (int) textLength;
	}

	public int getHeightLength() {
		return textHeight;
	}

	private void updatePosition() {
		// Raw 300,500 with a DOWN offset of 20,10 puts the window origin at 280,490, so the
		// grabbed point stays under the finger.
		params.x = (int) (x - startX);
		params.y = (int) (y - startY);
		wm.updateViewLayout(this, params);
	}
}
