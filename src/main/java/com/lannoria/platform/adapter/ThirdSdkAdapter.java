/*
 * Abstract adapter that each third-party SDK integration extends: subclasses supply init, login,
 * logout, account switching, payment, exit and update checks. The one shared behaviour is
 * loginAuth, which finishes a login by querying the platform server and storing the user record.
 * The Activity lifecycle hooks are empty defaults, so a subclass overrides only the events its SDK
 * needs forwarded.
 */
package com.lannoria.platform.adapter;

import android.content.Context;
import android.content.Intent;

import com.lannoria.platform.R;
import com.lannoria.platform.common.JsonRequestListener;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.common.ThirdSdkCallback;
import com.lannoria.platform.common.ZenCallback;
import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.common.net.NetworkParameters;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.platform.data.ZenUserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ThirdSdkAdapter {

	public abstract boolean update(Context context);

	public abstract void init(Context context, int type, ZenCallback callback, JSONObject config);

	public abstract void login(Context context, ZenCallback callback);

	/**
	 * Sends a GET through the AsyncZenRunner overload that takes a message id, so a cancelable
	 * loading dialog shows the login_auth text while the request runs. On success the response
	 * JSON gets imei and channelid from AppConfig added to it. It is stored as the current user,
	 * then reported to loginCallback with code 1012, and finally passed to sdkCallback when one is
	 * given.
	 */
	public void loginAuth(Context context, String url, NetworkParameters params, final ZenCallback loginCallback, final ThirdSdkCallback sdkCallback) {
		AsyncZenRunner.request(url, params, "GET", new JsonRequestListener(loginCallback) {
			@Override
			public void onFinished(JSONObject jsonObject) {
				try {
					jsonObject.put("imei", AppConfig.imei);
					jsonObject.put("channelid", AppConfig.channel);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The record is stored before either callback runs, so code in the callbacks can
				// already read the logged-in user.
				ZenUserInfo.getInstance().setJsonUserInfo(jsonObject);
				loginCallback.onFinished(1012, jsonObject.toString());
				if (sdkCallback != null) {
					sdkCallback.onFinished(jsonObject);
				}
			}

			@Override
			public void onError(String detailMessage) {

			}
		}, R.string.login_auth);
	}

	public abstract void logout(Context context, ZenCallback callback);

	public abstract void switchAccount(Context context, ZenCallback callback);

	public abstract void pay(Context context, int payType, ZenBuyInfo buyInfo, PayCallback callback, JSONObject extra);

	public abstract boolean exit(Context context, boolean flag);

	/**
	 * The lifecycle hooks from here down do nothing by default; subclasses override the ones their
	 * SDK needs.
	 */
	public void onResume() {

	}

	public void onPause() {

	}

	public void onStop() {

	}

	public void onDestroy() {

	}

	public void onNewIntent(Intent intent) {

	}

	public void onWindowFocusChanged(boolean hasFocus) {

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

}
