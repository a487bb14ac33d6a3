/*
 * Thin wrapper over a named SharedPreferences file, with "365you_game" as the default name. Each
 * getInstance call returns a new wrapper. Each accessor fetches the preferences again by name
 * through the application context, so wrappers that share a name see the same data.
 */
package com.lannoria.platform.ttgame.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannoria.platform.BaseHelper;

/**
 * 游戏端的SharedPreferences
 */
public class PreferencesGameUtils {

	private static final String DEFAULT_NAME = "365you_game";

	private final String name;

	private PreferencesGameUtils(String name) {
		this.name = name;
	}

	public static PreferencesGameUtils getInstance() {
		return getInstance(DEFAULT_NAME);
	}

	public static PreferencesGameUtils getInstance(String name) {
		return new PreferencesGameUtils(name);
	}

	private SharedPreferences getSP() {
		return BaseHelper.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return getSP().getString(key, defValue);
	}

	public void saveString(String key, String value) {
		// commit writes synchronously and blocks the calling thread until the file is stored; the
		// same applies to every save method here.
		getSP().edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return getSP().getBoolean(key, defValue);
	}

	public void saveBoolean(String key, boolean value) {
		getSP().edit().putBoolean(key, value).commit();
	}

	public void saveInt(String key, int value) {
		getSP().edit().putInt(key, value).commit();
	}
}
