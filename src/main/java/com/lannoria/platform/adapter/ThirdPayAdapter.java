/*
 * Defines the contract for SDKs that only take payments: init receives the SDK's JSON config and
 * reports through a ZenCallback, and pay receives the order and extra JSON and reports through a
 * PayCallback.
 */
package com.lannoria.platform.adapter;

import android.content.Context;

import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.common.ZenCallback;
import com.lannoria.platform.data.ZenBuyInfo;

import org.json.JSONObject;

/**
 * 只提供支付的第三方SDK适配器（初始化、支付）
 */
public abstract class ThirdPayAdapter {

	public abstract void init(Context context, int payType, ZenCallback callback, JSONObject config);

	public abstract void pay(Context context, int payType, ZenBuyInfo buyInfo, PayCallback callback, JSONObject extra);

}
