package com.ld.standard.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Two stores: the user's preferences, cleared at log-out, and the app's own, which stay.
 * Getters give "" for a missing key; saving null removes the key.
 */
public class PreferencesUtil {
	private static final String USER = "ld_user";
	private static final String APP = "ld_app";

	private static SharedPreferences store(String name) {
		return WSApplication.context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static String getUserPreferences(String key) {
		return store(USER).getString(key, "");
	}

	public static void saveUserPreferences(String key, String value) {
		store(USER).edit().putString(key, value).commit();
	}

	public static void clearUserPreferences() {
		store(USER).edit().clear().commit();
	}

	public static String getPreferences(String key) {
		return store(APP).getString(key, "");
	}

	public static void savePreferences(String key, String value) {
		store(APP).edit().putString(key, value).commit();
	}
}
