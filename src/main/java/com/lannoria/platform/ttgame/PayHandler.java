/*
 * Drives one purchase as a sequence of messages handled on the main looper. PayRequest is given
 * this handler and is created in setPayCallback, so that call must come before any message that
 * uses it. HANDLE_PAY_TYPE and HANDLE_PAY_INFO carry JSON results that lead to PayUI confirmation
 * dialogs, an SMS payment through PaySMSHelper, or a direct call to the third-party SDK.
 * PAY_SMS_ERROR and PAY_SDK_ERROR retry with the carrier or configured SDK pay type. The shown and
 * remind flags decide whether a dialog is skipped and whether a fallback is tried.
 */
package com.lannoria.platform.ttgame;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.ThirdPartySdk;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.ZenDefine;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.plugin.R;

import org.json.JSONObject;

/**
 * 支付控制
 * 
 */
public class PayHandler extends Handler {

	private Context context;
	/**
	 * 请求支付信息
	 */
	protected PayRequest request;
	/**
	 * 是否跳过短代提示弹窗
	 */
	private boolean shown = false;
	/**
	 * 支付信息
	 */
	private ZenBuyInfo payInfo;
	/**
	 * popType from the pay-type response; it picks which scenes skip the SMS dialog and, in scene
	 * 2, which dialog is shown.
	 */
	private int dialogType;
	protected PayUI ui;
	private PayCallback payCallback;
	/**
	 * Once set, a PAY_SDK_ERROR shows a toast instead of retrying with AppConfig.payType. It is
	 * set by SMS errors, by the two-choice dialog, and by pay info with arg2 1027 or pay type 33.
	 */
	private boolean remind;

	/**
	 * 获取支付方式（支付通道）
	 */
	public static final int GET_PAY_TYPE = 1;
	/**
	 * 获取支付码信息
	 */
	public static final int GET_PAY_INFO = 2;
	/**
	 * 处理支付方式
	 */
	public static final int HANDLE_PAY_TYPE = 3;
	/**
	 * 处理支付信息
	 */
	public static final int HANDLE_PAY_INFO = 4;
	/**
	 * SMS支付处理
	 */
	public static final int PAY_SMS_SEND = 5;
	/**
	 * 短代中间支付
	 */
	public static final int PAY_SMS_BIND = 6;
	/**
	 * 短代异常
	 */
	public static final int PAY_SMS_ERROR = 7;
	/**
	 * 第三方支付异常
	 */
	public static final int PAY_SDK_ERROR = 8;

	/**
	 * Bound to the main looper, so every message runs on the UI thread, where the dialogs are
	 * shown.
	 */
	public PayHandler(Context context, ZenBuyInfo payInfo) {
		super(Looper.getMainLooper());

		this.context = context;
		this.payInfo = payInfo;

		ui = new PayUI(context, payInfo);
	}

