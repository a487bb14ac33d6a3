/*
 * Acts as this SDK's adapter behind ThirdSdkAdapter and is reached through a lazily created
 * singleton. login sends stored or guest credentials to the mobile login server. Its response, and
 * any response passed in by other code, goes through onLoginBack, which adds device and channel
 * fields, stores the user info and reports to the saved loginCallback. pay opens a PayWebDialog on
 * a URL that is either built from the purchase or taken from the order. exit asks the other
 * configured SDKs by reflection, and the lifecycle hooks forward to MenuHelper.
 */
package com.lannoria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.ThirdPartyHelper;
import com.lannoria.platform.adapter.ThirdSdkAdapter;
import com.lannoria.platform.common.JsonRequestListener;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.common.ZenCallback;
import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.common.net.NetworkHelper;
import com.lannoria.platform.common.net.NetworkParameters;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.NetworkConfig;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.platform.purchase.PurchaseRequest;
import com.lannoria.sdk.config.SdkConfig;
import com.lannoria.util.PreferencesSdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartySdk extends ThirdSdkAdapter {
    /**
     * Created on the first getInstance call; the synchronized getter keeps two threads from
     * creating separate instances.
     */
    private static ThirdPartySdk sInstance;
    /**
     * Set by login and switchAccount and read by onLoginBack, so it always holds the callback from
     * the most recent of those two calls.
     */
    private ZenCallback loginCallback;

    public static synchronized ThirdPartySdk getInstance() {
        if (sInstance == null) {
            sInstance = new ThirdPartySdk();
        }
        return sInstance;
    }

    public ZenCallback getLoginCallback() {
        return this.loginCallback;
    }

    public void setLoginCallback(ZenCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void init(Context context, int sdkType, ZenCallback callback, JSONObject config) {
        // Properties and user info are loaded before completion is reported, and the callback runs
        // synchronously inside init.
        SdkConfig.readProperties(context);
        LoginHelper.copyUserInfo();
        callback.onFinished(1011, "");
    }

    @Override
    public void login(final Context context, ZenCallback callback) {
        setLoginCallback(callback);
        PreferencesSdkUtils sp = PreferencesSdkUtils.getInstance();
        // With no stored preferences this is a guest login with empty credentials.
        Boolean guestMode = sp.getBoolean("is_guest", true);
        String username = sp.getString("recent_account", "");
        String password = sp.getString("recent_password", "");
        NetworkParameters params = LoginHelper.getLoginParams(guestMode, username, password);
        JsonRequestListener listener = new JsonRequestListener(callback) {
            @Override
            public void onError(String message) {
            }

            @Override
            public void onFinished(JSONObject jo) {
                // The guest flag is read again when the response arrives, so a change made while
                // the request was in flight decides whether credentials are saved.
                boolean isGuest = PreferencesSdkUtils.getInstance().getBoolean("is_guest", true);
                if (isGuest) {
                    // a guest login returns the generated credentials, keep them for later logins
                    String guestAccount = jo.optString("username");
                    String guestPassword = jo.optString("password");
                    AccountHelper.saveRecentLogin(guestAccount, guestPassword, false);
                    LoginHelper.saveAccounts(guestAccount, guestPassword);
                }
                // The floating menu is shown before the result reaches the game callback.
                MenuHelper.getInstance().showFloatingView(context);
                ThirdPartySdk.this.onLoginBack(context, jo);
            }
        };
        AsyncZenRunner.request(NetworkConfig.MOBILE_LOGIN_SERVER, params, "POST", listener);
    }

    public void onLoginBack(Context context, JSONObject jo) {
        try {
            // Adds these fields to the server JSON before it is stored and passed on, so both the
            // stored user info and the callback's string include them.
            jo.put("imei", AppConfig.imei);
            jo.put("channelid", AppConfig.channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ZenUserInfo.getInstance().setJsonUserInfo(jo);
        // If "accountName" is missing, optString yields an empty string and the toast shows the
        // message without a name.
        String tips = String.format(context.getString(R.string.login_success), jo.optString("accountName"));
        BaseHelper.showToast(tips);
        // Needs loginCallback to be set first; login and switchAccount both set it before any
        // response can arrive.
        this.loginCallback.onFinished(1012, jo.toString());
    }

    @Override
    public void switchAccount(Context context, ZenCallback callback) {
        setLoginCallback(callback);
        // The caller must pass an Activity, or this cast throws ClassCastException. startActivity
        // is then posted to that activity's UI thread.
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent it = new Intent();
                it.setClass(activity, LoginActivity.class);
                activity.startActivity(it);
            }
        });
    }

    @Override
    public void logout(Context context, ZenCallback callback) {
    }

    @Override
    public void pay(Context context, int payType, ZenBuyInfo buyInfo, PayCallback payCallback, JSONObject order) {
        // For example, payType 1 builds the URL from buyInfo, and payType 999 with a non-null
        // order uses its "url" field. Any other type, or 999 with a null order, leaves the URL
        // empty.
        String url = "";
        if (payType == 1) {
            url = buildPayUrl(buyInfo);
        } else if (999 == payType && order != null) {
            url = order.optString("url");
        }
        // An empty URL ends the call without showing a dialog and without notifying payCallback.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        PayWebDialog dialog = new PayWebDialog(context, url, true, buyInfo, payCallback);
        dialog.show();
    }

    @Override
    public boolean exit(Context context, boolean killProcess) {
        String method = "exit";
        // The types must match the target's exit(Context, boolean) signature for the reflective
        // lookup. killProcess is boxed into the params array.
        Class[] paramTypes = {Context.class, Boolean.TYPE};
        Object[] params = {context, killProcess};
        // let every other configured SDK handle the exit first; stop at the first that does
        for (int i = 0; i < AppConfig.payTypeIntArray.size(); i++) {
            int sdkType = AppConfig.payTypeIntArray.get(i);
            if (sdkType != 1) {
                Object result = ThirdPartyHelper.invokeThirdSdkMethod(sdkType, method, paramTypes, params);
                // A null or non-Boolean result counts as not handled, so the loop moves on to the
                // next SDK type.
                if ((result instanceof Boolean) && (Boolean) result) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean update(Context context) {
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // MenuHelper receives each of these lifecycle events so the floating menu can follow the
        // host activity.
        MenuHelper.getInstance().onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onResume() {
        MenuHelper.getInstance().onResume();
    }

    @Override
    public void onPause() {
        MenuHelper.getInstance().onPause();
    }

    @Override
    public void onDestroy() {
        MenuHelper.getInstance().onDestroy();
    }

    private String buildPayUrl(ZenBuyInfo order) {
        NetworkParameters params = new NetworkParameters();
        params.add("userId", ZenUserInfo.getInstance().userId);
        params.add("propId", order.getProductId());
        params.add("pnum", order.getCount());
        // The price is sent as its String.valueOf text, so 6.0 becomes "6.0".
        params.add("money", String.valueOf(order.getProductPrice()));
        params.add("extra", order.getPayDescription());
        // The "gameId" parameter carries AppConfig.appId, while AppConfig.gameId is sent
        // separately as chargeGameId.
        params.add("gameId", AppConfig.appId);
        params.add("channel", AppConfig.channel);
        params.add("version", AppConfig.gameVersion);
        params.add("payVersion", SdkConfig.payVersion);
        params.add("supportType", AppConfig.paySupport);
        params.add("imei", AppConfig.imei);
        params.add("carrier", BaseHelper.getSimOperator());
        params.add("simSerial", BaseHelper.getSimSerialNumber());
        params.add("appExtra", PurchaseRequest.buildExtraArray());
        params.add("goodsDesc", order.getProductDescription());
        // A gameId of 0 leaves chargeGameId out of the query entirely.
        if (AppConfig.gameId != 0) {
            params.add("chargeGameId", AppConfig.gameId);
        }
        // The result is PAY_WEB_SERVER, a "?", and every parameter above URL-encoded by
        // NetworkHelper.
        String url = NetworkConfig.PAY_WEB_SERVER + "?" + NetworkHelper.encodeUrl(params);
        return url;
    }
}
