/*
 * Exposes static entry points that native game code calls through JNI, and declares the native
 * callbacks for login, payment and events. action is the generic dispatcher: it maps an integer
 * flag to a method name and invokes the public static one-String method of that name here by
 * reflection, which is why most methods take a String even when they don't read it. setContext and
 * setHandler must run first, since mContext and mHandler are read by the UI, exit, payment and
 * side-menu methods. Login and payment build callbacks that turn SDK event codes into native
 * callbacks or PayHandler messages.
 */
package com.lannoria.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.lannoria.dialog.DialogHelper;
import com.lannoria.dialog.ZenWebDialog;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.common.ZenCallback;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.ZenDefine;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.platform.ttgame.EmbedWebView;
import com.lannoria.platform.ttgame.PayHandler;
import com.lannoria.platform.ttgame.ad.AdHelper;
import com.lannoria.platform.ttgame.update.DeltaPathUtil;
import com.lannoria.platform.ttgame.update.UpdateHelper;
import com.lannoria.platform.ttgame.update.UpdateVersionControl;
import com.lannoria.plugin.R;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联运平台与Lua交互时的AndroidJni主类
 */
public class LannoRiaPlatformJNI {

	static Context mContext;
	private static Handler mHandler;

	public static void setContext(Context context) {
		mContext = context;
		
		// 读取配置属性
		ZenDefine.readProperties(context);
	}
	
	/**
	 * Receives the side-menu and exit messages sent by exitGame, fadeSilingmenu and benefitBroken;
	 * benefitBroken does nothing while this is null.
	 */
	public static void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * 开启登录界面
	 */
	public static void login(final boolean withSplash) {
		AppConfig.isLannoRia = true;

		LannoRiaPlatform platform = LannoRiaPlatform.getInstance();
		ZenCallback loginCallback = new ZenCallback() {
			@Override
			public void onFinished(int eventCode, String msg) {
				// Only 1012 counts as success and reaches native code with code 1. A failed splash
				// login retries once as login(false), which takes the switchAccount branch; a
				// failure on that branch sends nothing to native code.
				if (eventCode == 1012) {
					onLoginBack(1, msg);
				} else if (withSplash) {
					// 自动登录失败时改为切换账号登录
					login(false);
				}
			}
		};
		
		// login(true) goes through LannoRiaPlatform.login, which may answer 1012 at once from
		// cached user info without reaching the SDK.
		if (withSplash) {
			platform.login(mContext, loginCallback);
		} else {
			platform.switchAccount(mContext, loginCallback);
		}
	}

	/**
	 * 登出，true时取消自动登录
	 */
	public static void logout(final boolean forceLogout) {
	}

	/**
	 * 支付
	 */
	public static void pay(final String payInfo) {
		ZenBuyInfo zenPayInfo = new ZenBuyInfo(payInfo);
		// Plain string payments are market payments; showFastBuy and payDirect set other options
		// before calling the overload below.
		zenPayInfo.setPayScene(ZenBuyInfo.MARKET_PAY);
		pay(zenPayInfo, payInfo);
	}

	/**
	 * 支付
	 */
	public static void pay(final ZenBuyInfo zenBuyInfo, final String payInfo) {
		// The pay sign comes from native code through onEvent(101, "") and is stored before
		// PayHandler is built around zenBuyInfo.
		zenBuyInfo.setPaySign(onEvent(101, ""));
		final PayHandler payHandler = new PayHandler(mContext, zenBuyInfo);
		PayCallback payCallback = new PayCallback() {
			@Override
			public void onFinished(int eventCode, int payType, String msg) {
				// Event codes from the purchase flow: 1021 shows the sending dialog for pay types
				// 33 and 12 only; 1022 and 1023 both become PAY_SDK_ERROR with arg2 1023; 1027
				// parses msg as JSON for HANDLE_PAY_INFO; 1026 starts a new market payment with
				// msg as its pay info string; any other code is dropped.
				switch (eventCode) {
				case 1021:
					// 显示发送提示UI
					if (payType == 33 || payType == 12) {
						DialogHelper.showDialog(LannoRiaPlatformJNI.mContext, mContext.getString(R.string.pay_send));
					}
					break;
				case 1022:
				case 1023: {
					Message message = payHandler.obtainMessage(PayHandler.PAY_SDK_ERROR, payType, 1023, msg);
					payHandler.sendMessage(message);
					break;
				}
				case 1027: {
					JSONObject smsInfo = BaseHelper.string2JSON(msg);
					Message message = payHandler.obtainMessage(PayHandler.HANDLE_PAY_INFO, payType, 1027, smsInfo);
					payHandler.sendMessage(message);
					break;
				}
				case 1026:
					LannoRiaPlatformJNI.pay(msg);
					break;
				default:
					break;
				}
			}
		};
		
		// The callback is attached first, and then the GET_PAY_TYPE message is queued; within this
		// method, that message is what starts the payment.
		payHandler.setPayCallback(payCallback);
		payHandler.sendEmptyMessage(PayHandler.GET_PAY_TYPE);
	}

