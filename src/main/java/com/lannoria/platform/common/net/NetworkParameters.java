/*
 * Keeps request parameters in two parallel lists that share indexes, in first-insertion order.
 * Adding a key again replaces its value in place without moving it. The same order is used both by
 * NetworkHelper.encodeUrl and by the unencoded signature string.
 */
package com.lannoria.platform.common.net;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络请求参数（按添加顺序保存，同名参数覆盖）
 */
public class NetworkParameters {

	private List<String> keys = new ArrayList<String>();
	private List<String> values = new ArrayList<String>();

	/**
	 * 添加参数，null 值按空串处理
	 */
	public void add(String key, String value) {
		if (value == null) {
			value = "";
		}
		// A linear search on each add; for example, adding a=1, b=2 and then a=3 gives a=3&b=2.
		int index = keys.indexOf(key);
		if (index < 0) {
			keys.add(key);
			values.add(value);
		} else {
			values.set(index, value);
		}
	}

	public void add(String key, int value) {
		add(key, String.valueOf(value));
	}

	public void add(String key, long value) {
		add(key, String.valueOf(value));
	}

	public int size() {
		return keys.size();
	}

	public String getKey(int index) {
		return keys.get(index);
	}

	public String getValue(int index) {
		return values.get(index);
	}

	/**
	 * 签名原文：已添加的参数按顺序拼成 key1=value1&key2=value2（不编码）
	 */
	public String buildSign() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.size(); i++) {
			if (i > 0) {
				sb.append('&');
			}
			sb.append(keys.get(i)).append('=').append(values.get(i));
		}
		return sb.toString();
	}

	/**
	 * 签名原文后接密钥
	 */
	public String buildSign(String key) {
		// The key is appended with no separator: a=1&b=2 plus k gives a=1&b=2k.
		return buildSign() + key;
	}

}
