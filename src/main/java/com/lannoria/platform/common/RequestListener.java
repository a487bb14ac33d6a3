/*
 * Receives either the raw response body or the ZenException from one network request.
 */
package com.lannoria.platform.common;

import com.lannoria.platform.common.exception.ZenException;

/**
 * 网络请求监听，在请求线程中回调
 */
public interface RequestListener {

	void onComplete(String response);

	void onError(ZenException e);

}
