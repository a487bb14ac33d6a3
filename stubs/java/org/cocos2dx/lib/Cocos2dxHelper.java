/*
 * Stand-in for the Cocos2d-x engine's Java side: the helper the engine activity hands itself to.
 * init() keeps the engine activity; terminateProcess() finishes it and kills the own process as the engine
 * does (android.os.Process.killProcess; under Robolectric that is recorded, see ShadowProcess.wasKilled,
 * instead of ending the JVM).
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Process;
import android.util.Log;

/**
 * 引擎辅助类
 */
public class Cocos2dxHelper {

	private static final String TAG = "Cocos2dxHelper";

	private static Activity sActivity;

	public static void init(Context context, Activity activity) {
		sActivity = activity;
		Log.d(TAG, "init " + context.getPackageName() + " apk=" + context.getApplicationInfo().sourceDir);
	}

	/**
	 * 结束引擎进程
	 */
	public static void terminateProcess() {
		if (sActivity != null && !sActivity.isFinishing()) {
			sActivity.finish();
		}
		sActivity = null;
		Log.d(TAG, "terminateProcess pid=" + Process.myPid());
		Process.killProcess(Process.myPid());
	}
}