	/**
	 * 应用更新
	 */
	public static void update(final String updateUrl, final int gameId) {
	}

	/**
	 * 执行Java方法
	 * 
	 * @param flag 执行不同方法的标志
	 * @param value 参数
	 * @return 方法返回的字符串，失败时为空串
	 */
	public static String action(int flag, String value) {
		// Example: if ZenDefine maps the flag to "getWifiStatus", the call returns "1" or "0"; a
		// flag with no mapping returns "" without any reflection.
		String methodName = ZenDefine.getResult(flag);
		String result = "";
		if(methodName == null) {
			return result;
		}
		
		Class<?>[] parType = new Class<?>[] { String.class };
		Object[] parVal = new Object[] { value };

		try {
			Class<?> clazz = Class.forName("com.lannoria.platform.LannoRiaPlatformJNI");
			Method method = clazz.getMethod(methodName, parType);

			// The receiver argument is ignored for static methods. Void targets return null, so
			// they fall through to the empty string, as do other non-String results, missing
			// methods and any exception, which is only logged.
			Object ret = method.invoke(clazz, parVal);
			if (ret instanceof String) {
				return (String) ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 剪切板
	 */
	public static void setClipboard(String str) {
		BaseHelper.setClipboard(str);
	}
	
	/**
	 * webview 展示部分页面
	 */
	public static void showWebview(final String url) {
		BaseHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				PayCallback payCallback = new PayCallback() {
					@Override
					public void onFinished(int eventCode, int payType, String msg) {
						if(eventCode == 1026) {
							LannoRiaPlatformJNI.pay(msg);
						}
					}
				};

				ZenWebDialog webDialog = new ZenWebDialog(mContext, url);
				webDialog.setPayCallback(payCallback);
				webDialog.show();
			}
		});
	}
	
	/**
	 * 手机震动
	 */
	public static void vibrate(String unused) {
		BaseHelper.vibrate();
	}

	/**
	 * 显示Toast
	 */
	public static void showToast(String msg) {
		BaseHelper.showToast(msg);
	}
	
