/*
 * Builds the file paths used by delta installs by appending fixed names to PathUtil's resource or
 * download root, and checks for or deletes those files. Each int overload converts the game id
 * with String.valueOf and delegates to the String version. Versioned paths append the version
 * string directly, with no separator, so version "3" yields "3assets/".
 */
package com.lannoria.platform.ttgame.update;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.ttgame.util.PathUtil;

import java.io.File;

public class DeltaPathUtil {

	//增量文件路径
	public static String getAssetsZipName(String gameId) {
		return PathUtil.getResRootPath(gameId) + "assets.zip";
	}

	public static String getAssetsZipName(int gameId) {
		return getAssetsZipName(String.valueOf(gameId));
	}

	/**
	 * For example, version "3" gives the resource root plus "3assets/assets/". That is the assets/
	 * directory one level inside the folder that getUnzipAssetsPath names as the target for
	 * unpacking assets.zip.
	 */
	public static String getAssetsPath(String gameId, String version) {
		return PathUtil.getResRootPath(gameId) + version + "assets/assets/";
	}
	
	

	public static String getAssetsPath(int gameId, String version) {
		return getAssetsPath(String.valueOf(gameId),version);
	}
	
	public static String getUnzipAssetsPath(String gameId,String version){
		return PathUtil.getResRootPath(gameId) + version + "assets/";	
	}
	
	public static String getUnzipAssetsPath(int gameId,String version){
		return getUnzipAssetsPath(String.valueOf(gameId),version);	
	}
	

	public static String getSoName(String gameId) {
		return PathUtil.getResRootPath(gameId) + "libgame.so";
	}
	
	public static String getSoName(int gameId) {
		return getSoName(String.valueOf(gameId));
	}


	public static String getSoPatchName(String gameId) {
		return PathUtil.getResRootPath(gameId) + "lib.patch";
	}
	
	public static String getSoPatchName(int gameId) {
		return getSoPatchName(String.valueOf(gameId));
	}

	public static String getAssetsPatchName(String gameId) {
		return PathUtil.getResRootPath(gameId) + "assets.patch";
	}
	
	public static String getAssetsPatchName(int gameId) {
		return getAssetsPatchName(String.valueOf(gameId));
	}

	
	
	/**
	 * True only when both the versioned assets directory and the installed lib file exist. If
	 * either is missing the result is false.
	 */
	public static boolean checkResFile(String gameId,String version){
		File assetsFile = new File(getAssetsPath(gameId,version));
		File soFile = new File(PathUtil.getDestLibFileName(gameId));
		return assetsFile.exists() && soFile.exists();
	}
	
	public static boolean checkResFile(int gameId,String version){
		return checkResFile(String.valueOf(gameId),version);
	}
	
	/**
	 * Checks the files the incremental install patches in place: assets.zip and the installed lib
	 * file. Both must exist for the result to be true.
	 */
	public static boolean checkArchiveFile(String gameId){
		String assetsArchiveFile = getAssetsZipName(gameId);
		String soFileName = PathUtil.getDestLibFileName(gameId);
		File localAssetsZip = new File(assetsArchiveFile);
		File localSoFile = new File(soFileName);
		if(localAssetsZip.exists() && localSoFile.exists()){
			return true;
		}
		return false;
	}
	
	public static boolean checkArchiveFile(int gameId){
		return checkArchiveFile(String.valueOf(gameId));
	}
	
	
	//清除文件路径
	public static void clearDownloadZipFile(final String path){
		// Runs on its own thread and returns at once. It deletes only entries directly inside path
		// whose names end in ".zip". When path is missing, listFiles returns null and the loop
		// ends without deleting anything.
		if(BaseHelper.isSdCardMounted()){
			new Thread(new Runnable() {
				@Override
				public void run() {
					File[] filelist = new File(path).listFiles();
					for (int i = 0; filelist!=null&&i < filelist.length; i++) {
						File temp = filelist[i];
						if(temp.getName().endsWith(".zip"))
							temp.delete();
					}
				}
			}).start();
		}
	}
	
	/**
	 * The path depends only on the download root and fileName; gameId plays no part.
	 */
	public static void clearDownloadFile(String gameId,String fileName) {
		BaseHelper.deleteFile(new File(PathUtil.getDownloadRootPath() + fileName));
	}
	
	public static void clearDownloadFile(int gameId,String fileName) {
		clearDownloadFile(String.valueOf(gameId),fileName);
	}
	

	/**
	 * Deletes the versioned assets directory, the installed lib file and assets.zip, in that
	 * order. The int,int overload converts both values to strings first.
	 */
	public static void clearFile(String gameId,String version) {
		BaseHelper.deleteFile(new File(getAssetsPath(gameId,version)));
		BaseHelper.deleteFile(new File(PathUtil.getDestLibFileName(gameId)));
		BaseHelper.deleteFile(new File(getAssetsZipName(gameId)));
	}
	
	public static void clearFile(int gameId,String version) {
		clearFile(String.valueOf(gameId),version);
	}
	
	public static void clearFile(int gameId,int version) {
		clearFile(String.valueOf(gameId),String.valueOf(version));
	}

	

	
}
