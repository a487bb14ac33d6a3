/*
 * Builds the storage paths for downloads, per-game resources and the installed engine library. The
 * download and resource paths sit under a fixed root folder on external storage. The library path
 * sits in a private per-game app directory. Only the download and library calls create
 * directories; the resource path is returned as a string only.
 */
package com.lannoria.platform.ttgame.util;

import android.content.Context;
import android.os.Environment;

import com.lannoria.platform.BaseHelper;

import java.io.File;

/**
 * 游戏资源路径
 * 外部存储: 365you/download/ 下载目录, 365you/res/{gameId}/ 游戏资源目录;
 * 内部存储: app_lib_{gameId}/libgame.so 增量安装后的引擎库(外部存储上的库不能加载)
 */
public class PathUtil {

	private static final String ROOT_DIR = "365you";

	private static String getRootPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ROOT_DIR + File.separator;
	}

	/**
	 * 下载目录，不存在时创建
	 */
	public static String getDownloadRootPath() {
		String path = getRootPath() + "download" + File.separator;
		new File(path).mkdirs();
		return path;
	}

	/**
	 * 游戏资源目录，增量包解压到这里
	 */
	public static String getResRootPath(String gameId) {
		// Nothing is created here; gameId 204 gives <external storage>/365you/res/204/.
		return getRootPath() + "res" + File.separator + gameId + File.separator;
	}

	public static String getResRootPath(int gameId) {
		return getResRootPath(String.valueOf(gameId));
	}

	/**
	 * 安装后的libgame.so
	 */
	public static String getDestLibFileName(String gameId) {
		// Context.getDir adds the app_ prefix and creates the directory when needed, which gives
		// app_lib_{gameId} in the app's data folder. The library file itself is not created.
		File libDir = BaseHelper.getApplicationContext().getDir("lib_" + gameId, Context.MODE_PRIVATE);
		return new File(libDir, "libgame.so").getAbsolutePath();
	}

	public static String getDestLibFileName(int gameId) {
		return getDestLibFileName(String.valueOf(gameId));
	}
}
