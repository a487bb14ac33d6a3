/*
 * Gets a payment order from the order server and passes it to the third-party SDK for one
 * purchase. getPayInfo stores the pay type on the callback. For type 1 it calls the SDK pay at
 * once; otherwise requestPayOrderServer sends a signed GET request, and the listener forwards the
 * server's JSON to the same SDK pay call. The static helpers build the appExtra JSON array of
 * device details, which only pay type 14 fills.
 */
package com.lannoria.platform.purchase;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.ThirdPartySdk;
import com.lannoria.platform.common.JsonRequestListener;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.common.net.NetworkParameters;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.NetworkConfig;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.platform.data.ZenUserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付信息请求
 * 
 */
public class PurchaseRequest {

	private Context context;
	/**
	 * 支付回调
	 */
	private PayCallback payCallback;

	/**
	 * 支付信息
	 */
	private ZenBuyInfo payInfo;

	public PurchaseRequest(Context context, ZenBuyInfo payInfo,
			PayCallback payCallback) {
		super();
		this.context = context;
		this.payInfo = payInfo;
		this.payCallback = payCallback;
	}

	/**
	 * 获取支付信息
	 */
	public void getPayInfo(final int payType) {
		// Set before either branch, so the callback knows the type whether the SDK is called
		// directly or after the order request.
		payCallback.setPayType(payType);

		// 该支付方式无需请求订单，直接调起SDK
		if (payType == 1) {
			ThirdPartySdk.getInstance().pay(context, payType, payInfo, payCallback, null);
			return;
		}

		// On success, the server's order JSON is handed unchanged to the SDK pay call, with the
		// same pay type and callback.
		JsonRequestListener listener = new JsonRequestListener(payCallback) {
			@Override
			public void onFinished(JSONObject json) {
				ThirdPartySdk.getInstance().pay(context, payType, payInfo, payCallback, json);
			}
			@Override
			public void onError(String error) {
			}
		};

		requestPayOrderServer(payType, listener);
	}

	/**
	 * 请求支付订单号
	 * 
	 * @param payType
	 * @param listener
	 */
	private void requestPayOrderServer(final int payType, JsonRequestListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("gameid", AppConfig.gameId);
		params.add("payType", payType);
		params.add("uid", ZenUserInfo.getInstance().userId);
		params.add("pid", payInfo.getProductId());
		params.add("pnum", payInfo.getCount());
		params.add("money", String.valueOf(payInfo.getProductPrice()));
		params.add("channel", AppConfig.channel);
		params.add("imei", AppConfig.imei);
		// The digest is computed here, so parameters added after this line cannot affect it.
		params.add("sign", BaseHelper.md5(params.buildSign()));
		params.add("carrier", BaseHelper.getSimOperator());
		params.add("extra", payInfo.getPayDescription());
		params.add("appExtra", buildExtraArray(payType));
		params.add("simSerial", BaseHelper.getSimSerialNumber());

		AsyncZenRunner
				.request(NetworkConfig.PAY_ORDER_SERVER, params, "GET", listener);
	}
	
	/**
	 * Builds one extra object for each entry of AppConfig.payTypeIntArray and skips the types that
	 * buildExtra returns null for; with no matching type the result is "[]".
	 */
	public static String buildExtraArray() {
		JSONArray arr = new JSONArray();
		for(int i=0;i<AppConfig.payTypeIntArray.size();i++){
			int subPayType = AppConfig.payTypeIntArray.get(i);
			JSONObject obj = buildExtra(subPayType);
			if(obj != null) {
				arr.put(obj);
			}
		}
		return arr.toString();
	}
	
	/**
	 * Single-type form: gives "[]" for any pay type other than 14.
	 */
	public static String buildExtraArray(int payType) {
		JSONArray arr = new JSONArray();
		JSONObject obj = buildExtra(payType);
		if(obj != null) {
			arr.put(obj);
		}
		return arr.toString();
	}
	
	/**
	 * Returns null for every pay type except 14. For 14 the object holds the pay type, app name,
	 * MAC address without colons, zero-padded IP, IMEI and, when package info exists, the version
	 * name. On a JSONException the partly filled object is still returned.
	 */
	public static JSONObject buildExtra(int payType){
		JSONObject obj = null;
		switch (payType) {
		
		case 14:
			try {
				obj = new JSONObject();
				String macAddress = BaseHelper.getLocalMacAddress();
				if(!TextUtils.isEmpty(macAddress)){
					macAddress = macAddress.replaceAll(":", "");
				}
				obj.put("payType", payType);
				obj.put("appname", BaseHelper.getAppName());
				obj.put("macaddress", macAddress);
				obj.put("ipaddress", buildUniIp(BaseHelper.getLocalIPAddress()));
				obj.put("imei", AppConfig.imei);
				PackageInfo info = BaseHelper.getPackageInfo();
				if(info != null)
					obj.put("appversion", info.versionName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
		return obj;
	}
	
	public static String buildUniIp(String ipaddress){
		// Dots become commas before splitting because String.split takes a regex, in which a bare
		// dot matches any character.
		String[] split = ipaddress.replace(".", ",").split(",");
		StringBuffer str = new StringBuffer();
		for(int i=0;i<split.length;i++){
			if(split[i].length()<3){
				for(int j=split[i].length();j<3;j++)
					split[i] = "0"+split[i];
			}
			str.append(split[i]);
		}
		return str.toString();
	}
}
