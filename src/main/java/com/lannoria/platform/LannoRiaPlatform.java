/*
 * Gives the game a single entry point to the platform layer and forwards account, payment, exit,
 * update and Activity lifecycle calls to the ThirdPartySdk singleton. setContext must run first.
 * It stores the context that MobclickAgent page statistics use and passes it to BaseHelper and
 * AppConfig. Login answers at once from cached user info when there is any. Login, account
 * switching, logout, payment and update are handed to BaseHelper.runOnMainThread, while init, exit
 * and the lifecycle hooks call the SDK on the caller's thread.
 */
package com.lannoria.platform;

import android.content.Context;
import android.content.Intent;

import com.umeng.analytics.MobclickAgent;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.common.ZenCallback;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.platform.data.ZenUserInfo;

import org.json.JSONObject;

public class LannoRiaPlatform {

	private static LannoRiaPlatform sInstance;
	private Context context;

	/**
	 * Created lazily under the class lock, so concurrent first calls share one instance.
	 */
	public static synchronized LannoRiaPlatform getInstance() {
		if (sInstance == null) {
			sInstance = new LannoRiaPlatform();
		}
		return sInstance;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
		BaseHelper.setContext(context);
		AppConfig.setAppInfo(context);
	}

	public void init(Context context, ZenCallback onInitCallback) {
		ThirdPartySdk.getInstance().requestInitServer(context, onInitCallback);
	}

	/**
	 * 登录（已有登录信息时直接回调1012）
	 */
	public void login(final Context context, final ZenCallback loginCallback) {
		// When JSON user info is present, the callback gets 1012 and that JSON text synchronously
		// on the caller's thread, and the SDK login is not called.
		JSONObject loginWebInfo = ZenUserInfo.getInstance().getJsonUserInfo();
		if (loginWebInfo != null) {
			loginCallback.onFinished(1012, loginWebInfo.toString());
			return;
		}
		
		BaseHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				ThirdPartySdk.getInstance().login(context, loginCallback);
			}
		});
	}
	
	/**
	 * 切换账号
	 */
	public void switchAccount(final Context context, final ZenCallback switchAccountCallback) {
		BaseHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				ThirdPartySdk.getInstance().switchAccount(context, switchAccountCallback);
			}
		});
	}
	
	/**
	 * 退出登录
	 */
	public void logout(final Context context, final ZenCallback logoutCallback) {
		BaseHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				ThirdPartySdk.getInstance().logout(context, logoutCallback);
			}
		});
	}
	
	/**
	 * 支付
	 */
	public void pay(final Context context, final ZenBuyInfo payInfo, final PayCallback payCallback) {
		BaseHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				ThirdPartySdk.getInstance().requestPayServer(context, payInfo, payCallback);
			}
		});
	} 

	/**
	 * 退出游戏
	 */
	public boolean exit(final Context context, final boolean confirm) {
		// Unlike the other account calls, exit is not posted through runOnMainThread, because its
		// Boolean result is returned straight to the caller.
		return ThirdPartySdk.getInstance().exit(context, confirm);
	}
	
	/**
	 * 游戏版本更新
	 */
	public void update(final Context context) {
		BaseHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				ThirdPartySdk.getInstance().update(context);
			}
		});
	}

	/**
	 * Page statistics here and in onPause use the context stored by setContext, not any context
	 * passed to login or pay.
	 */
	public void onResume() {
		ThirdPartySdk.getInstance().onResume();

		// 页面统计
		MobclickAgent.onResume(context);
	}

	public void onPause() {
		ThirdPartySdk.getInstance().onPause();

		// 页面统计
		MobclickAgent.onPause(context);
	}
	
	public void onStop() {
		ThirdPartySdk.getInstance().onStop();
	}
	
	public void onDestroy() {
		ThirdPartySdk.getInstance().onDestroy();
	}
	
	public void onNewIntent(Intent intent) {
		ThirdPartySdk.getInstance().onNewIntent(intent);
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
		ThirdPartySdk.getInstance().onWindowFocusChanged(hasFocus);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ThirdPartySdk.getInstance().onActivityResult(requestCode, resultCode, data);
	}
	
}
