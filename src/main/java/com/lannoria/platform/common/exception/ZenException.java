/*
 * A checked exception that wraps either a message or an underlying cause, such as an IOException
 * from a request.
 */
package com.lannoria.platform.common.exception;

/**
 * 平台异常（网络请求失败等）
 */
public class ZenException extends Exception {

	private static final long serialVersionUID = 1L;

	public ZenException(String message) {
		super(message);
	}

	public ZenException(Throwable cause) {
		super(cause);
	}

}
