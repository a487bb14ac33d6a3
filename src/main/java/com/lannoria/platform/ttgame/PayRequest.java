/*
 * Fetches the payment options and the order for one purchase from the pay servers, then hands each
 * JSON reply to a PayHandler as a Message. getPayType queries the type server and posts
 * HANDLE_PAY_TYPE. getPayInfo either passes pay type 1 to the third-party SDK, or queries the
 * order server and posts HANDLE_PAY_INFO with the type in arg1. Both requests are built from the
 * same ZenBuyInfo plus AppConfig and device values. Their onError callbacks are empty, so a failed
 * request posts nothing from here. The static helpers build the appExtra JSON sent with an order.
 */
package com.lannoria.platform.ttgame;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Message;
import android.text.TextUtils;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.ThirdPartySdk;
import com.lannoria.platform.common.JsonRequestListener;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.common.net.NetworkParameters;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.NetworkConfig;
import com.lannoria.platform.config.ZenDefine;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.plugin.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayRequest {
    private Context context;
    private ZenBuyInfo payInfo;
    /**
     * Receives every reply posted through sendMessage; when it is null, replies are dropped
     * without error.
     */
    private PayHandler handler;
    /**
     * Passed to every request listener, and told the chosen pay type before any order request or
     * SDK call.
     */
    private PayCallback payCallback;

    public PayRequest(Context context, ZenBuyInfo payInfo,
            PayCallback payCallback, PayHandler handler) {
        this.context = context;
        this.payInfo = payInfo;
        this.handler = handler;
        this.payCallback = payCallback;
    }

    public void sendMessage(int what, Object obj) {
        sendMessage(what, obj, 0);
    }

    /**
     * With a non-null obj the message carries what, obj and arg1. With a null obj only an empty
     * message with what is sent, so arg1 is lost. Nothing is sent at all when no handler was
     * given.
     */
    public void sendMessage(int what, Object obj, int arg1) {
        if (handler != null) {
            if (obj != null) {
                Message message = new Message();
                message.what = what;
                message.obj = obj;
                message.arg1 = arg1;
                handler.sendMessage(message);
            } else {
                handler.sendEmptyMessage(what);
            }
        }
    }

    public void getPayType() {
        // Only a successful reply reaches the handler; onError is empty, so a failed type request
        // posts no message.
        JsonRequestListener listener = new JsonRequestListener(payCallback) {
            @Override
            public void onFinished(JSONObject json) {
                sendMessage(PayHandler.HANDLE_PAY_TYPE, json);
            }

            @Override
            public void onError(String errorMessage) {
            }
        };
        requestPayTypeServer(listener);
    }

    public void getPayInfo(int payType) {
        getPayInfo(payType, null);
    }

    public void getPayInfo(final int payType, JSONObject subPayTypeJson) {
        // Set first so the callback knows the type whichever branch below runs.
        payCallback.setPayType(payType);

        // Type 1 goes straight to the third-party SDK together with the optional sub-type JSON;
        // every other type needs an order from the server first.
        if (payType == 1) {
            ThirdPartySdk.getInstance().pay(context, AppConfig.sdkType,
                    payInfo, payCallback, subPayTypeJson);
        } else {
            JsonRequestListener listener = new JsonRequestListener(payCallback) {
                @Override
                public void onFinished(JSONObject json) {
                    // arg1 carries the pay type so the handler can tell which channel the returned
                    // order belongs to.
                    sendMessage(PayHandler.HANDLE_PAY_INFO, json,
                            payType);
                }

                @Override
                public void onError(String errorMessage) {
                }
            };

            requestPayOrderServer(payType, listener);
        }
    }

    /**
     * 返回支付方式
     */
    private void requestPayTypeServer(RequestListener requestListener) {
        // Sent as a GET to the pay type server. money is the text form of the unit price, not the
        // total for pnum items.
        NetworkParameters params = new NetworkParameters();
        params.add("gameId", AppConfig.appId);
        params.add("userId", ZenUserInfo.getInstance().userId);
        params.add("propId", payInfo.getProductId());
        params.add("pnum", payInfo.getCount());
        params.add("money", String.valueOf(payInfo.getProductPrice()));
        params.add("channel", AppConfig.channel);
        params.add("network", BaseHelper.getNetworkTypeName());
        params.add("carrier", BaseHelper.getSimOperator());
        params.add("simSerial", BaseHelper.getSimSerialNumber());
        params.add("version", AppConfig.gameVersion);
        params.add("supportType", AppConfig.paySupport);
        // gameId above carries AppConfig.appId while chargeGameId carries AppConfig.gameId; the
        // two are separate config values and both are sent.
        params.add("chargeGameId", AppConfig.gameId);

        AsyncZenRunner.request(NetworkConfig.PAY_TYPE_SERVER, params, "GET",
                requestListener, R.string.pay_get_type, false);
    }

    /**
     * 返回订单信息
     */
    private void requestPayOrderServer(int payType,
            RequestListener requestListener) {
        NetworkParameters params = new NetworkParameters();
        params.add("gameid", AppConfig.appId);
        params.add("payType", payType);
        params.add("uid", ZenUserInfo.getInstance().userId);
        params.add("pid", payInfo.getProductId());
        params.add("pnum", payInfo.getCount());
        params.add("money", String.valueOf(payInfo.getProductPrice()));
        params.add("channel", AppConfig.channel);
        params.add("imei", AppConfig.imei);
        // The sign is an md5 over buildSign of only the parameters added before this line, so
        // carrier, province, extra and the rest are outside it. Moving any params.add across this
        // line changes the signature the server checks.
        params.add("sign", BaseHelper.md5(params.buildSign()));
        params.add("carrier", BaseHelper.getSimOperator());
        params.add("province", ZenDefine.province);
        params.add("extra", payInfo.getPayDescription());
        // appExtra is a JSON array holding at most one entry, and only for sub type 14; every
        // other type sends an empty array.
        params.add("appExtra", buildExtraArray(payType));
        params.add("simSerial", BaseHelper.getSimSerialNumber());
        params.add("chargeGameId", AppConfig.gameId);

        AsyncZenRunner.request(NetworkConfig.PAY_ORDER_SERVER, params, "GET",
                requestListener, R.string.pay_get_info, false);
    }

    /*************************************************** tools *******************************************************/

    /**
     * 获取appExtra 参数 例： [ {"ipaddress":"",
     * "imei":"", "appname":"", "macaddress":"", "appversion":"",
     * "payType":""}, {"ipaddress":"", "imei":"", "appname":"",
     * "macaddress":"", "appversion":"", "payType":""} ]
     */
    public static String buildExtraArray() {
        // Walks every configured sub pay type. Types for which buildExtra returns null are
        // skipped, so the result can be an empty array.
        JSONArray array = new JSONArray();
        for (int i = 0; i < AppConfig.payTypeIntArray.size(); i++) {
            int subPayType = AppConfig.payTypeIntArray.get(i);
            JSONObject extra = buildExtra(subPayType);
            if (extra != null) {
                array.put(extra);
            }
        }
        return array.toString();
    }

    public static String buildExtraArray(int subPayType) {
        JSONArray array = new JSONArray();
        JSONObject extra = buildExtra(subPayType);
        if (extra != null) {
            array.put(extra);
        }
        return array.toString();
    }

    /**
     * Only sub type 14 produces an object; any other value returns null, which both
     * buildExtraArray methods leave out.
     */
    public static JSONObject buildExtra(int subPayType) {
        JSONObject applyExtra = null;
        switch (subPayType) {
        case 14: {
            try {
                applyExtra = new JSONObject();
                String macAddress = BaseHelper.getLocalMacAddress();
                if (!TextUtils.isEmpty(macAddress)) {
                    // Colons are stripped, e.g. aa:bb:cc:dd:ee:ff becomes aabbccddeeff; an empty
                    // or null address is passed on unchanged.
                    macAddress = macAddress.replaceAll(":", "");
                }
                applyExtra.put("payType", subPayType);
                applyExtra.put("appname", BaseHelper.getAppName());
                applyExtra.put("macaddress", macAddress);
                applyExtra.put("ipaddress",
                        buildUniIp(BaseHelper.getLocalIPAddress()));
                applyExtra.put("imei", AppConfig.imei);

                PackageInfo packageInfo = BaseHelper.getPackageInfo();
                // appversion is left out of the object when no package info is available.
                if (packageInfo != null) {
                    applyExtra.put("appversion", packageInfo.versionName);
                }

            } catch (JSONException e) {
                // A JSONException leaves a partly filled object, and that object is still
                // returned.
                e.printStackTrace();
            }
        }
            break;
        }
        return applyExtra;
    }

    public static String buildUniIp(String ipaddress) {
        // Dots are turned into commas before splitting because split takes a regex, where a bare
        // dot would match every character.
        String[] args = ipaddress.replace(".", ",").split(",");
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < args.length; i++) {
            if (args[i].length() < 3) {
                for (int j = args[i].length(); j < 3; j++) {
                    args[i] = "0" + args[i];
                }
            }
            buffer.append(args[i]);
        }
        return buffer.toString();
    }

}
