/*
 * Keeps string values in an encrypted shared-preferences file. Each public accessor first calls
 * openPref, which rebuilds an AES-256-GCM master key and reopens the file into the static handle.
 * Names are encrypted with AES-256-SIV and values with AES-256-GCM.
 */
package com.braletec.android.plugin.keychainstorage.sharedpref;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class Pref {

	private static SharedPreferences sharedPreferences;
	private static final String PREFERENCE_NAME = "ANDROIDX_BIOMETRIC";

	public static String getValue(Context context, String key) throws IOException, GeneralSecurityException {
		openPref(context);
		// A key that was never stored comes back as the empty string, not null.
		return sharedPreferences.getString(key, "");
	}

	public static void setValue(Context context, String key, String value) throws IOException, GeneralSecurityException {
		openPref(context);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.apply();
	}

	public static void removeValue(Context context, String key) throws IOException, GeneralSecurityException {
		openPref(context);
		// The contains check avoids opening an editor when the key is absent.
		if (sharedPreferences.contains(key)) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove(key);
			editor.apply();
		}
	}

	/**
	 * Public, so callers may open the file directly; every call replaces the shared static handle.
	 */
	public static void openPref(Context context) throws IOException, GeneralSecurityException {
		final MasterKey masterKey = new MasterKey.Builder(context)
				.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
				.build();

		sharedPreferences = EncryptedSharedPreferences.create(
				context,
				PREFERENCE_NAME,
				masterKey,
				EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
				EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
		);
	}

}
