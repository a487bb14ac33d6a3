/*
 * Resolves a files directory and a shared_prefs directory under a fixed folder on external
 * storage, copying the shape of Context's own file and shared-preferences paths. Each getter
 * creates its directory on every call. The open methods resolve names inside the files directory,
 * as Context.openFileOutput and openFileInput do.
 */
package com.lannoria.android;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * 外部存储上的平台目录(365you/sdk/)，仿照Context的files与shared_prefs，
 * 账号文件和SharedPreferences副本放在这里，同平台的游戏共用账号
 */
public class ZenContext {

	private static final String ROOT_DIR = "365you" + File.separator + "sdk";

	/**
	 * Computed once per instance, so the external storage root is read when the object is
	 * constructed.
	 */
	private final File rootDir = new File(Environment.getExternalStorageDirectory(), ROOT_DIR);

	/**
	 * files目录，不存在时创建
	 */
	public File getFilesDir() {
		File dir = new File(rootDir, "files");
		// The mkdirs result is ignored; if creation fails, later stream opens on this directory
		// throw FileNotFoundException.
		dir.mkdirs();
		return dir;
	}

	/**
	 * shared_prefs目录下name对应的xml文件，目录不存在时创建
	 */
	public File getSharedPrefsFile(String name) {
		File dir = new File(rootDir, "shared_prefs");
		dir.mkdirs();
		return makeFilename(dir, name + ".xml");
	}

	/**
	 * base目录下名为name的文件
	 */
	public File makeFilename(File base, String name) {
		return new File(base, name);
	}

	/**
	 * 打开files目录下的文件写入，mode为Context.MODE_APPEND时追加
	 */
	public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
		// Only the append bit of mode is used: MODE_APPEND writes at the end, while 0
		// (MODE_PRIVATE) truncates the file.
		boolean append = (mode & Context.MODE_APPEND) != 0;
		return new FileOutputStream(makeFilename(getFilesDir(), name), append);
	}

	/**
	 * Throws FileNotFoundException when the name does not exist in the files directory.
	 */
	public FileInputStream openFileInput(String name) throws FileNotFoundException {
		return new FileInputStream(makeFilename(getFilesDir(), name));
	}
}
