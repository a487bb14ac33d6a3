/*
 * Drives account-maintenance dialogs for the logged-in user: renaming the account, changing or
 * resetting the password, and binding a mobile number. Rename and password changes send a signed
 * POST, and the reply is handed to LoginActivity's handler. Binding and reset instead ask the SMS
 * server for a code and a destination number, text that code from the device, then open a socket
 * to the SMS gateway on a worker thread and wait for its verdict. Results rewrite the account
 * list, passwords and recent-login keys kept through PreferencesSdkUtils, all keyed from the
 * ZenUserInfo singleton.
 */
package com.lannoria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lannoria.dialog.LannoRiaDialog;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.JsonRequestListener;
import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.common.net.NetworkParameters;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.NetworkConfig;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.sdk.config.SdkConfig;
import com.lannoria.util.LayoutUtils;
import com.lannoria.util.PreferencesSdkUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class AccountHelper {

    public final static String TAG = "AccountHelper";

    /**
     * Preference keys; passwords themselves are stored under the account name as key, so these
     * names must not collide with an account.
     */
    public static final String RECENT_ACCOUNT = "recent_account";
    public static final String RECENT_PASSWORD = "recent_password";
    public static final String BIND_ACCOUNT = "bind_account";
    public static final String IS_GUEST = "is_guest";

    /**
     * These codes are also used as Message.what values posted to LoginActivity.LoginHandler, so
     * the handler must keep matching them.
     */
    public static final int MODIFY_ACCOUNT = 1;
    public static final int MODIFY_PASSWORD = 2;
    public static final int BIND_MOBILE = 3;
    public static final int RESET_PASSWORD = 4;

    // 服务器端口
    private static final int SERVERPORT = 8000;

    /**
     * Only MODIFY_ACCOUNT and MODIFY_PASSWORD build a dialog; any other method returns before
     * anything is shown.
     */
    public static void updateUserInfo(final Context context, final int method) {
        String title = null;
        String tips = null;
        String hint = null;
        int maxLen = 0;
        int icon = 0;
        switch (method) {
            case MODIFY_ACCOUNT:
                // Locale.equals needs an exact match, so zh_CN picks the first image, zh_TW the
                // second, and every other locale, including plain zh, falls to the English one.
                if (Locale.getDefault().equals(Locale.CHINA)) {
                    icon = R.drawable.iv_modify_account;
                } else if (Locale.getDefault().equals(Locale.TAIWAN)) {
                    icon = R.drawable.iv_modify_account_tw;
                } else {
                    icon = R.drawable.iv_modify_account_en;
                }
                title = BaseHelper.getString(R.string.account_edit_tips);
                hint = BaseHelper.getString(R.string.account_edit_hint);
                tips = BaseHelper.getString(R.string.account_tip);
                // Only the rename mode sets a title, so only it calls setMessage below; names are
                // capped at 20 characters, passwords at 12.
                maxLen = 20;
                break;
            case MODIFY_PASSWORD:
                if (Locale.getDefault().equals(Locale.CHINA)) {
                    icon = R.drawable.iv_modify_password;
                } else if (Locale.getDefault().equals(Locale.TAIWAN)) {
                    icon = R.drawable.iv_modify_password_tw;
                } else {
                    icon = R.drawable.iv_modify_password_en;
                }
                hint = BaseHelper.getString(R.string.password_edit_hint);
                tips = BaseHelper.getString(R.string.password_tip);
                maxLen = 12;
                break;
            default:
                return;
        }
        final View editView = LayoutUtils.getView(R.layout.edit_sdk);
        final EditText editText = (EditText) editView.findViewById(R.id.et_365you);
        editText.setHint(hint);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
        TextView textView = (TextView) editView.findViewById(R.id.et_365you_tips);
        textView.setText(tips);
        final LannoRiaDialog.Builder dialogBuilder = new LannoRiaDialog.Builder(context);
        dialogBuilder.setLayoutResID(R.layout.dialog_sdk);
        dialogBuilder.setTitleImage(icon);
        if (!TextUtils.isEmpty(title)) {
            dialogBuilder.setMessage(title);
        }
        dialogBuilder.setView(editView);
        dialogBuilder.setPositiveButton(BaseHelper.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String edit = editText.getText().toString();
                // Both modes validate with checkAccount, so a new password must also be six or
                // more letters, digits or '@'; dismiss() is reached only after that check passes.
                if (!checkAccount(edit)) {
                    return;
                }
                // Calls the private three-argument overload, which does the network request.
                AccountHelper.updateUserInfo(context, method, edit);
                dialog.dismiss();
            }
        });
        dialogBuilder.setDismissable(false);
        dialogBuilder.create().show();
    }

    /**
     * The title is filled with the current nickname; the button requests a bind SMS with no phone
     * number, because binding uses the logged-in account instead.
     */
    public static void bindMobile(final Context context) {
        int icon = R.drawable.iv_bind_mobile;
        String title = BaseHelper.getString(R.string.mobile_bind_tips);
        title = String.format(title, ZenUserInfo.getInstance().nickName);

        String message = BaseHelper.getString(R.string.mobile_bind_send_tips);
        final LannoRiaDialog.Builder dialogBuilder = new LannoRiaDialog.Builder(context);
        dialogBuilder.setLayoutResID(R.layout.dialog_sdk);
        dialogBuilder.setTitleImage(icon);
        dialogBuilder.setMessage(title);
        dialogBuilder.setMessageHint(message);
        dialogBuilder.setPositiveButton(BaseHelper.getString(R.string.bind), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendAccountSMS(context, BIND_MOBILE, null);
            }
        });
        dialogBuilder.create().show();
    }

    public static void resetPassword(final Context context) {
        int icon = 0;
        if (Locale.getDefault().equals(Locale.CHINA)) {
            icon = R.drawable.iv_reset_password;
        } else if (Locale.getDefault().equals(Locale.TAIWAN)) {
            icon = R.drawable.iv_reset_password_tw;
        } else {
            icon = R.drawable.iv_reset_password_en;
        }
        String message = BaseHelper.getString(R.string.password_forget_tips);
        // The tip text is formatted with the two contact fields from SdkConfig, in that order.
        message = String.format(message, SdkConfig.contactQQ, SdkConfig.contactMobile);
        String hint = BaseHelper.getString(R.string.mobile_edit_hint);
        final int maxLen = 11;
        final View editView = LayoutUtils.getView(R.layout.edit_sdk);
        final EditText editText = (EditText) editView.findViewById(R.id.et_365you);
        editText.setHint(hint);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
        // DigitsKeyListener(false, true) accepts digits and a decimal point but no sign, and the
        // 11-character filter limits length; the click handler still checks for exactly 11.
        editText.setKeyListener(new DigitsKeyListener(false, true));
        // Mobile-account users get their stored number prefilled so they only need to confirm.
        if (ZenUserInfo.getInstance().isMobileAccount) {
            editText.setText(ZenUserInfo.getInstance().mobile);
        }
        TextView textView = (TextView) editView.findViewById(R.id.et_365you_tips);
        textView.setText(message);
        final LannoRiaDialog.Builder dialogBuilder = new LannoRiaDialog.Builder(context);
        dialogBuilder.setLayoutResID(R.layout.dialog_sdk);
        dialogBuilder.setTitleImage(icon);
        dialogBuilder.setView(editView);
        dialogBuilder.setPositiveButton(BaseHelper.getString(R.string.reset), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String bindPhoneNum = editText.getText().toString();
                if (TextUtils.isEmpty(bindPhoneNum) || bindPhoneNum.length() != 11) {
                    BaseHelper.showToast(R.string.mobile_invalid);
                    return;
                }
                AccountHelper.sendAccountSMS(context, RESET_PASSWORD, bindPhoneNum);
                dialog.dismiss();
            }
        });
        dialogBuilder.setDismissable(false);
        dialogBuilder.create().show();
    }

    /**
     * The context must be a LoginActivity, since the success callback casts it to build the
     * handler; the reply's "data" string is posted with what set to the method code.
     */
    private static void updateUserInfo(final Context context, final int method, String text) {
        JsonRequestListener listener = new JsonRequestListener() {
            @Override
            public void onFinished(JSONObject json) {
                String userInfo = json.optString("data");
                LoginActivity.LoginHandler loginHandler = new LoginActivity.LoginHandler((LoginActivity) context);
                loginHandler.sendMessage(loginHandler.obtainMessage(method, userInfo));
            }

            @Override
            public void onError(String errorMsg) {
                BaseHelper.showToast(errorMsg);
            }

        };
        NetworkParameters params = getParams(method, text);
        AsyncZenRunner.request(NetworkConfig.ACCOUNT_WEB_SERVER, params, "POST", listener, true);
    }

    /**
     * Any method other than MODIFY_ACCOUNT maps to "upPwd". The signature is built from the three
     * parameters already added and hashed with MD5 before "sign" is appended, so the sign is not
     * part of its own input.
     */
    private static NetworkParameters getParams(int method, String text) {
        NetworkParameters params = new NetworkParameters();
        String userId = ZenUserInfo.getInstance().userId;
        params.add("userId", userId);
        String action = method == MODIFY_ACCOUNT ? "upName" : "upPwd";
        params.add("act", action);
        params.add("val", text);
        String signValue = params.buildSign();
        signValue = BaseHelper.md5(signValue);
        params.add("sign", signValue);
        return params;
    }

    /**
     * Fails if the text is empty or under six characters, contains non-ASCII characters, or
     * contains anything outside letters, digits and '@'. For example "abc@12" passes, "abc12" is
     * too short, and "ab-c123" fails the pattern. A toast is shown on failure.
     */
    public static boolean checkAccount(String account) {
        boolean result = true;
        boolean tooShort = TextUtils.isEmpty(account) || account.length() < 6;
        // more bytes than chars means non-ASCII (e.g. Chinese) characters
        boolean chinese = account.getBytes().length > account.length();
        // matches() must cover the whole string, so the pattern acts as if it ended with '$'.
        boolean hasInvalidChars = !account.matches("^[0-9a-zA-Z@]*");
        if (tooShort || chinese || hasInvalidChars) {
            BaseHelper.showToast(R.string.account_invalid);
            result = false;
        }
        return result;
    }

    /**
     * For BIND_MOBILE the note content and the account name are both the current account. For a
     * reset the content is "newPassword|phone" and the account name is the phone number, so the
     * new password is chosen on the device before the request is made.
     */
    public static void sendAccountSMS(final Context context, final int method, String bindPhoneNum) {
        final ZenUserInfo loginInfo = ZenUserInfo.getInstance();
        final String password = buildPassword();
        final String content = method == BIND_MOBILE ? loginInfo.account : password + "|" + bindPhoneNum;
        final String accountName = method == BIND_MOBILE ? loginInfo.account : bindPhoneNum;
        JsonRequestListener listener = new JsonRequestListener() {

            @Override
            public void onError(String errorMsg) {
                BaseHelper.showToast(errorMsg);
            }

            @Override
            public void onFinished(JSONObject json) {
                try {
                    // A reply without a "data" object throws inside this try and is only printed,
                    // so no SMS is sent and no gateway thread starts.
                    JSONObject obj = json.optJSONObject("data");
                    String code = obj.optString("code");
                    String number = obj.optString("num");
                    // Sends the server-supplied code as a text message from the device to the
                    // server-supplied number; the gateway thread then waits for the result of that
                    // message.
                    SmsManager.getDefault().sendTextMessage(number, null, code, null, null);
                    if (method == BIND_MOBILE) {
                        BaseHelper.showToast(R.string.mobile_bind_send_already, Toast.LENGTH_LONG);
                    } else {
                        BaseHelper.showToast(R.string.mobile_reset_send_already, Toast.LENGTH_LONG);
                    }
                    // ClientThread is an inner class, so it needs an enclosing AccountHelper
                    // instance, created here just for that.
                    new Thread(new AccountHelper().new ClientThread(context, method, code, accountName)).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        NetworkParameters params = getMobileParams(method, content);
        // Binding uses GET with no loading text, while reset uses POST and shows
        // password_reset_loading during the request.
        if (method == BIND_MOBILE) {
            AsyncZenRunner.request(NetworkConfig.ACCOUNT_SMS_SERVER, params, "GET", listener);
        } else {
            AsyncZenRunner.request(NetworkConfig.ACCOUNT_SMS_SERVER, params, "POST", listener, R.string.password_reset_loading);
        }
    }

    // random six-digit password
    private static String buildPassword() {
        Random random = new SecureRandom();
        // nextInt(999999) returns 0 to 999998; rerolling anything below 100000 keeps the result in
        // 100000 to 999998, so it always has six digits.
        int password = random.nextInt(999999);
        while (password < 100000) {
            password = random.nextInt(999999);
        }
        return String.valueOf(password);
    }

    /**
     * The note joins gameId, channel, imei, the literal "android" and the content with '|', e.g.
     * "G|C|I|android|P|N" for a reset with password P and phone N.
     */
    private static NetworkParameters getMobileParams(int method, String content) {
        String userId = ZenUserInfo.getInstance().userId;
        String act = method == BIND_MOBILE ? "BDSJ" : "ZHMM";
        NetworkParameters params = new NetworkParameters();
        params.add("act", act);
        params.add("userId", userId);

        StringBuffer note = new StringBuffer();
        note.append(AppConfig.gameId).append('|');
        note.append(AppConfig.channel).append('|');
        note.append(AppConfig.imei).append('|');
        note.append("android").append('|');
        note.append(content);
        params.add("note", note.toString());
        return params;
    }

    /**
     * Worker that reports the SMS code to the gateway and applies the gateway's reply; it runs off
     * the main thread, so UI work goes through BaseHelper or showDialog.
     */
    class ClientThread implements Runnable {

        Context context;
        int method;
        String topActName;
        String sms;
        String account;

        public ClientThread(Context context, int method, String sms, String account) {
            this.context = context;
            this.method = method;
            this.sms = sms;
            this.account = account;
        }

        @Override
        public void run() {
            if (method == RESET_PASSWORD) {
                BaseHelper.showLoading(context, R.string.password_reset_send, false);
            }
            Socket socket = null;
            try {
                // Connects to AppConfig.smsGateway on SERVERPORT and writes the code as one line;
                // autoflush on the PrintWriter sends it at println.
                InetAddress serverAddr = InetAddress.getByName(AppConfig.smsGateway);
                socket = new Socket(serverAddr, SERVERPORT);
                PrintWriter out = new PrintWriter(new BufferedWriter(
                        new OutputStreamWriter(socket.getOutputStream())), true);
                if (socket.isConnected()) {
                    if (!socket.isOutputShutdown()) {
                        out.println(sms);
                    }
                }
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream()));
                String receive = null;
                // Reads replies until the gateway closes the stream, so the thread stays blocked
                // for as long as the connection stays open. Lines that do not parse as JSON are
                // skipped.
                while (true) {
                    receive = in.readLine();
                    if (receive == null) {
                        break;
                    }
                    BaseHelper.hideLoading();
                    BaseHelper.log(TAG, "接收短信网关信息");
                    JSONObject json = BaseHelper.string2JSON(receive);

                    if (json == null) {
                        continue;
                    }

                    String data = json.optString("data");
                    // ret 1 means success, and "data" holds the bound number or the new password;
                    // any other ret shows "data" as the error toast.
                    if (json.optInt("ret") == 1) {
                        if (context instanceof LoginActivity) {
                            LoginActivity.LoginHandler loginHandler = new LoginActivity.LoginHandler((LoginActivity) context);
                            // The handler gets {account, data}: for a bind, the old account and
                            // the new number; for a reset, the phone number and the new password.
                            String[] obj = new String[]{account, data};
                            loginHandler.sendMessage(loginHandler.obtainMessage(method, obj));
                        }
                        if (method == BIND_MOBILE) {
                            ZenUserInfo.getInstance().mobile = data;
                            ZenUserInfo.getInstance().account = data;
                            ZenUserInfo.getInstance().isMobileAccount = true;
                            // savePhoneNum needs the old account name, which is why the account
                            // field still holds it after ZenUserInfo has been switched to the
                            // number.
                            AccountHelper.savePhoneNum(account, data);
                            String message = BaseHelper.getString(R.string.mobile_bind_success);
                            message = String.format(message, data, account);
                            showDialog(context, message);
                        } else if (method == RESET_PASSWORD) {
                            // Passwords are stored under the account name as key, so this replaces
                            // the saved password for the phone-number account and makes it the
                            // recent login.
                            PreferencesSdkUtils.getInstance().saveString(account, data);
                            AccountHelper.saveRecentLogin(account, data, false);
                        }
                    } else {
                        BaseHelper.showToast(data);
                    }
                }
                out.close();
                in.close();
                socket.close();
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                // The loading shown at the start of run is hidden here as well, so it goes away
                // even when the connection fails before any reply.
                if (method == RESET_PASSWORD) {
                    BaseHelper.hideLoading();
                }
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Moves a bound account's saved login to its new phone number. The old account's password is
     * copied under the number, the number becomes the recent login and BIND_ACCOUNT records the
     * old name. The old name is then removed from the list and from preferences. Any exception is
     * printed and leaves earlier writes in place.
     */
    public static void savePhoneNum(String bindAccount, String phoneNum) {
        try {
            PreferencesSdkUtils pref = PreferencesSdkUtils.getInstance();
            String bindPassword = pref.getString(bindAccount, "");
            List<String> accounts = LoginHelper.loadAccounts();
            int index = accounts.indexOf(phoneNum);
            if (index < 0) {
                accounts.add(phoneNum);
                PreferencesSdkUtils.getInstance().saveString(phoneNum, bindPassword);
            } else {
                String account = pref.getString(BIND_ACCOUNT, "");
                String password = pref.getString(phoneNum, "");
                if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
                    accounts.add(account);
                    PreferencesSdkUtils.getInstance().saveString(account, password);
                }
                pref.saveString(phoneNum, bindPassword);
            }
            AccountHelper.saveRecentLogin(phoneNum, bindPassword, false);
            pref.saveString(BIND_ACCOUNT, bindAccount);
            // The resulting list, without the old account name, is passed to
            // LoginHelper.deleteAccounts.
            accounts.remove(bindAccount);
            LoginHelper.deleteAccounts(accounts);
            pref.remove(bindAccount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveRecentLogin(String account, String password, Boolean isGuest) {
        PreferencesSdkUtils pref = PreferencesSdkUtils.getInstance();
        pref.saveString(RECENT_ACCOUNT, account);
        pref.saveString(RECENT_PASSWORD, password);
        pref.saveBoolean(IS_GUEST, isGuest);
    }


    /**
     * Called from ClientThread, so building and showing the dialog is posted to the main thread.
     */
    private void showDialog(final Context context, final String message) {
        BaseHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                LannoRiaDialog.Builder dialogBuilder = new LannoRiaDialog.Builder(context);
                dialogBuilder.setLayoutResID(R.layout.dialog_sdk);
                dialogBuilder.setMessage(message);
                dialogBuilder.setPositiveButton(R.string.ok, null);
                LannoRiaDialog dialog = dialogBuilder.create();
                // A non-Activity context has no window token, so the dialog is raised as a system
                // alert window instead.
                if (!(context instanceof Activity)) {
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
                dialog.show();
            }
        });
    }
}
