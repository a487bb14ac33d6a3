/*
 * Installs downloaded update archives for a game on a background thread while a separate task
 * shows a simulated progress value through an UpdateHelper. The two unzip entry points share the
 * static fields errorStr and nowPercent with makeAsyncTask. The workers add fixed steps to
 * nowPercent and store each step's result in errorStr. The progress task nudges nowPercent forward
 * at random until a worker sets it to 100, then reports the final percent and errorStr. When no SD
 * card is mounted nothing runs and the listener is never called.
 */
package com.lannoria.platform.ttgame.update;

import android.content.Context;
import android.os.AsyncTask;

import com.umeng.common.util.DeltaUpdate;
import com.lannoria.android.FileUtils;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.ttgame.util.PathUtil;
import com.lannoria.platform.ttgame.util.UnzipUtil;
import com.lannoria.plugin.R;

import java.io.File;

public class DeltaInstallUtil {

	private DeltaInstallUtil() {
	}

	/**
	 * Full install: unpacks the downloaded zip, named by the last path element of url, into the
	 * game's resource root, then moves libgame.so into place and unpacks assets.zip for the given
	 * version. nowPercent gains 18 after the unzip and 10 inside dispatchResource, then is set to
	 * 100. listener receives errorStr, which is null on success, together with url.
	 */
	public static void unZipFstDelta(final UpdateHelper updateHelper,final InstallDeltaListener listener,final Context c, final int gameId, final String url,final String version) {
		if (BaseHelper.isSdCardMounted()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					makeAsyncTask(updateHelper,c);
					@SuppressWarnings("all")
					String zipName = new File(url).getName();
					String unZipFileName = PathUtil.getDownloadRootPath() + zipName;
					String destPath = PathUtil.getResRootPath(gameId);
					errorStr = UnzipUtil.unZip(unZipFileName, destPath);
					nowPercent+=18;
					if (errorStr == null) {
						errorStr = dispatchResource(c,gameId,version,true);
					}
					if(listener!=null){
						listener.onDeltaInstalled(errorStr, url);
					}
					nowPercent = 100;
				}
			}).start();
		}
	}

	/**
	 * Incremental install: unpacks the patch zip, patches assets.zip and the installed lib file in
	 * place with assets.patch and lib.patch, then unpacks the patched assets.zip for the given
	 * version. Each later step runs only while errorStr is still null. dispatchDelta reports
	 * failure through errorStr, not through a return value.
	 */
	public static void unZipNextDelta(final UpdateHelper updateHelper,final InstallDeltaListener listener,final Context c, final int gameId, final String url,final String version) {
		if (BaseHelper.isSdCardMounted()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					makeAsyncTask(updateHelper,c);
					@SuppressWarnings("all")
					String zipName = new File(url).getName();
					String unZipFileName = PathUtil.getDownloadRootPath() + zipName;
					String destPath = PathUtil.getResRootPath(gameId);

					nowPercent+=10;
					errorStr = UnzipUtil.unZip(unZipFileName, destPath);
					if (errorStr == null) {
						dispatchDelta(DeltaPathUtil.getAssetsZipName(gameId), DeltaPathUtil.getAssetsPatchName(gameId));
						nowPercent+=10;
						if (errorStr == null)
							dispatchDelta(PathUtil.getDestLibFileName(gameId), DeltaPathUtil.getSoPatchName(gameId));
						nowPercent+=10;
						if (errorStr == null)
							errorStr = dispatchResource(c,gameId,version,false);
					}
					if(listener!=null){
						listener.onDeltaInstalled(errorStr, url);
					}
					nowPercent = 100;
				}
			}).start();
		}

	}

	public static void removeUnUseDeltaRes(final Context c, final int gameId,final InstallDeltaListener listener) {
		if (BaseHelper.isSdCardMounted()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					BaseHelper.deleteFile(new File(DeltaPathUtil.getAssetsPath(gameId, UpdateVersionControl.getPreVersion(gameId))));
					if(listener!=null){
						listener.onUnuseDeltaResDeled();
					}
				}
			}).start();
		}
		}

	/**
	 * bspatch writes origin.tmp from origin and patch. A nonzero return skips the copy because of
	 * the short-circuit, and origin is replaced only when the patch and the copy both succeed. The
	 * .tmp file is deleted in every case, and errorStr is left untouched on success.
	 */
	private static void dispatchDelta(String origin, String patch) {
		if (DeltaUpdate.bspatch(origin, origin + ".tmp", patch) != 0
				|| !FileUtils.copyFile(new File(origin + ".tmp"), new File(origin))) {
			errorStr = "patch " + origin + " failed";
		}
		new File(origin + ".tmp").delete();
	}

	/**
	 * With needCopySo set, copies libgame.so from the resource root to the lib destination and
	 * deletes the source only if the copy succeeded; a failed copy is not reported. Returns the
	 * unzip result for assets.zip, which callers treat as a success when it is null.
	 */
	private static String dispatchResource(Context c,int gameId,String version,boolean needCopySo) {
		if(needCopySo){
			if (FileUtils.copyFile(new File(DeltaPathUtil.getSoName(gameId)), new File(PathUtil.getDestLibFileName(gameId)))) {
				new File(DeltaPathUtil.getSoName(gameId)).delete();
			}
			nowPercent+=10;
		}
		return UnzipUtil.unZip(DeltaPathUtil.getAssetsZipName(gameId), DeltaPathUtil.getUnzipAssetsPath(gameId,version));
	}
	
	/**
	 * Progress from 0 to 100, written by both the install worker and the progress task.
	 */
	static volatile long nowPercent = 0;
	/**
	 * Resets progress to 0 before the worker starts adding to it. Then, only when helper is
	 * non-null, starts the progress task from the main thread.
	 */
	private static void makeAsyncTask(final UpdateHelper helper,final Context c){
		nowPercent = 0;
		if (helper != null) {
			BaseHelper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					new AsyncTask<Integer, Integer, Integer>(){

						@Override
						protected Integer doInBackground(Integer... params) {
							while (nowPercent<100) {
								// 随机产生一个1-4的数字
								long temp = (long) (Math.random()*10000%4+1);
								// A step is applied only if the total stays below 99. For example,
								// at 95 a step of 4 gives 99, so no message is sent and the value
								// waits at 95 until the worker sets 100. The message text shows
								// the value before the step, and the third argument shows it
								// after.
								if(nowPercent+temp<99)
									helper.sendHandlerMessage(UpdateHandler.UpdateMsgWhat.Progress,c.getString(R.string.install_progress)+":"+nowPercent+"%",(nowPercent+=temp));
								try {
									Thread.sleep(999);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							// Reached only once nowPercent is at least 100, which the worker sets
							// after storing errorStr, so errorStr holds the final result here.
							helper.sendHandlerMessage(UpdateHandler.UpdateMsgWhat.Progress, helper.getContext().getString(R.string.install_progress)+":"+nowPercent+"%",nowPercent);
							helper.sendHandlerMessage(UpdateHandler.UpdateMsgWhat.EndInstallDelta, errorStr);
							return null;
						}
						
					}.execute(0);
				}
			});
		}
	}
	
	/**
	 * Result of the latest install step, where null means success. The progress task reads it when
	 * it reports the end.
	 */
	static volatile String errorStr;
	/**
	 * Both callbacks are invoked on the background worker thread.
	 */
	public interface InstallDeltaListener{
		abstract void onDeltaInstalled(String error,String url);
		
		abstract void onUnuseDeltaResDeled();
	}
}
