/*
 * Reads pay_config.json through BaseHelper on every call and returns the entry keyed by the type's
 * decimal string, so type 33 looks up "33". Returns null when parsing fails or the key is absent.
 */
package com.lannoria.platform.purchase.offline;

import com.lannoria.platform.BaseHelper;

import org.json.JSONObject;

/**
 * 离线模式的支付初始化配置，来自 assets/pay_config.json：
 * {"33":{"appId":"...","appKey":"..."}}
 */
public class PayConfig {

	/**
	 * 该支付方式的初始化配置，文件或配置不存在时返回 null
	 */
	public static JSONObject buildPayConfig(int type) {
		JSONObject json = BaseHelper.string2JSON(BaseHelper.getResFileContent("pay_config.json"));
		return json == null ? null : json.optJSONObject(String.valueOf(type));
	}

}
