/*
 * Copies one file's bytes to another path in 8 KB chunks and reports success as a boolean instead
 * of throwing, printing and swallowing any IOException.
 */
package com.lannoria.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具
 */
public class FileUtils {

	private FileUtils() {
	}

	/**
	 * 复制文件，成功返回true
	 */
	public static boolean copyFile(File srcFile, File destFile) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			// 先删除再写新文件，已加载的库保留原文件直到重启
			destFile.delete();
			// The source is opened before the destination is deleted, so a missing source returns
			// false and leaves the destination untouched.
			out = new FileOutputStream(destFile);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				// Either stream can still be null here if the open that would have set it threw.
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