	/**
	 * 设置支付回调
	 * 
	 * @param payCallback
	 */
	public void setPayCallback(PayCallback payCallback) {
		this.payCallback = payCallback;
		// request stays null until this runs.
		request = new PayRequest(context, payInfo, payCallback, this);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case GET_PAY_TYPE: // 获取支付类型
			request.getPayType(); break;

		case GET_PAY_INFO: // 获取支付码
			request.getPayInfo(msg.arg1); break;

		case HANDLE_PAY_TYPE: // 处理支付类型
			handlePayType((JSONObject) msg.obj); break;

		case HANDLE_PAY_INFO: // 处理支付码
			// Either value blocks the later SDK-error fallback for this purchase.
			if (msg.arg2 == 1027 || msg.arg1 == 33) {
				remind = true;
			}
			handlePayInfo(msg.arg1, (JSONObject) msg.obj); break;

		case PAY_SMS_SEND: // 短代支付
			new PaySMSHelper(context, msg.arg1, (JSONObject) msg.obj, this, payCallback).pay(); break;

		case PAY_SMS_BIND: // 短代支付前中间过程
			// Skips the confirmation for the pay code fetched next; handlePayInfo clears the flag
			// again.
			shown = true;
			request.getPayInfo(msg.arg1); break;
			
		case PAY_SMS_ERROR: // 短代支付异常
			remind = true;
			// An SMS failure, or a cancelled SMS dialog, retries with the carrier's pay type.
			request.getPayInfo(ZenDefine.payTypeByCarrier); break;

		case PAY_SDK_ERROR: // 第三方支付异常
			int failedPayType = msg.arg1;
			// Example: a failed type 5 with AppConfig.payType 17 and remind false retries with 17.
			// A failure of 17 itself, or any failure after remind is set, shows msg.obj as a toast
			// when it is not empty.
			if(failedPayType != AppConfig.payType && !remind){
				request.getPayInfo(AppConfig.payType);
			} else {
				if(msg.obj != null && !TextUtils.isEmpty((String) msg.obj))
					BaseHelper.showToast((String) msg.obj);
			}
			break;

		default: break;
		}
	}

	/**
	 * 处理支付方式
	 * 
	 * @param json
	 */
	private void handlePayType(final JSONObject json) {
		// Reads payType, carrier, payStyle and popType. SMS (payStyle 1) and custom-skin type 33
		// go straight to fetching the pay code; other types may switch to AppConfig.payType and
		// offer either a two-choice dialog or a single confirmation.
		int payType = json.optInt("payType");
		payCallback.setPayType(payType);
		ZenDefine.setCarrier(json.optString("carrier"));

		// 修改弹窗类型
		boolean isSmsPay = json.optInt("payStyle") == 1;
		boolean isMMPay = isMMPayCustom(payType);
		dialogType = json.optInt("popType");
		
		// 非短代支付
		if (!isSmsPay && !isMMPay) {
			// 当前支付方式没有提示语
			ui.setSMSTips(null);
			// 使用第三方支付
			if (AppConfig.isThirdPay) {
				// With third-party pay enabled, the configured SDK type replaces the server's pay
				// type.
				payType = AppConfig.payType;
				payCallback.setPayType(payType);
			}

			final int sdkType = AppConfig.payType;
			final int carrierType = ZenDefine.payTypeByCarrier;
			
			// When the carrier and SDK types differ and the SDK type is not 1, the user picks
			// between them; without UI the carrier type is used.
			if (carrierType != sdkType && sdkType != 1) {
				if (payInfo.isShowUi()) {
					showTwoPayDialog(sdkType, carrierType);
				} else {
					request.getPayInfo(carrierType, json);
				}
			} else {
				if (payInfo.isShowUi()) {
					final int finalPayType = payType;
					DialogInterface.OnClickListener payListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							request.getPayInfo(finalPayType, json);
						}
					};
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling reports an SDK error for the chosen type, so the
							// PAY_SDK_ERROR fallback can run.
							sendMessage(obtainMessage(PAY_SDK_ERROR, finalPayType, 0));
						}
					};
					// showPayDialog returns false only for scene 3 without showAlways; then the
					// pay code is fetched without asking.
					if (showPayDialog(payListener, cancelListener, false))
						return;
				}
				request.getPayInfo(payType, json);
			}
			return;
		}

		request.getPayInfo(payType, json);
	}

	/**
	 * 检查是否移动MM支付的话费支付
	 * 
	 * @param payType
	 *            支付方式
	 * @return
	 */
	private boolean isMMPayCustom(int payType) {
		// True only for pay type 33: mmpayCustomSkin decides when AppConfig.sdkType is 1, and
		// thirdCustomSkin decides otherwise.
		boolean result = false;
		if (payType == 33) {
			if (AppConfig.sdkType == 1)
				result = AppConfig.mmpayCustomSkin;
			else
				result = AppConfig.thirdCustomSkin;
		}
		return result;
	}

	/**
	 * 处理支付信息
	 * 
	 * @param payType
	 * @param json
	 */
	private void handlePayInfo(final int payType, final JSONObject json) {
		final boolean isSMSPay = json.optBoolean("smsFlag");
		
		if (isSMSPay) {
			boolean noTips = false;
			// Each flag pairs a popType with pay scenes: popType 2 skips the dialog outside scene
			// 3, popType 3 only in scene 3, popType 4 in every scene, 5 in scene 1, 6 in scene 2.
			boolean fastBuyNoTips = (dialogType==2 && payInfo.getPayScene()!=3);
			boolean marketNoTips = (dialogType==3 && payInfo.getPayScene()==3);
			boolean bothNoTips = (dialogType==4);
			boolean lobbyNoTips = (dialogType==5 && payInfo.getPayScene()==1);
			boolean notifyNoTips = (dialogType==6 && payInfo.getPayScene()==2);
			
			if(fastBuyNoTips||marketNoTips||bothNoTips||lobbyNoTips||notifyNoTips){
				noTips = true;
			}
			
			String tips = json.optString("msg");
			ui.setSMSTips(tips);
			// The dialog appears only when no skip rule applies, PAY_SMS_BIND did not set shown,
			// and the purchase allows UI; otherwise shown is reset and the SMS is sent at once.
			if(!noTips && !shown && payInfo.isShowUi()){
				DialogInterface.OnClickListener payListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendMessage(obtainMessage(PayHandler.PAY_SMS_SEND, payType, 0, json));
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						sendEmptyMessage(PayHandler.PAY_SMS_ERROR);
					}
				};
				showPayDialog(payListener, cancelListener, true);
			} else{
				shown = false;
				sendMessage(obtainMessage(PayHandler.PAY_SMS_SEND, payType, 0, json));
			}
		} else { // 非短代支付
			// 针对移动MM第三方支付加入提示语
			if(isMMPayCustom(payType)){
				// pay_code_tips is formatted with the UI description, placed after any existing
				// pay description, and written back to payInfo before the SDK call.
				String payTips = String.format(context.getString(R.string.pay_code_tips), ui.description);
				String payDescription = payInfo.getPayDescription();
				if (!TextUtils.isEmpty(payDescription))
					payTips = payDescription + payTips;
				payInfo.setPayDescription(payTips);
			}
			ThirdPartySdk.getInstance().pay(context, payType, payInfo, payCallback, json);
		}
	}

	/**
	 * 显示第三方支付弹窗
	 * 
	 * @param payListener
	 * @param cancelListener
	 * @param showAlways
	 *            总是显示弹窗
	 */
	private boolean showPayDialog(DialogInterface.OnClickListener payListener,
			DialogInterface.OnCancelListener cancelListener, boolean showAlways) {
		// Returns whether a dialog now owns the rest of the flow; the caller fetches the pay code
		// itself only on false.
		boolean handle = true;
		View.OnClickListener payMoreListener = null;
		// When the SDK type is 1, the lobby dialog gets an extra action that calls the SDK
		// directly with no order JSON.
		if (AppConfig.payType == 1) {
			payMoreListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ThirdPartySdk.getInstance().pay(context, AppConfig.payType, payInfo, payCallback, null);
				}
			};
		}
		
		switch (payInfo.getPayScene()) {
		case 1: // 大厅
			ui.showLobbyPayDialog(payListener, payMoreListener);
			break;
		case 2: // 游戏浮标
			// Scene 2 shows the notify dialog unless the server's popType or the purchase's own
			// dialogType is 1; in that case it shows the lobby dialog without the extra action.
			if(dialogType!=1 && payInfo.dialogType!=1){
				ui.showNotifyPayDialog(payListener, cancelListener);
			}else{
				ui.showLobbyPayDialog(payListener, null);
			}
			break;
		case 3: // 营销场景
			if (showAlways) {
				ui.showNotifyPayDialog(payListener, cancelListener);
			} else{
				handle = false;
			}
			break;
		}
		
		return handle;
	}

	/**
	 * 显示两条支付提示弹窗
	 * 
	 * @param sdkType
	 * @param carrierType
	 */
	private void showTwoPayDialog(final int sdkType, final int carrierType) {
		// Set so that an SDK failure after this choice shows a toast instead of falling back
		// again.
		remind = true;
		DialogInterface.OnClickListener payListener1 = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				request.getPayInfo(carrierType);
			}
		};
		DialogInterface.OnClickListener payListener2 = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				request.getPayInfo(sdkType);
			}
		};
		// Types other than 46, 17 and 22 keep the generic SDK label.
		int sdkText = R.string.pay_sdk;
		switch (sdkType) {
		case 46: // 安智支付
			sdkText = R.string.pay_anzhi_sdk;
			break;
		case 17: // 华为支付
			sdkText = R.string.pay_huawei_sdk;
			break;

		case 22: // OPPO支付
			sdkText = R.string.pay_oppo_sdk;
			break;

		default:
			break;
		}
		ui.showTwoPayDialog(R.string.pay_carrier, sdkText, payListener1, payListener2);
	}
}
