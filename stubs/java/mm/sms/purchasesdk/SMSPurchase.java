/*
 * Stand-in for the China Mobile MM SMS billing SDK (mm.sms.purchasesdk.SMSPurchase). No SMS is sent:
 * smsInit answers INIT_OK once setAppInfo gave an app id and key (else INIT_FAILED); smsOrder answers
 * UNPAID unless a test has called setPaidForTest(true), then ORDER_OK with the pay code and a new trade id.
 * Every answer comes on the main thread through a Handler, as the SDK's do.
 */
package mm.sms.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * 短信计费
 */
public class SMSPurchase {

	private static final String TAG = "SMSPurchase";

	/** 初始化成功 */
	public static final int INIT_OK = 100;
	/** 初始化失败: 缺少appId或appKey */
	public static final int INIT_FAILED = 101;
	/** 订购成功 */
	public static final int ORDER_OK = 1001;
	/** 未付费 */
	public static final int UNPAID = 1201;
	/** 未初始化就订购 */
	public static final int NOT_INIT = 1202;

	private static SMSPurchase sInstance;
	private static volatile boolean sPaid = false;
	private static int sTradeSeq = 0;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mAppId;
	private String mAppKey;
	private boolean mInited = false;

	public static synchronized SMSPurchase getInstance() {
		if (sInstance == null) {
			sInstance = new SMSPurchase();
		}
		return sInstance;
	}

	/**
	 * 仅供测试: true时订购按已付费应答
	 */
	public static void setPaidForTest(boolean paid) {
		sPaid = paid;
	}

	public void setAppInfo(String appId, String appKey, int type) {
		mAppId = appId;
		mAppKey = appKey;
		Log.d(TAG, "setAppInfo appId=" + appId + " type=" + type);
	}

	public void smsInit(Context context, final OnSMSPurchaseListener listener) {
		mInited = !TextUtils.isEmpty(mAppId) && !TextUtils.isEmpty(mAppKey);
		final int code = mInited ? INIT_OK : INIT_FAILED;
		Log.d(TAG, "smsInit " + context.getPackageName() + " -> " + getReason(code));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onInitFinish(code);
			}
		});
	}

	public void smsOrder(Context context, String payCode, final OnSMSPurchaseListener listener, String userData) {
		final int code;
		final HashMap<String, String> result;
		if (!mInited) {
			code = NOT_INIT;
			result = null;
		} else if (sPaid) {
			code = ORDER_OK;
			result = new HashMap<String, String>();
			result.put("Paycode", payCode);
			result.put("TradeID", newTradeId());
		} else {
			code = UNPAID;
			result = null;
		}
		Log.d(TAG, "smsOrder payCode=" + payCode + " userData=" + userData + " text="
				+ mm.sms.purchasesdk.e.a.getCustom() + " skin=" + mm.sms.purchasesdk.e.r.t
				+ " -> " + getReason(code));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBillingFinish(code, result);
			}
		});
	}

	private synchronized String newTradeId() {
		sTradeSeq++;
		return mAppId + System.currentTimeMillis() + String.format("%04d", sTradeSeq);
	}

	/**
	 * 结果码的说明
	 */
	public static String getReason(int code) {
		switch (code) {
		case INIT_OK:
			return "初始化成功";
		case INIT_FAILED:
			return "初始化失败：缺少appId或appKey";
		case ORDER_OK:
			return "订购成功";
		case UNPAID:
			return "未付费";
		case NOT_INIT:
			return "未初始化";
		default:
			return "未知错误(" + code + ")";
		}
	}
}
