/*
 * Extracts every entry of a zip archive under a destination folder and creates folders as needed.
 * The first IOException is reported as text instead of being thrown. The archive is closed whether
 * extraction succeeds or fails.
 */
package com.lannoria.platform.ttgame.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压工具
 */
public class UnzipUtil {

	/**
	 * 把zipFileName解压到destPath
	 * @return 成功返回null，失败返回错误信息
	 */
	public static String unZip(String zipFileName, String destPath) {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zipFileName);
			// One 8 KB buffer is reused for every entry.
			byte[] buffer = new byte[8192];
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(destPath, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// An archive may list files without separate directory entries, so the parent
				// folders are created before each file is written.
				file.getParentFile().mkdirs();
				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = new FileOutputStream(file);
				try {
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					// Both streams are released even when a read or write fails midway; the
					// exception then reaches the outer catch.
					out.close();
					in.close();
				}
			}
			// null signals success, so callers must treat any non-null result as a failure
			// message.
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			// toString保证错误信息不为null
			return e.toString();
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
