/*
 * Keeps the logged-in user for the whole process in a singleton that is created on first use.
 * setJsonUserInfo keeps the login JSON and copies its keys into public fields, so callers read the
 * fields directly. getJsonUserInfo returns null until a login has been stored.
 */
package com.lannoria.platform.data;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 当前登录用户信息
 */
public class ZenUserInfo {

	private static ZenUserInfo sInstance;

	private JSONObject jsonUserInfo;

	public String userId;
	/** 登录账号 */
	public String account;
	/** 显示名称 */
	public String nickName;
	/** 绑定的手机号 */
	public String mobile;
	/** 是否手机账号（已绑定手机） */
	public boolean isMobileAccount;
	/** 账号名是否已修改过 */
	public boolean isAccountModified;

	public static synchronized ZenUserInfo getInstance() {
		if (sInstance == null) {
			sInstance = new ZenUserInfo();
		}
		return sInstance;
	}

	/**
	 * 登录返回的 JSON，未登录时为 null
	 */
	public JSONObject getJsonUserInfo() {
		return jsonUserInfo;
	}

	/**
	 * 保存登录返回的 JSON 并解析各字段
	 */
	public void setJsonUserInfo(JSONObject json) {
		jsonUserInfo = json;
		userId = json.optString("userId");
		account = json.optString("username");
		nickName = json.optString("accountName");
		mobile = json.optString("mobile");
		// optString returns an empty string for a missing "mobile" key, so an account without a
		// number gets false here.
		isMobileAccount = !TextUtils.isEmpty(mobile);
		// Only the integer 1 counts as modified; a missing key reads as 0.
		isAccountModified = json.optInt("isModified") == 1;
	}

}
