package com.talvirio.privacyprotection.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Shared helpers for texts, toasts, the network state and the password keyboard.
 */
public class DataMethod {

	/**
	 * The string with the arguments formatted into it; with no arguments the string as it is.
	 */
	public static String getString(Context context, int resId, Object... args) {
		if (args.length == 0) {
			return context.getString(resId);
		}
		return context.getString(resId, args);
	}

	public static String[] getStringArray(Context context, int resId) {
		return context.getResources().getStringArray(resId);
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean isNetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Password fields: digits only, text hidden.
	 */
	public static void setKeyboard(EditText editText) {
		editText.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
	}

	public static void showShortToast(int resId, Context context) {
		showShortToast(context.getString(resId), context);
	}

	/**
	 * The string resId with arg formatted into it.
	 */
	public static void showShortToast(int resId, String arg, Context context) {
		showShortToast(context.getString(resId, arg), context);
	}

	public static void showShortToast(String text, Context context) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showShortToast(Context context, int resId) {
		showShortToast(resId, context);
	}
}
