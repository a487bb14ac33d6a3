/*
 * Adapts platform calls to whichever third-party SDK is active, as a lazily created singleton over
 * ThirdSdkAdapter. Init first fetches SDK config from the config server, then runs InitRequest in
 * both outcomes: on success after applying the returned JSON to AppConfig, and on error with the
 * config already held. Login, account switching, init, pay, update and exit are forwarded by
 * reflection through ThirdPartyHelper, selected by AppConfig.sdkType, except init and pay, which
 * use their own type arguments. Lifecycle hooks run the adapter's handling first, then
 * ThirdPartyHelper's lifecycle dispatch, which is given no SDK type.
 */
package com.lannoria.platform;

import android.content.Context;
import android.content.Intent;

import com.lannoria.platform.adapter.ThirdSdkAdapter;
import com.lannoria.platform.common.JsonRequestListener;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.common.ZenCallback;
import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.common.net.NetworkParameters;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.NetworkConfig;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.platform.init.InitRequest;
import com.lannoria.platform.purchase.PurchaseRequest;

import org.json.JSONObject;

/**
 * 第三方SDK工具类
 */
public class ThirdPartySdk extends ThirdSdkAdapter {

	private static ThirdPartySdk sInstance;
	
	public static synchronized ThirdPartySdk getInstance() {
		if(sInstance == null) {
			sInstance = new ThirdPartySdk();
		}
		return sInstance;
	}
	
	public void requestInitServer(final Context context, final ZenCallback onInitCallback) {
		JsonRequestListener requestListener = new JsonRequestListener() {
			@Override
			public void onFinished(JSONObject json) {
				AppConfig.initSdkConfig(json);
				new InitRequest(context, onInitCallback).initSdkInfo();
			}
			
			@Override
			public void onError(String msg) {
				// A failed config request does not block startup; init goes on with the values
				// AppConfig already holds.
				new InitRequest(context, onInitCallback).initSdkInfo();
			}
		};
		
		NetworkParameters params = new NetworkParameters();
		params.add("gameId", AppConfig.gameId);
		params.add("version", AppConfig.gameVersion);
		params.add("channel", AppConfig.channel);
		// The config request is keyed by gameId, version and channel, so AppConfig must be
		// populated (see LannoRiaPlatform.setContext) before init is called.
		AsyncZenRunner.request(NetworkConfig.SDK_CONFIG_SERVER, params, "GET", requestListener);
	}
	
	public void requestPayServer(Context context, ZenBuyInfo payInfo, PayCallback payCallback) {
		PurchaseRequest purchaseRequest = new PurchaseRequest(context, payInfo, payCallback);
		// payCallback is handed to PurchaseRequest together with the pay info, and the lookup is
		// made for the current SDK type.
		purchaseRequest.getPayInfo(AppConfig.sdkType);
	}
	
	@Override
	public void init(Context context, int sdkType, ZenCallback initCallback, JSONObject jsonObject) {
		String methodName = "init";
		Class<?>[] parType = new Class<?>[]{Context.class, int.class, ZenCallback.class, JSONObject.class};
		Object[] parVal = new Object[]{context, sdkType, initCallback, jsonObject};
		// The Class array declares the primitive int so that a method declared with int matches,
		// while the Object array carries sdkType boxed.
		ThirdPartyHelper.invokeThirdSdkMethod(sdkType, methodName, parType, parVal);
	}

	@Override
	public void logout(Context context, ZenCallback logoutCallback) {
	}

	@Override
	public void pay(Context context, int payType, ZenBuyInfo payInfo, PayCallback payCallback, JSONObject jsonObject) {
		String methodName = "pay";
		Class<?>[] parType = new Class<?>[]{Context.class, int.class, ZenBuyInfo.class, PayCallback.class, JSONObject.class};
		Object[] parVal = new Object[]{context, payType, payInfo, payCallback, jsonObject};
		// Dispatch is keyed by the payType argument rather than AppConfig.sdkType, so the pay type
		// chosen for this purchase selects the target.
		ThirdPartyHelper.invokeThirdSdkMethod(payType, methodName, parType, parVal);
	}

	@Override
	public void login(Context context, ZenCallback loginCallback) {
		String methodName = "login";
		Class<?>[] parType = new Class<?>[]{Context.class, ZenCallback.class};
		Object[] parVal = new Object[]{context, loginCallback};
		ThirdPartyHelper.invokeThirdSdkMethod(AppConfig.sdkType, methodName, parType, parVal);
	}

	@Override
	public void switchAccount(Context context, ZenCallback switchAccountCallback) {
		// The loading indicator shown here is hidden in onPause or when the window gains focus.
		BaseHelper.showLoading(context);
		String methodName = "switchAccount";
		Class<?>[] parType = new Class<?>[]{Context.class, ZenCallback.class};
		Object[] parVal = new Object[]{context, switchAccountCallback};
		ThirdPartyHelper.invokeThirdSdkMethod(AppConfig.sdkType, methodName, parType, parVal);
	}

	@Override
	public boolean update(Context context) {
		// Uses the context-only overload of invokeThirdSdkMethod; any non-Boolean result,
		// including null, counts as false.
		Object obj = ThirdPartyHelper.invokeThirdSdkMethod(context, AppConfig.sdkType, "update");
		return obj instanceof Boolean ? (Boolean) obj : false;
	}
	
	@Override
	public boolean exit(Context context, boolean confirm) {
		String methodName = "exit";
		Class<?>[] parType = new Class<?>[]{Context.class, boolean.class};
		Object[] parVal = new Object[]{context, confirm};
		Object obj = ThirdPartyHelper.invokeThirdSdkMethod(AppConfig.sdkType, methodName, parType, parVal);
		
		// False is returned unless the SDK returns Boolean true. LannoRiaPlatformJNI.exitGame then
		// falls back to its own exit handling.
		return obj instanceof Boolean ? (Boolean) obj : false;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Only gaining focus hides the loading indicator; losing focus leaves it showing.
		if(hasFocus) {
			BaseHelper.hideLoading();
		}
		
		String methodName = "onWindowFocusChanged";
		Class<?>[] parType = new Class<?>[]{boolean.class};
		Object[] parVal = new Object[]{hasFocus};
		ThirdPartyHelper.invokeThirdSdkLifeCycleMethod(methodName, parType, parVal);
	}
	
	@Override
	public void onResume() {
		// In each lifecycle hook the adapter's own handling runs before the SDK's method of the
		// same name.
		super.onResume();
		
		String methodName = "onResume";
		ThirdPartyHelper.invokeThirdSdkLifeCycleMethod(methodName);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		BaseHelper.hideLoading();
	
		String methodName = "onPause";
		ThirdPartyHelper.invokeThirdSdkLifeCycleMethod(methodName);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		String methodName = "onStop";
		ThirdPartyHelper.invokeThirdSdkLifeCycleMethod(methodName);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		String methodName = "onDestroy";
		ThirdPartyHelper.invokeThirdSdkLifeCycleMethod(methodName);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		String methodName = "onNewIntent";
		Class<?>[] parType = new Class<?>[]{Intent.class};
		Object[] parVal = new Object[]{intent};
		ThirdPartyHelper.invokeThirdSdkLifeCycleMethod(methodName, parType, parVal);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		String methodName = "onActivityResult";
		Class<?>[] parType = new Class<?>[]{int.class, int.class, Intent.class};
		Object[] parVal = new Object[]{requestCode, resultCode, data};
		ThirdPartyHelper.invokeThirdSdkLifeCycleMethod(methodName, parType, parVal);
	}

}
