/*
 * Receives the SMS purchase SDK's callbacks. The init callback marks the shared ThirdPartySdk
 * singleton as initialised. The billing callback reports each result to the stored PayCallback
 * and, after a success that carries a result map, passes pay code, trade id and order to
 * ThirdPartySdk so it can notify the server.
 */
package com.lannoria.mmsms;

import android.util.Log;

import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.data.ZenBuyInfo;

import java.util.HashMap;

import mm.sms.purchasesdk.OnSMSPurchaseListener;
import mm.sms.purchasesdk.SMSPurchase;

public class IAPListener implements OnSMSPurchaseListener {

	private final String TAG = "IAPListener";

	private String order;
	private ZenBuyInfo payInfo;
	private PayCallback payCallback;

	/**
	 * ThirdPartySdk.init passes this form to smsInit; order, payInfo and payCallback stay null, so
	 * billing results need the three-argument form.
	 */
	public IAPListener() {
	}
	
	public IAPListener(String order, ZenBuyInfo payInfo, PayCallback payCallback) {
		this.order = order;
		this.payInfo = payInfo;
		this.payCallback = payCallback;
	}

	@Override
	public void onInitFinish(int code) {
		Log.d(TAG, "Init finish, status code = " + code);
		// Sets the flag whatever the status code is.
		ThirdPartySdk.getInstance().onInitFinish = true;
	}

	@Override
	public void onBillingFinish(int code, HashMap arg1) {
		Log.d(TAG, "billing finish, status code = " + code);
		String result = "订购结果：";
		// 1001 and 1214 are both treated as a successful purchase
		if(code == 1001
				|| code == 1214) {
			result += "订购成功";
			// The caller hears of success before the server notification below is sent.
			payCallback.onFinished(1021, payInfo.getPayDescription());
			if(arg1 != null) {
				String paycode = (String)(arg1.get("Paycode"));
				if(paycode != null && paycode.trim().length() != 0) {
					result += ",Paycode:" + paycode;
				}
				String tradeid = (String)(arg1.get("TradeID"));
				if(tradeid != null && tradeid.trim().length() != 0) {
					result += ",tradeid:" + tradeid;
				}
				// Missing keys become empty strings so the signed notification always carries all
				// three parameters.
				if (paycode == null) {
					paycode = "";
				}
				if (tradeid == null) {
					tradeid = "";
				}
				ThirdPartySdk.getInstance().onBillingFinish(paycode, tradeid, order);
			}
		} else {
			// Any other code is turned into the SDK's reason text and reported with 1023.
			result += SMSPurchase.getReason(code);
			payCallback.onFinished(1023, result);
		}
		System.out.println(result);
	}

}
