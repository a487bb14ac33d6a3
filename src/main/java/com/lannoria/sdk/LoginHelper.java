/*
 * Keeps saved logins for the SDK and builds signed login requests. Usernames are stored oldest
 * first as a comma-separated list in a text file, and each password is stored in preferences under
 * its username. When the SD card is mounted, the file and the two named preference files are
 * copied from app-internal storage to the locations ZenContext gives, and later reads and writes
 * go there. Per-name boolean flags make each copy run once. copyUserInfo then rewrites the old
 * entries into the PreferencesSdkUtils store.
 */
package com.lannoria.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lannoria.android.FileUtils;
import com.lannoria.android.ZenContext;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.net.NetworkParameters;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.util.PreferencesSdkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 登录的一些辅助工具方法
 *
 */
public class LoginHelper {

    static final String TAG = "LoginHelper";

    public static final String PASSWORD_SP = "365_pwd_info";
    public static final String FILE = "365_login_info.txt";

    static final int LOGIN_GUEST = 1;

    static final int LOGIN_ACCOUNT = 2;

    static final int REGISTER_REQUEST = 1;

    static final int REGISTER_RESULT = 2;

    /**
     * Captured once at class load. It is used for the internal files directory whenever the SD
     * card is not mounted.
     */
    private static Context mContext = BaseHelper.getApplicationContext();

    public static final String RECENT_SP = "365_recent_account";

    /**
     * Returns early when the card is mounted and the "365you_sdk" preferences file already exists
     * at the ZenContext location. Otherwise it copies the account file and both preference files,
     * then re-saves their contents.
     */
    public static void copyUserInfo() {
        if(BaseHelper.isSdCardMounted()){
            File file = new ZenContext().getSharedPrefsFile("365you_sdk");
            if(file.isFile() && file.exists()) return;
        }
        boolean copyFile = copyUserFile();
        boolean copyPasswordSp = copyUserSp(PASSWORD_SP);
        boolean copyRecentSp = copyUserSp(RECENT_SP);
        // && binds tighter than ||, so passwords are re-saved when both copies succeeded in this
        // call or when PASSWORD_SP has no "AccountMoved" flag yet.
        if(copyFile && copyPasswordSp || !getCopyState(PASSWORD_SP)){
            saveAccount();
            saveCopyState(PASSWORD_SP);
        }
        if(copyRecentSp || !getCopyState(RECENT_SP)){
            saveRecentAccount();
            saveCopyState(RECENT_SP);
        }
    }

    /**
     * commit() writes synchronously, so the flag is on disk before copyUserInfo goes on.
     */
    private static void saveCopyState(String name) {
        SharedPreferences sp = PreferencesSdkUtils.getInstance().getSP(name);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("AccountMoved", true);
        ed.commit();
    }

    private static boolean getCopyState(String name) {
        SharedPreferences sp = PreferencesSdkUtils.getInstance().getSP(name);
        return sp.getBoolean("AccountMoved", false);
    }

    /**
     * Reads each username from the account file and copies any non-empty password stored under it
     * in PASSWORD_SP into the default PreferencesSdkUtils store.
     */
    private static void saveAccount() {
        SharedPreferences sp = PreferencesSdkUtils.getInstance().getSP(PASSWORD_SP);
        List<String> accounts = loadAccounts();
        for (int i = 0; i < accounts.size(); i++) {
            String account = accounts.get(i);
            String password = sp.getString(account, "");
            if(!TextUtils.isEmpty(password))
            PreferencesSdkUtils.getInstance().saveString(account, password);
        }
    }

    private static void saveRecentAccount() {
        SharedPreferences recentSp = PreferencesSdkUtils.getInstance().getSP(RECENT_SP);
        String recentAccount = recentSp.getString("recent_account", "");
        String recentPassword = recentSp.getString("recent_password", "");
        // A missing entry counts as a guest login.
        boolean isGuest = recentSp.getBoolean("is_guest", true);
        AccountHelper.saveRecentLogin(recentAccount, recentPassword, isGuest);
    }

    /**
     * Returns true only when the card is mounted, the FILE flag is unset and the internal file
     * exists. Only a performed copy sets the flag.
     */
    private static boolean copyUserFile(){
        boolean mounted = BaseHelper.isSdCardMounted();
        boolean moved = PreferencesSdkUtils.getInstance().getBoolean(FILE, false);
        if(!mounted || moved) return false;

        File internFile = new File(mContext.getFilesDir(), FILE);
        if(internFile.isFile() && internFile.exists()){
            ZenContext zenContext = new ZenContext();
            File path = zenContext.getFilesDir();
            File file = zenContext.makeFilename(path, FILE);
            FileUtils.copyFile(internFile, file);
            PreferencesSdkUtils.getInstance().saveBoolean(FILE, true);
        }else{
            return false;
        }
        return true;
    }

    private static boolean copyUserSp(String name){
        boolean mounted = BaseHelper.isSdCardMounted();
        boolean moved = PreferencesSdkUtils.getInstance().getBoolean(name, false);
        if(!mounted || moved) return false;

        // The shared_prefs directory sits beside files, so "/data/data/pkg/files" becomes
        // "/data/data/pkg/shared_prefs".
        String path = mContext.getFilesDir().toString().replace("files", "shared_prefs");
        File internFile = new File(path, name + ".xml");
        if(internFile.isFile() && internFile.exists()){
            File file = new ZenContext().getSharedPrefsFile(name);
            FileUtils.copyFile(internFile, file);
            PreferencesSdkUtils.getInstance().saveBoolean(name, true);
        }else{
            return false;
        }
        return true;
    }

