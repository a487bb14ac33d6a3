/*
 * Keeps per-game version state for delta updates in a preferences store named after the game id,
 * so game 7 uses 7_VersionControl. The current version is the stored NOW_VERSION when one exists,
 * otherwise the version read from the first line of the bundled Config.txt asset. replaceVersion
 * writes the previous and current versions together. isHighDefaultVer compares the bundled version
 * with the current one and discards delta files once the installed package has caught up.
 */
package com.lannoria.platform.ttgame.update;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.ttgame.util.PreferencesGameUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UpdateVersionControl {

    private static final String READY_VERSION = "READY_VERSION";

    private static final String PRE_VERSION = "PRE_VERSION";
    private static final String NOW_VERSION = "NOW_VERSION";
    private static final String DOWNLOAD_URL_VERSION = "DOWNLOAD_URL_VERSION";

    /**
     * 设置下载地址
     *
     * @param url
     */
    public static void setDownloadUrl(int gameId, String url) {
        getPreferences(gameId).saveString(DOWNLOAD_URL_VERSION, url);
    }

    public static String getDownloadUrl(int gameId) {
        return getPreferences(gameId).getString(DOWNLOAD_URL_VERSION, null);
    }

    /**
     * 设置还未完成更新到已经更新之前的版本号
     *
     * @param version
     */
    public static void setReadyVersion(int gameId, String version) {
        getPreferences(gameId).saveString(READY_VERSION, version);
    }

    /**
     * 返回还未完成更新到已经更新之前的版本号
     *
     * @return
     */
    public static String getReadyVersion(int gameId) {
        return getPreferences(gameId).getString(READY_VERSION, "");
    }

    /**
     * 获取上一个更新版本
     *
     * @return
     */
    public static String getPreVersion(int gameId) {
        return getPreferences(gameId).getString(PRE_VERSION, "");
    }

    /**
     * 获取当前时刻最新的版本号
     *
     * @return
     */
    public static String getNowVersion(int gameId) {
        try {
            return getNowVersion(gameId, findDefaultVersion(gameId));
        } catch (Exception e) {
            // 读取默认版本失败时返回已存的版本，没有则返回空字符串
        }
        // Any failure reading Config.txt, including a missing or empty file, falls back to the
        // stored version instead of throwing.
        return getNowVersion(gameId, "");
    }

    public static String getNowVersion(int gameId, String defaultVersion) {
        // A null lookup means no version was stored, so the caller's default is returned; a stored
        // empty string is returned as it is.
        String gameVersion = getPreferences(gameId).getString(NOW_VERSION, null);
        if (gameVersion == null) {
            return defaultVersion;
        }
        return gameVersion;
    }

    public static String getNowVersion(int gameId, int defaultVersion) {
        return getNowVersion(gameId, String.valueOf(defaultVersion));
    }

    /**
     * Reads only the first line of the asset, keeps the text after the last #, and removes the
     * dots, so a first line a#1.0.2 gives 102. An empty asset leaves strs null and the return line
     * throws.
     */
    public static String findDefaultVersion(int gameId) throws Exception {
        InputStream is = BaseHelper.getApplicationContext().getAssets().open("Config.txt");
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String[] strs = null;
        String singleLine;
        // 只读取第一行，版本号为最后一个 # 之后的部分
        while ((singleLine = br.readLine()) != null) {
            strs = singleLine.split("#");
            break;
        }
        br.close();
        return strs[strs.length - 1].replace(".", "");
    }

    /**
     * 设置更新成功后的version,或撤销版本更新到上个版本
     *
     * @param preVersion
     * @param newVersion
     */
    public static void replaceVersion(int gameId, String preVersion, String newVersion) {
        // Both keys are written together so the previous and current versions stay a pair.
        PreferencesGameUtils pu = getPreferences(gameId);
        pu.saveString(PRE_VERSION, preVersion);
        pu.saveString(NOW_VERSION, newVersion);
    }

    public static PreferencesGameUtils getPreferences(int gameId) {
        return PreferencesGameUtils.getInstance(gameId + "_VersionControl");
    }

    public static boolean isHighDefaultVer(final int gameId) {
        try {
            // Both versions are compared as integers; a non-numeric value, such as an empty stored
            // version, throws and is caught, giving false.
            int defaultVer = Integer.parseInt(findDefaultVersion(gameId));
            int nowVer = Integer.parseInt(getNowVersion(gameId));
            // Bundled 103 against current 102 means the package is at least as new, so delta files
            // are cleared and true is returned. With no stored version, the current version equals
            // the bundled one, which also counts.
            if (defaultVer >= nowVer) {
                // Clearing runs before the versions are reset, so it still finds the files of the
                // stored current version.
                clearUpdate(gameId);
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        replaceVersion(gameId, null, null);
                    }
                }.start();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 清除差异更新，一旦发现新版本就清除
     */
    private static void clearUpdate(int gameId) {
        DeltaPathUtil.clearFile(gameId, getNowVersion(gameId));
    }
}
