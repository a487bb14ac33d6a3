/*
 * Turns ordered request parameters into a form-urlencoded string.
 */
package com.lannoria.platform.common.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 网络工具
 */
public class NetworkHelper {

	/**
	 * 参数按 UTF-8 编码成 key1=value1&key2=value2
	 */
	public static String encodeUrl(NetworkParameters params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < params.size(); i++) {
				if (i > 0) {
					sb.append('&');
				}
				// URLEncoder turns spaces into '+': for example, key 'a b' with value 'x&y'
				// becomes a+b=x%26y.
				sb.append(URLEncoder.encode(params.getKey(i), "UTF-8")).append('=')
						.append(URLEncoder.encode(params.getValue(i), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this only satisfies the checked exception.
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

}
