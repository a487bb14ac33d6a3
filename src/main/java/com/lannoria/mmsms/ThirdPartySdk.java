/*
 * Wraps the SMS purchase SDK as a lazily created ThirdPayAdapter singleton. init sets the SDK's
 * app info from the init JSON and registers a listener. pay checks the order fields and starts an
 * SMS order with a per-order IAPListener. On success that listener calls onBillingFinish, which
 * sends a signed GET to the notify URL. paySign and notifyUrl are stored by pay and read by
 * onBillingFinish, so a later pay call replaces the values used for an earlier order's
 * notification.
 */
package com.lannoria.mmsms;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.adapter.ThirdPayAdapter;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.common.ZenCallback;
import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.common.net.NetworkParameters;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.data.ZenBuyInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import mm.sms.purchasesdk.SMSPurchase;

import org.json.JSONObject;

/**
 * 移动MM支付SDK
 *
 */
public class ThirdPartySdk extends ThirdPayAdapter {

	private static ThirdPartySdk sInstance;
	private String paySign;
	private String notifyUrl;
	/**
	 * Set by init; pay calls smsOrder on it, so init must run first.
	 */
	private SMSPurchase purchase;
	
	/**
	 * Set by IAPListener.onInitFinish when the SDK finishes init.
	 */
	public boolean onInitFinish = false;

	public static synchronized ThirdPartySdk getInstance() {
		if(sInstance == null) {
			sInstance = new ThirdPartySdk();
		}
		
		return sInstance;
	}

	@Override
	public void init(Context context, int payType, ZenCallback initCallback, JSONObject initSdkJson) {
		String appId = initSdkJson.optString("appId");
		String appKey = initSdkJson.optString("appKey");
		
		IAPListener listener = new IAPListener();
		purchase = SMSPurchase.getInstance();
		// Failures in either SDK call are only printed, so init always returns normally and calls
		// no callback.
		try {
			purchase.setAppInfo(appId, appKey, 1);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		try {
			purchase.smsInit(context, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void pay(Context context, int payType, ZenBuyInfo payInfo, PayCallback payCallback, JSONObject payOrderJson) {
		payCallback.setPayType(33);
		try {
			paySign = payInfo.getPaySign();
			notifyUrl = payOrderJson.optString("notifyUrl");
			String order = payOrderJson.optString("data");
			String payCode = payOrderJson.optString("payCode");
			// A blank payCode, order or notifyUrl ends the payment with 1023 before the SDK is
			// called.
			if (TextUtils.isEmpty(payCode) || TextUtils.isEmpty(order) || TextUtils.isEmpty(notifyUrl)) {
				payCallback.onFinished(1023, "移动MM支付服务器返回错误");
				return;
			}
			// customText is applied before smsOrder and customSkin after it, both only when the
			// config flag is on.
			if(AppConfig.mmpayCustomSkin) {
				customText(payInfo);
			}
			purchase.smsOrder(context, payCode, new IAPListener(order, payInfo, payCallback), order);
			if(AppConfig.mmpayCustomSkin) {
				customSkin(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onBillingFinish(String paycode, String tradeid, String order) {
		NetworkParameters params = new NetworkParameters();
		params.add("paymentId", order);
		params.add("orderId", tradeid);
		params.add("payCode", paycode);
		// The sign is the MD5 of the string that buildSign makes from the three parameters and
		// paySign, as stored by the latest pay call.
		params.add("sign", BaseHelper.md5(params.buildSign(paySign)));
		// Passes null as the callback, so nothing here sees the response.
		AsyncZenRunner.request(notifyUrl, params, "GET", null);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void customText(ZenBuyInfo payInfo) { // Android 反射
		final String className = "mm.sms.purchasesdk.e.a";
		final String methodName = "setCustom";
		try {
			Class[] args = new Class[2];
			args[0] = String.class;
			args[1] = boolean.class;

			Class sdkClass = Class.forName(className);
			Method method = sdkClass.getMethod(methodName, args);
			// Uses the trimmed pay description as the text, or a fixed label when the description
			// is empty.
			if (TextUtils.isEmpty(payInfo.getPayDescription())) {
				method.invoke(sdkClass, new Object[] { "立即获得", true });
			} else {
				method.invoke(sdkClass, new Object[] { payInfo.getPayDescription().trim(), true });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void customSkin(Context context) {
		final String className = "mm.sms.purchasesdk.e.r";
		final String methodName = "a";
		try {
			Field field = null;
			String path = "mmiap/04/";
			String splashPath = "mmiap/splash/";

			// Orientation picks the subfolder: landscape gives mmiap/04/horizontal/ and
			// mmiap/splash/horizontal/, any other orientation gives vertical/.
			Configuration config = context.getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				path += "horizontal/";
				splashPath += "horizontal/";
			} else {
				path += "vertical/";
				splashPath += "vertical/";
			}
			
			Class[] args = new Class[2];
			args[0] = String.class;
			args[1] = String.class;
			
			Class sdkClass = Class.forName(className);
			Method method = sdkClass.getMethod(methodName, args);
			
			// The same two paths go to method a and then to fields t and u. A missing member
			// throws, and the exception is only printed.
			method.invoke(sdkClass, new Object[] { path, splashPath });
			field = sdkClass.getField("t");
			field.set(sdkClass, path);
			field = sdkClass.getField("u");
			field.set(sdkClass, splashPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
