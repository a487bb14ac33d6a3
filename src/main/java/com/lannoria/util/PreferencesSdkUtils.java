/*
 * Singleton over the "365you_sdk" preferences. Every accessor fetches the file by name through the
 * application context, and getSP also returns any other named file. Writes use commit, which
 * stores the change synchronously on the calling thread.
 */
package com.lannoria.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannoria.platform.BaseHelper;

/**
 * SDK的SharedPreferences(365you_sdk)：账号密码、最近登录、迁移标记
 */
public class PreferencesSdkUtils {

	private static final String SDK_SP = "365you_sdk";

	private static PreferencesSdkUtils sInstance;

	private PreferencesSdkUtils() {
	}

	public static synchronized PreferencesSdkUtils getInstance() {
		if (sInstance == null) {
			sInstance = new PreferencesSdkUtils();
		}
		return sInstance;
	}

	/**
	 * 名为name的SharedPreferences
	 */
	public SharedPreferences getSP(String name) {
		return BaseHelper.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return getSP(SDK_SP).getString(key, defValue);
	}

	public void saveString(String key, String value) {
		getSP(SDK_SP).edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return getSP(SDK_SP).getBoolean(key, defValue);
	}

	public void saveBoolean(String key, boolean value) {
		getSP(SDK_SP).edit().putBoolean(key, value).commit();
	}

	public void remove(String key) {
		// Removing a key that is absent is allowed and leaves the stored values unchanged.
		getSP(SDK_SP).edit().remove(key).commit();
	}
}
