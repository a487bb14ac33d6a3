/*
 * Asks the update servers first for a full APK update and then, if the helper does not take one
 * up, for a delta update. Each request is an asynchronous GET. Its listener logs errors only,
 * ignores responses that do not parse to JSON, and passes the JSON to the given UpdateHelper. The
 * delta request sends the local resource version kept by UpdateVersionControl.
 */
package com.lannoria.platform.ttgame.update;

import android.content.pm.PackageInfo;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.common.exception.ZenException;
import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.common.net.NetworkParameters;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.NetworkConfig;
import com.lannoria.plugin.R;

import org.json.JSONObject;

/**
 * 更新网络请求
 */
public class UpdateRequest {

    /**
     * 检查完整升级包的版本
     *
     * @param showTip 是否显示提示
     */
    public void requestApkUpdateServer(final UpdateHelper helper, final boolean showTip) {
        RequestListener listener = new RequestListener() {

            @Override
            public void onError(ZenException e) {
                BaseHelper.log("UpdateHelper", e.toString());
            }

            @Override
            public void onComplete(String response) {
                BaseHelper.log("UpdateHelper", response);
                JSONObject json = BaseHelper.string2JSON(response);
                if (json == null) {
                    return;
                }
                int ret = json.optInt("ret");
                // When showTip is false, every parsed response goes to the helper, so the toast
                // appears only on a checked request. For example, ret 0 with showTip true shows
                // update_null and stops, while ret 0 with showTip false still reaches
                // checkUpdateApk.
                if ((ret == 1 || ret == 2) || !showTip) {
                    // 没有完整包更新时再检查差异更新
                    if (!helper.checkUpdateApk(json)) {
                        // The delta check starts only after the full-update response arrives, and
                        // only when checkUpdateApk returns false.
                        requestDeltaUpdateServer(helper);
                    }
                } else {
                    BaseHelper.showToast(R.string.update_null);
                }
            }
        };

        // The full check identifies the app by AppConfig.appId and appVersion, unlike the delta
        // check, which uses gameId and the installed version name.
        NetworkParameters params = new NetworkParameters();
        params.add("GameID", AppConfig.appId);
        params.add("nowVer", AppConfig.appVersion);
        params.add("channelId", AppConfig.channel);
        params.add("network", BaseHelper.getNetworkTypeName());

        AsyncZenRunner
                .request(NetworkConfig.UPDATE_SERVER, params, "GET",
                        listener);
    }

    public void requestDeltaUpdateServer(final UpdateHelper helper) {
        RequestListener listener = new RequestListener() {

            @Override
            public void onError(ZenException e) {
                BaseHelper.log("UpdateHelper", e.toString());
            }

            @Override
            public void onComplete(String response) {
                BaseHelper.log("UpdateHelper", response);
                JSONObject json = BaseHelper.string2JSON(response);
                if (json != null) {
                    helper.checkUpdateDelta(json);
                }
            }
        };

        PackageInfo info = BaseHelper.getPackageInfo();
        NetworkParameters params = new NetworkParameters();
        params.add("GameID", AppConfig.gameId);
        // Dots are removed from the installed version name, so 1.2.3 is sent as 123.
        params.add("nowVer", info.versionName.replace(".", ""));
        params.add("channelId", AppConfig.channel);
        // resVer is the stored current resource version, which falls back to the Config.txt asset
        // version and then to an empty string.
        String localResVer = UpdateVersionControl.getNowVersion(AppConfig.gameId);
        params.add("resVer", localResVer);

        AsyncZenRunner
                .request(NetworkConfig.DELTA_UPDATE_SERVER, params, "GET",
                        listener);
    }
}
