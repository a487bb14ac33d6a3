/*
 * Loads SDK packaging settings from the build_sdk.properties asset into static fields that any
 * code can read after readProperties has run. Each key has a built-in default, so the fields are
 * always filled, even when the asset is missing or cannot be read.
 */
package com.lannoria.sdk.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SdkConfig {
	
	public static String sdkVersion;
	
	public static String payVersion;
	
	public static String bbsUrl;
	
	public static String gameUrl;
	
	public static String contactQQ;
	
	public static String contactMobile;
	
	public static boolean isFloating;
	
	/**
	 * 读取sdk打包配置
	 * 
	 * @param context
	 */
	public static void readProperties(Context context) {
		// The Properties object is created before the try so the finally block can still read it
		// after a failed open; in that case it is empty and every field takes its default.
		Properties properties = new Properties();
		try {
			InputStream is = context.getAssets().open("build_sdk.properties");
			properties.load(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// read from file or default
			SdkConfig.sdkVersion = properties.getProperty("sdk_version", "10501");
			SdkConfig.payVersion = properties.getProperty("pay_version", "102");
			SdkConfig.bbsUrl = properties.getProperty("bbs_url", "http://bbs.sample-portal.example");
			SdkConfig.gameUrl = properties.getProperty("game_url", "http://m.sample-portal.example");
			SdkConfig.contactQQ = properties.getProperty("contact_qq", "10000001");
			SdkConfig.contactMobile = properties.getProperty("contact_mobile", "400-000-0000");
			// Boolean.parseBoolean returns true only for "true" in any letter case, so any other
			// value, such as "yes" or "1", gives false.
			SdkConfig.isFloating = Boolean.parseBoolean(properties.getProperty("floating", "false"));
		}
	}
}
