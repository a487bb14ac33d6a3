/*
 * Stand-in for the China Mobile MM SMS billing SDK (mm.sms.purchasesdk): the listener the SDK answers.
 */
package mm.sms.purchasesdk;

import java.util.HashMap;

/**
 * 短信计费回调
 */
public interface OnSMSPurchaseListener {

	/**
	 * 初始化完成, code为SMSPurchase的结果码
	 */
	public void onInitFinish(int code);

	/**
	 * 订购完成; 成功时arg1含 "Paycode" 与 "TradeID"
	 */
	@SuppressWarnings("rawtypes")
	public void onBillingFinish(int code, HashMap arg1);
}
