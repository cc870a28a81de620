package com.talvirio.privacyprotection.ui.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a text as a toast.
 */
public class CustomToast {

	public CustomToast(Context context) {
	}

	/**
	 * Shows text for duration (Toast.LENGTH_SHORT or Toast.LENGTH_LONG).
	 */
	public void makeCustomText(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
}
