/*
 * Starts each configured payment SDK through ThirdPartySdk, passing it the init callback and a
 * JSON config for that pay type. initSdkInfo walks AppConfig's pay-type list, skips carrier-only
 * types on other carriers and starts some types with no config. For the remaining types the config
 * is built locally when offline or fetched by an asynchronous GET.
 */
package com.lannoria.platform.init;

import android.content.Context;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.ThirdPartySdk;
import com.lannoria.platform.common.JsonRequestListener;
import com.lannoria.platform.common.ZenCallback;
import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.common.net.NetworkParameters;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.NetworkConfig;
import com.lannoria.platform.config.ZenDefine;
import com.lannoria.platform.purchase.offline.PayConfig;

import org.json.JSONObject;

public class InitRequest {
	private Context context;
	private ZenCallback initCallback;

	public InitRequest(Context context, ZenCallback initCallback) {
		this.context = context;
		this.initCallback = initCallback;
	}

	/**
	 * Sends the type, app id and channel to the pay-config server, and the response JSON becomes
	 * that type's init config. The onError override here does nothing, so a failed request leaves
	 * that SDK uninitialized.
	 */
	public void getPayConfig(final int type) {

		NetworkParameters nwp = new NetworkParameters();
		nwp.add("PayType", type);
		nwp.add("gameId", AppConfig.appId);
		nwp.add("channel", AppConfig.channel);

		JsonRequestListener listener = new JsonRequestListener(initCallback) {

			@Override
			public void onFinished(JSONObject object) {

				ThirdPartySdk.getInstance().init(context, type, initCallback,
						object);
			}

			@Override
			public void onError(String errorMsg) {

			}

		};

		AsyncZenRunner.request(NetworkConfig.PAY_CONFIG_SERVER, nwp, "GET",
				listener);

	}

	public void initSdkInfo() {
		for (int i = 0; i < AppConfig.payTypeIntArray.size(); i++) {
			int type = AppConfig.payTypeIntArray.get(i);

			// 运营商专属支付只在对应运营商下初始化
			if (type == 14
					&& BaseHelper.getCarrierType() != ZenDefine.UNICOM)
				continue;

			if (type == 33
					&& BaseHelper.getCarrierType() != ZenDefine.MOBILE)
				continue;

			switch (type) {
			// These types are started with a null config and no server request.
			case 1:
			case 9:
			case 16:
			case 40: {
				ThirdPartySdk.getInstance().init(context, type, initCallback,
						null);
			}
				break;

			// Type 0 is skipped.
			case 0:
				break;

			default:
				if (AppConfig.offline) {
					buildPayConfig(type);
				} else {
					getPayConfig(type);
				}
				break;
			}
		}
	}
	
	/**
	 * When PayConfig returns null, the type is skipped without notice.
	 */
	private void buildPayConfig(int type) {
		JSONObject initSdkJson = PayConfig.buildPayConfig(type);
		if (initSdkJson != null) {
			ThirdPartySdk.getInstance().init(context, type, initCallback,	initSdkJson);
		}
	}
}
