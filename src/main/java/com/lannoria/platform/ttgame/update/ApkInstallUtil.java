/*
 * Names full upgrade packages from AppConfig.appId and a version, so version 2.1 gives
 * {appId}_2.1.apk. It also opens the system installer on such a file in a given directory.
 */
package com.lannoria.platform.ttgame.update;

import android.content.Intent;
import android.net.Uri;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.config.AppConfig;

import java.io.File;

/**
 * 完整升级包的命名与安装
 */
public class ApkInstallUtil {

	private static final String APK_MIME = "application/vnd.android.package-archive";

	private ApkInstallUtil() {
	}

	/**
	 * 升级包文件名: {appId}_{version}.apk
	 */
	public static String buildApkName(String version) {
		return AppConfig.appId + "_" + version + ".apk";
	}

	/**
	 * 调起系统安装界面安装path下的apkName
	 */
	public static void installApk(String apkName, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path, apkName)), APK_MIME);
		// NEW_TASK is needed because the activity is started from BaseHelper's context, which may
		// not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		BaseHelper.getContext().startActivity(intent);
	}
}