	/**
	 * 退出游戏，参数为1或0
	 */
	public static void exitGame(String strExitCode) {
		try {
			int exitCode = Integer.parseInt(strExitCode);
			// Only exit code 1 finishes the Activity directly, which needs mContext to be an
			// Activity. Any other number, or text that fails to parse such as "abc", asks the SDK
			// to exit with confirmation; when the SDK returns false, EXIT_WITH_SHOW_SLIDING_MENU
			// is sent to mHandler instead.
			if (exitCode == 1) {
				((Activity) mContext).finish();
				return;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		boolean ret = LannoRiaPlatform.getInstance().exit(mContext, true);
		if(!ret) {
			mHandler.sendEmptyMessage(ZenDefine.EXIT_WITH_SHOW_SLIDING_MENU);
		}
	}
	
	/**
	 * 获取当前时间戳（毫秒）
	 */
	public static String getDate(String args) {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * 获取当前时间
	 */
	public static String getTime(String args) {
		// Uses the default locale's time style, so the text depends on device settings.
		DateFormat format = DateFormat.getTimeInstance();
		return format.format(new Date());
	}

	/**
	 * 获取当前游戏版本
	 */
	public static String getVersionName(String args) {
		return AppConfig.gameVersion;
	}
	
	/**
	 * 获取IMEI
	 */
	public static String getIMEI(String args) {
		return AppConfig.imei;
	}
	
	/**
	 * 获取渠道
	 */
	public static String getChannel(String args) {
		return AppConfig.channel;
	}
	
	/**
	 * 跳转该URL始终打开浏览器
	 */
	public static void gotoBrowsers(String url) {
		BaseHelper.gotoBrowsers(url);
	}
	
	/**
	 * 获取网络连接状态
	 */
	public static String getConnectedStatus(String args) {
		String status = "";
		// Returns "connected" or an empty string; there is no distinct text for the offline case.
		if (BaseHelper.isConnected()) {
			status = "connected";
		}
		
		return status;
	}

	/**
	 * 检测新版本
	 */
	public static void checkUpdate(String args) {
		UpdateHelper updateHelper = new UpdateHelper(mContext);
		updateHelper.checkUpdateApk(false);
	}
	
	/**
	 * 通知后台支付状态
	 */
	@Deprecated
	public static void notifyPay(String args) {
	}
	
	/**
	 * 更多游戏
	 */
	public static void moreGames(String url) {
		BaseHelper.gotoBrowsers(url);
	}
	
	/**
	 * 显示"关于游戏"对话框
	 */
	public static void aboutGame(String str) {
		// The dialog appears only for SDK type 32; every other type does nothing. The app name
		// fills the about string's format, and then the contact string is appended.
		if(AppConfig.sdkType == 32) {
			String aboutText = String.format(mContext.getString(R.string.about_company_zzy), 
					BaseHelper.getAppName());
			String phone = mContext.getString(R.string.contact_us);
			aboutText += phone;
			DialogHelper.showDialog(mContext, aboutText);
		}
	}
	
	/**
	 * 音效开关标志
	 */
	public static String getMusicEnabled(String args){
		// The mapping is the inverse of the flag: true gives "0" and false gives "1".
		return ZenDefine.isMusicEnabled ? "0" : "1";
	}
	
	@Deprecated
	public static void showBindMobile(String arg){
	}
	
	/**
	 * 获取手机操作系统版本
	 */
	public static String getMobileOSVer(String args) {
		return BaseHelper.getOSVer();
	}
	
	/**
	 * 获取屏幕分辨率
	 */
	public static String getMobileResolution(String args) {
		return BaseHelper.getScreenResolution();
	}
	
	/**
	 * 获取无线联网连接状态("1"或者"0")
	 */
	public static String getWifiStatus(String args) {
		return BaseHelper.isWifiConnect() ? "1" : "0";
	}
	
	/**
	 * 添加统计事件（不带参数）
	 */
	public static void mobClickAgent(String args) {
		MobclickAgent.onEvent(BaseHelper.getContext(), args);
	}

	/**
	 * 快速支付
	 */
	public static void showFastBuy(String payInfo) {
		ZenBuyInfo zenPayInfo = new ZenBuyInfo(payInfo);
		// A payDescription of exactly "1" marks a lobby purchase and is cleared afterward; any
		// other value, including empty, makes it a notify payment.
		if("1".equals(zenPayInfo.getPayDescription())) {
			zenPayInfo.setPayScene(ZenBuyInfo.LOBBY_PAY);
			zenPayInfo.setPayDescription("");
		} else {
			zenPayInfo.setPayScene(ZenBuyInfo.NOTIFY_PAY);
		}
		pay(zenPayInfo, payInfo);
	}
	
	/**
	 * 直发支付
	 */
	public static void payDirect(String payInfo) {
		ZenBuyInfo zenPayInfo = new ZenBuyInfo(payInfo);
		// Only the UI flag changes here; the pay scene is left as ZenBuyInfo sets it.
		zenPayInfo.setShowUi(false);
		pay(zenPayInfo, payInfo);
	}
	
	/**
	 * 获取启动器类型
	 */
	public static String getLauncherType(String args) {
		return String.valueOf(ZenDefine.launcherType);
	}
	
	/**
	 * 获取差分Assets路径
	 */
	public static String getAssetsPath(String args) {
		// The path follows the version that UpdateVersionControl currently reports for this game,
		// so it changes when that version changes.
		return DeltaPathUtil.getAssetsPath(AppConfig.gameId, UpdateVersionControl.getNowVersion(AppConfig.gameId));
	}
	
	/**
	 * 获取登录信息，没有时返回传入的参数
	 */
	public static String getLoginInfo(String type) {
		// Example: getLoginInfo("none") returns "none" when there is no user info, and otherwise
		// returns the user info JSON text.
		String result = type;
		JSONObject jsonObject = ZenUserInfo.getInstance().getJsonUserInfo();
		if(jsonObject != null) {
			result = jsonObject.toString();
		}
		return result;
	}
	
	/**
	 * 弹出webview
	 */
	public static void popWebview(String jsonUrl) {
		// popWebview and embedWebview differ only in the mode number they pass to
		// showEmbedWebView.
		EmbedWebView.showEmbedWebView(mContext, 29, jsonUrl);
	}
	
	/**
	 * 嵌入webview
	 */
	public static void embedWebview(String jsonUrl) {
		EmbedWebView.showEmbedWebView(mContext, 34, jsonUrl);
	}
	
	/**
	 * 获取设备名称
	 */
	public static String getDeviceName(String args) {
		return AppConfig.deviceName;
	}
	
	/**
	 * 隐藏或显示侧边栏
	 */
	public static void fadeSilingmenu(String visibleFlag) {
		// "1", case-insensitive, locks the side menu's sliding; any other value lets it slide again.
		if ("1".equalsIgnoreCase(visibleFlag)) {
			mHandler.sendEmptyMessage(ZenDefine.REJECT_FADE_SLIDING_MENU);
		} else {
			mHandler.sendEmptyMessage(ZenDefine.RESUME_FADE_SLIDING_MENU);
		}
	}
	
	/**
	 * 效益推广
	 */
	public static void benefitPromotion(String benefitInfo) {
		JSONObject jsonObject = BaseHelper.string2JSON(benefitInfo);
		// Any ret other than 1 is ignored. Only the first entry of recArr is used: its download
		// URL opens in the browser when non-empty, then an ad entry request is made with 15, and
		// its Runnable calls bonusAdMobileEntry with recgameid.
		int ret = jsonObject.optInt("ret");
		if (ret == 1) {
			try {
				JSONArray array = jsonObject.optJSONArray("recArr");
				jsonObject = (JSONObject) array.get(0);
				final String gameId = jsonObject.optString("recgameid");
				String downloadUrl = jsonObject.optString("downloadurl");

				if (!TextUtils.isEmpty(downloadUrl)) {
					BaseHelper.gotoBrowsers(downloadUrl);
				}

				AdHelper.requestAdMobileEntry(15, new Runnable() {
					@Override
					public void run() {
						AdHelper.bonusAdMobileEntry(gameId);
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 展示广告对话框
	 */
	public static void benefitBroken(String args) {
		// Nothing happens until setHandler has been called; the ad dialog is then built on the
		// main thread and given mHandler.
		if (mHandler != null) {
			BaseHelper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					AdHelper.showAdDialog(mContext, mHandler);
				}
			});
		}
	}
	
	/**
	 * 支持复合事件的统计接口
	 */
	public static void mobClickAgentCount(String args) {
		JSONObject jsonObject = BaseHelper.string2JSON(args);
		// Example: {"type":1,"key":"e","value":[{"key":"a","value":"1"}]} logs event e with a=1;
		// type 0 logs e alone; other types log nothing. When a key repeats in value, the last
		// entry wins.
		int type = jsonObject.optInt("type");
		String eventId = jsonObject.optString("key");

		if (type == 1) {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			JSONArray array = jsonObject.optJSONArray("value");

			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.optJSONObject(i);
				String key = object.optString("key");
				String value = object.optString("value");
				hashMap.put(key, value);
			}
			MobclickAgent.onEvent(BaseHelper.getContext(), eventId, hashMap);
		} else if (type == 0) {
			MobclickAgent.onEvent(BaseHelper.getContext(), eventId);
		}
	}
	
	/**
	 * 回调登录的JNI接口
	 */
	public native static void onLoginBack(int code, String result);
	
	/**
	 * 回调支付的JNI接口
	 */
	public native static void onPayBack(int code, String result);
	
	/**
	 * 统计事件
	 */
	public native static String onEvent(int type, String result);

}
