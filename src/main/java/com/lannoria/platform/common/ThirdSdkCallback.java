/*
 * Defines a single callback that receives a JSON object when a third-party SDK finishes.
 */
package com.lannoria.platform.common;

import org.json.JSONObject;

/**
 * 第三方SDK登录验证完成的回调
 */
public interface ThirdSdkCallback {

	void onFinished(JSONObject json);

}
