/*
 * Defines a single result callback that carries a numeric code and a message.
 */
package com.lannoria.platform.common;

/**
 * 平台回调（初始化、登录、支付等结果码及说明）
 */
public interface ZenCallback {

	void onFinished(int code, String message);

}
