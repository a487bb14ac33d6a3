/*
 * Reports ad events to the platform's ad endpoints through asynchronous GET requests, and shows an
 * ad notice dialog that the user can switch off. Each request method builds a NetworkParameters
 * set from static AppConfig fields, and in most cases the current user id, then passes it to
 * AsyncZenRunner.request. The two methods that take a Runnable run it only when the request
 * finishes, and ignore errors. The dialog's decline button stores a preference flag, and once that
 * flag is set every later call skips the dialog.
 */
package com.lannoria.platform.ttgame.ad;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import com.lannoria.dialog.LannoRiaDialog;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.JsonRequestListener;
import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.common.net.NetworkParameters;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.NetworkConfig;
import com.lannoria.platform.config.ZenDefine;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.platform.ttgame.util.PreferencesGameUtils;
import com.lannoria.plugin.R;

import org.json.JSONObject;

public class AdHelper {

    /**
     * ui is run from onFinished, so it must not be null when the request succeeds. onError is
     * empty, so on failure ui never runs and the caller gets no signal. The response body obj is
     * never read.
     */
    public static void checkAdEntry(int adId, String message, final Runnable ui) {
        NetworkParameters params = new NetworkParameters();
        params.add("imei", AppConfig.imei);
        params.add("gameId", AppConfig.gameId);
        params.add("userId", ZenUserInfo.getInstance().userId);
        params.add("id", adId);
        params.add("channel", AppConfig.channel);
        params.add("version", AppConfig.gameVersion);
        // message is passed through unchanged as the "extra" parameter.
        params.add("extra", message);
        JsonRequestListener listener = new JsonRequestListener() {
            @Override
            public void onFinished(JSONObject obj) {
                ui.run();
            }
            @Override
            public void onError(String error) {}
        };
        AsyncZenRunner.request(NetworkConfig.AD_MOBILE_AVAILABLE_SERVER, params, "GET", listener);
    }

    /**
     * Sends the same parameters as checkAdEntry, but to the request endpoint and with a null
     * listener, so neither the outcome nor the response is observed.
     */
    public static void requestAdEntry(int adId, String message) {
        NetworkParameters params = new NetworkParameters();
        params.add("imei", AppConfig.imei);
        params.add("gameId", AppConfig.gameId);
        params.add("userId", ZenUserInfo.getInstance().userId);
        params.add("id", adId);
        params.add("channel", AppConfig.channel);
        params.add("version", AppConfig.gameVersion);
        params.add("extra", message);
        AsyncZenRunner.request(NetworkConfig.AD_MOBILE_REQUEST_SERVER, params, "GET", null);
    }

    /**
     * Sends only the device, game, channel and version fields to the pay endpoint, with no userId
     * or ad id, and no listener to observe the result.
     */
    public static void bonusAdEntry() {
        NetworkParameters params = new NetworkParameters();
        params.add("imei", AppConfig.imei);
        params.add("gameId", AppConfig.gameId);
        params.add("channel", AppConfig.channel);
        params.add("version", AppConfig.gameVersion);
        AsyncZenRunner.request(NetworkConfig.AD_MOBILE_PAY_SERVER, params, "GET", null);
    }

    /**
     * Like requestAdEntry but without the extra parameter and with a listener. ui runs only after
     * a finished response and is skipped on error.
     */
    public static void requestAdMobileEntry(int adId, final Runnable ui) {
        NetworkParameters params = new NetworkParameters();
        params.add("imei", AppConfig.imei);
        params.add("gameId", AppConfig.gameId);
        params.add("userId", ZenUserInfo.getInstance().userId);
        params.add("id", adId);
        params.add("channel", AppConfig.channel);
        params.add("version", AppConfig.gameVersion);
        JsonRequestListener listener = new JsonRequestListener() {
            @Override
            public void onFinished(JSONObject obj) {
                ui.run();
            }
            @Override
            public void onError(String error) {}
        };
        AsyncZenRunner.request(NetworkConfig.AD_MOBILE_REQUEST_SERVER, params, "GET", listener);
    }

    /**
     * Same as bonusAdEntry, except that the gameId comes from the argument rather than
     * AppConfig.gameId, so the request can name a game other than the configured one.
     */
    public static void bonusAdMobileEntry(String gameId) {
        NetworkParameters params = new NetworkParameters();
        params.add("imei", AppConfig.imei);
        params.add("gameId", gameId);
        params.add("channel", AppConfig.channel);
        params.add("version", AppConfig.gameVersion);
        AsyncZenRunner.request(NetworkConfig.AD_MOBILE_PAY_SERVER, params, "GET", null);
    }

    /**
     * Reads "ad_not_remind", which defaults to false. Once it is true the method returns without
     * showing anything, and handler receives no message.
     */
    public static void showAdDialog(Context context, final Handler handler) {
        boolean isNotRemined = PreferencesGameUtils.getInstance().getBoolean(
                "ad_not_remind", false);
        if (!isNotRemined) {
            LannoRiaDialog.Builder alertBuilder = new LannoRiaDialog.Builder(context);
            alertBuilder.setTitle(R.string.ad_title);
            alertBuilder.setMessage(R.string.ad_message);
            // Accepting only forwards SHOW_SLIDING_MENU to handler. The flag stays unset, so the
            // dialog appears again on the next call.
            alertBuilder.setPositiveButton(R.string.ad_positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.sendEmptyMessage(ZenDefine.SHOW_SLIDING_MENU);
                }
            });
            alertBuilder.setNegativeButton(R.string.ad_negative,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.sendEmptyMessage(ZenDefine.SHOW_SLIDING_MENU);
                            // Declining sends the same message, then saves the flag so every later
                            // call skips the dialog, and shows the ad_not_remind_tips toast for a
                            // long duration.
                            PreferencesGameUtils.getInstance()
                                    .saveBoolean("ad_not_remind", true);
                            BaseHelper.showToast(R.string.ad_not_remind_tips, Toast.LENGTH_LONG);
                        }
                    });
            alertBuilder.show();
        }
    }
}
