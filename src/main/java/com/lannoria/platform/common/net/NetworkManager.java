/*
 * Performs one blocking HTTP request. The parameters are encoded once, then appended to the URL
 * for non-POST methods or written as a form body for POST, and the body of a 200 response is
 * returned as a string. Any other status, and any I/O failure, becomes a ZenException, and the
 * connection is disconnected in every case.
 */
package com.lannoria.platform.common.net;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.exception.ZenException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP 请求
 */
public class NetworkManager {

	/**
	 * 参数编码后拼在 url 后（POST 时写在请求体里）发出请求，返回响应内容；连接失败或状态码不是 200 时抛出 ZenException
	 */
	public static String openUrl(String url, String method, NetworkParameters params) throws ZenException {
		String query = NetworkHelper.encodeUrl(params);
		boolean post = "POST".equalsIgnoreCase(method);
		if (query.length() > 0 && !post) {
			// Joins with '&' when the URL already has a query; for example, p?x=1 with a=2 becomes
			// p?x=1&a=2.
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod(method);
			if (post) {
				// setDoOutput must come before getOutputStream, and the body is written before
				// getResponseCode sends the request.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				// This is not an IOException, so it passes straight out of the catch, and finally
				// still disconnects.
				throw new ZenException("HTTP " + status + " : " + url);
			}
			return BaseHelper.convertStreamToString(conn.getInputStream());
		} catch (IOException e) {
			throw new ZenException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

}
