/*
 * Payment web dialog that registers a JavaScript bridge with the page and turns the page's reports
 * into PayCallback calls. Cancelling the dialog reports 1022. A page report dismisses the dialog
 * on the main thread, then forwards the code and message. On success the message is replaced by
 * the purchase description.
 */
package com.lannoria.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;

import com.lannoria.dialog.ZenWebDialog;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.data.ZenBuyInfo;

/**
 * 自有sdk的网页支付对话框。
 * 支付页面通过 js 对象 lannoria 回报结果：lannoria.onPayResult(code, msg)，
 * code 为 1021 成功、1023 失败、1027 短代支付信息（msg 为 json）；lannoria.onPayInfo(payInfo) 交回新的支付信息（1026）。
 * 未回报结果就关闭时以 1022 回调（取消支付）。
 */
public class PayWebDialog extends ZenWebDialog {

	private ZenBuyInfo buyInfo;

	/**
	 * @param cancelable 返回键、返回按钮能否关闭（取消支付）
	 */
	public PayWebDialog(Context context, String url, boolean cancelable, ZenBuyInfo buyInfo,
			PayCallback payCallback) {
		super(context, url, cancelable);
		this.buyInfo = buyInfo;
		setPayCallback(payCallback);
		// mWebView exists here because the superclass constructor has already run; the bridge is
		// registered under the base class's JS_NAME.
		mWebView.addJavascriptInterface(new PayJavaScriptInterface(), JS_NAME);
		// OnCancelListener fires on back or cancel() but not on dismiss(), so the dismiss in
		// onPayResult does not also report 1022.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				PayWebDialog.this.payCallback.onFinished(1022,
						getContext().getString(R.string.pay_cancel));
			}
		});
	}

	class PayJavaScriptInterface extends WebJavaScriptInterface {

		/**
		 * 支付页面回报结果
		 */
		@JavascriptInterface
		public void onPayResult(final int code, final String msg) {
			// JavaScript interface methods are called on a WebView background thread, so the
			// dialog and callback work is posted to the main thread.
			BaseHelper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					dismiss();
					if (code == 1021) {
						payCallback.onFinished(code, buyInfo.getPayDescription());
					} else {
						payCallback.onFinished(code, msg);
					}
				}
			});
		}
	}
}
