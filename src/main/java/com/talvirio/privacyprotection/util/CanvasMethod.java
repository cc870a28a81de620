package com.talvirio.privacyprotection.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Drawing helpers.
 */
public class CanvasMethod {

	/* side of a scaled icon, in pixels */
	private static final int ICON_SIZE = 72;

	/**
	 * The drawable drawn into an ICON_SIZE square bitmap.
	 */
	public static Drawable scaleDrawable(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
		drawable.draw(canvas);
		return new BitmapDrawable(Resources.getSystem(), bitmap);
	}
}
