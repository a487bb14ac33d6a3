/*
 * Turns raw request responses into parsed JSON. A body whose ret field equals 1 goes to
 * onFinished. An unparsable body, any other ret, or a transport error goes to onFailed, which
 * passes a message to onError and, if a callback was given, a fixed failure code to that callback.
 */
package com.lannoria.platform.common;

import android.text.TextUtils;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.exception.ZenErrorCode;
import com.lannoria.platform.common.exception.ZenException;

import org.json.JSONObject;

/**
 * JSON 请求监听：ret 为 1 时回调 onFinished，否则回调 onError，
 * 并把失败码通知给传入的 ZenCallback / PayCallback
 */
public abstract class JsonRequestListener implements RequestListener {

	private ZenCallback callback;

	public JsonRequestListener() {
	}

	public JsonRequestListener(ZenCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onComplete(String response) {
		JSONObject json = BaseHelper.string2JSON(response);
		// optInt returns 0 for a missing or non-numeric ret, so such responses count as failures.
		if (json != null && json.optInt("ret") == 1) {
			onFinished(json);
		} else {
			onFailed(json == null ? null : json.optString("msg"));
		}
	}

	@Override
	public void onError(ZenException e) {
		BaseHelper.log("JsonRequestListener", e.toString());
		onFailed(null);
	}

	/**
	 * 失败时优先给出服务器的 msg，没有时给出错误码说明
	 */
	private void onFailed(String msg) {
		// A PayCallback gets PAY_FAILED (1023); any other callback, or none, uses REQUEST_FAILED
		// (1014).
		int code = callback instanceof PayCallback ? ZenErrorCode.PAY_FAILED : ZenErrorCode.REQUEST_FAILED;
		String result = ZenErrorCode.getResult(code);
		onError(TextUtils.isEmpty(msg) ? result : msg);
		if (callback != null) {
			// The callback always gets the fixed description, while only onError can receive the
			// server's msg.
			callback.onFinished(code, result);
		}
	}

	public abstract void onFinished(JSONObject json);

	public abstract void onError(String message);

}
