/*
 * Holds the numeric result codes and maps each one to a fixed description.
 */
package com.lannoria.platform.common.exception;

/**
 * 回调错误码及说明
 */
public class ZenErrorCode {

	/** 取消登录 */
	public static final int LOGIN_CANCEL = 1013;
	/** 请求失败（网络错误或服务器返回失败） */
	public static final int REQUEST_FAILED = 1014;
	/** 支付失败 */
	public static final int PAY_FAILED = 1023;

	/**
	 * 错误码的说明，未知错误码返回 null
	 */
	public static String getResult(int code) {
		switch (code) {
		case LOGIN_CANCEL:
			return "取消登录";
		case REQUEST_FAILED:
			return "请求失败";
		case PAY_FAILED:
			return "支付失败";
		default:
			// Unknown codes give null, so a caller that shows the text must allow for it.
			return null;
		}
	}

}
