/*
 * Stand-in for the Umeng update library's delta patcher (com.umeng.common.util.DeltaUpdate, native bspatch):
 * applies a bsdiff patch with jbsdiff (io.sigpipe.jbsdiff.Patch).
 */
package com.umeng.common.util;

import android.util.Log;

import io.sigpipe.jbsdiff.Patch;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 增量更新
 */
public class DeltaUpdate {

	private static final String TAG = "DeltaUpdate";

	/**
	 * 用补丁patchFile把oldFile打成newFile, 成功返回0, 失败返回-1
	 */
	public static int bspatch(String oldFile, String newFile, String patchFile) {
		try {
			byte[] old = readFile(oldFile);
			byte[] patch = readFile(patchFile);
			OutputStream out = new FileOutputStream(newFile);
			try {
				Patch.patch(old, patch, out);
			} finally {
				out.close();
			}
			return 0;
		} catch (Exception e) {
			Log.e(TAG, "bspatch " + oldFile + " with " + patchFile + " failed", e);
			return -1;
		}
	}

	private static byte[] readFile(String path) throws IOException {
		RandomAccessFile file = new RandomAccessFile(path, "r");
		try {
			byte[] data = new byte[(int) file.length()];
			file.readFully(data);
			return data;
		} finally {
			file.close();
		}
	}
}