    /**
     * A multi-byte character makes the byte count exceed the char count. The regex then limits
     * names to ASCII letters, digits and '@'. For example, "ab@1" has 4 bytes and 4 chars,
     * matches, and returns true.
     */
    public static boolean checkAccount(String username) {
        boolean isEmpty = TextUtils.isEmpty(username);
        boolean isChs = (username.getBytes().length > username.length());
        boolean hasInvalidChars = (!username.matches("^[0-9a-zA-Z@]*"));
        if (isEmpty || isChs || hasInvalidChars) {
            BaseHelper.showToast(R.string.account_invalid);
            return false;
        }
        return true;
    }

    /**
     * Appends "username," in append mode, so saving the same name twice lists it twice. The
     * password is saved only after the write and close succeed. An I/O exception is printed and
     * skips it.
     */
    public static void saveAccounts(String username, String password) {
        if (!TextUtils.isEmpty(username)) {
            try {
                FileOutputStream os;
                if(BaseHelper.isSdCardMounted()){
                    os = new ZenContext().openFileOutput(FILE, Context.MODE_APPEND);
                }else{
                    os = mContext.openFileOutput(FILE, Context.MODE_APPEND);
                }

                os.write((username + ",").getBytes());
                os.close();
                PreferencesSdkUtils.getInstance().saveString(username, password);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects the list newest first, as loadAccounts returns it, and reverses it back to file
     * order. For example, ["c","b","a"] writes "a,b,c,". MODE_PRIVATE replaces the whole file.
     * Passwords in preferences are left as they are.
     */
    public static void deleteAccounts(List<String> accounts) {

        List<String> copyAccount = new ArrayList<String>(accounts);// 最新的在最前
        Collections.reverse(copyAccount);
        String[] array = new String[copyAccount.size()];
        copyAccount.toArray(array);
        StringBuffer fileAccount = new StringBuffer();

        for (String name : array) {
            if (!TextUtils.isEmpty(name)) {
                fileAccount.append(name).append(',');
            }
        }

        FileOutputStream os;
        try {
            if(BaseHelper.isSdCardMounted()){
                os = new ZenContext().openFileOutput(FILE, Context.MODE_PRIVATE);
            }else{
                os = mContext.openFileOutput(FILE, Context.MODE_PRIVATE);
            }

            os.write(fileAccount.toString().getBytes());
            os.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list when the file is missing or empty.
     */
    public static List<String> loadAccounts() {
        FileInputStream is;
        List<String> usernames = new ArrayList<String>();
        try {
            if(BaseHelper.isSdCardMounted()){
                is = new ZenContext().openFileInput(FILE);
            }else{
                is = mContext.openFileInput(FILE);
            }

            String str = BaseHelper.convertStreamToString(is);
            if (!TextUtils.isEmpty(str)) {
                // Drops the trailing comma before splitting. For example, "a,b,c," becomes
                // ["c","b","a"], newest first.
                if (str.indexOf(",") > 0) {
                    str = str.substring(0, str.length() - 1);
                }
                usernames = Arrays.asList(str.split(","));
                Collections.reverse(usernames);
                // Arrays.asList is fixed-size, so it is wrapped to let callers add or remove
                // entries.
                usernames = new ArrayList<String>(usernames);// 最新的在前面
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return usernames;
    }

    /**
     * 登录参数 游客登录 isGuest：true 账号登录 isGuest：false
     */
    public static NetworkParameters getLoginParams(Boolean isGuest,
            String username, String password) {

        // A guest login sends empty credentials and a platId hashed from the IMEI plus the current
        // milliseconds, so each call differs. An account login sends the password hashed twice
        // with a fixed suffix.
        NetworkParameters params = new NetworkParameters();
        if (isGuest) {// 游客模式登陆

            params.add("username", "");
            params.add("pwd", "");
            params.add("guest", LOGIN_GUEST);

            String value = AppConfig.imei + System.currentTimeMillis();
            String key = BaseHelper.md5(value);
            params.add("platId", key);
        } else {
            String md5pwd = BaseHelper.md5(password);
            md5pwd = BaseHelper.md5(md5pwd
                    + "PASSWORD_SALT_PLACEHOLDER");
            params.add("username", username);
            params.add("pwd", md5pwd);
            params.add("guest", LOGIN_ACCOUNT);
            params.add("platId", "");
        }
        // Unix seconds plus 500.
        long expireTime = System.currentTimeMillis() / 1000 + 500;
        params.add("expireTime", expireTime);
        // The sign string is built from the parameters added so far. Parameters added after this
        // line cannot change it.
        String sign = BaseHelper.md5(BaseHelper.md5(params.buildSign()));
        params.add("sign", sign);

        params.add("channel", AppConfig.channel);
        params.add("gameId", AppConfig.gameId);
        params.add("imei", AppConfig.imei);
        params.add("version", AppConfig.gameVersion);
        params.add("device", AppConfig.deviceName);
        params.add("simSerial", BaseHelper.getSimSerialNumber());
        return params;
    }
}
