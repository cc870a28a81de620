package com.talvirio.privacyprotection.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Toast;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Shared helpers for texts, toasts, the network state, the password keyboard and its stored hash.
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

	/**
	 * The password as it is stored: a random salt and the password's PBKDF2 hash, "salt:hash" in Base64.
	 */
	public static String hashPassword(String password) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return Base64.encodeToString(salt, Base64.NO_WRAP) + ":"
				+ Base64.encodeToString(pbkdf2(password, salt), Base64.NO_WRAP);
	}

	/**
	 * True when input is the stored password; a value stored plain before hashing is compared as it is.
	 */
	public static boolean checkPassword(String input, String stored) {
		if (stored == null || stored.indexOf(':') < 0) {
			return input.equals(stored);
		}
		String[] parts = stored.split(":");
		return MessageDigest.isEqual(Base64.decode(parts[1], Base64.NO_WRAP),
				pbkdf2(input, Base64.decode(parts[0], Base64.NO_WRAP)));
	}

	private static byte[] pbkdf2(String password, byte[] salt) {
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 160)).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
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
