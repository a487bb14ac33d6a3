/*
 * Carries out an SMS payment from an order JSON, choosing one of three flows by the order's flags.
 * A dynamicCommand order first fetches payCode, dmobile and codeNum from the SMS server, writes
 * them back into the order, clears the flag and calls pay again. An order flagged extraFlag or
 * isMobile sends the pay code codeNum times and reports the charge. Otherwise a bind code is
 * texted to a bind number while a background thread sends the same code to the SMS gateway socket
 * and waits for the result. Results reach PayHandler as PAY_SMS_ERROR or PAY_SMS_BIND, and every
 * instance shares one static countdown progress dialog.
 */
package com.lannoria.platform.ttgame;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoria.dialog.DialogHelper;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.JsonRequestListener;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.common.exception.ZenException;
import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.common.net.NetworkParameters;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.NetworkConfig;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.plugin.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class PaySMSHelper {
    /**
     * Port of the SMS gateway socket that ClientThread connects to.
     */
    private static final int SERVERPORT = 8000;
    public static final String TAG = "SMSPurchaseHelper";

    Context context;
    PayHandler handler;
    /**
     * The order JSON is changed in place by requestSMSServer, then read again by pay, sendSMS and
     * notifyPay.
     */
    JSONObject smsOrderInfo;
    int payType;
    PayCallback payCallback;

    public PaySMSHelper(Context context, int payType, JSONObject smsOrderInfo,
            PayHandler handler, PayCallback payCallback) {
        this.context = context;
        this.payType = payType;
        this.smsOrderInfo = smsOrderInfo;
        this.handler = handler;
        this.payCallback = payCallback;
    }

    /********************************************************* request processing *******************************************/

    public void pay() {
        boolean isNoBind = smsOrderInfo
                .optBoolean("extraFlag");
        boolean isMobile = smsOrderInfo
                .optBoolean("isMobile");
        boolean needGetSMSInfo = smsOrderInfo
                .optBoolean("dynamicCommand");

        // dynamicCommand is checked first. The SMS server reply sets it to false, so the second
        // pass falls through to the other branches.
        if (needGetSMSInfo) {
            requestSMSServer();
        } else if (isNoBind || isMobile) {
            sendSMS();
        } else {
            JSONObject json;
            if ((json = smsOrderInfo
                    .optJSONObject("bindMobileInfo")) != null) {
                String bindNumber = json
                        .optString("num");
                String bindCode = json
                        .optString("code");

                // Both num and code must be non-empty. The progress dialog is started, then the
                // socket thread, then the bind SMS is sent, and the method returns without posting
                // an error.
                if (!TextUtils.isEmpty(bindCode)
                        && !TextUtils.isEmpty(bindNumber)) {
                    startProgress();
                    new Thread(new ClientThread(bindCode)).start();
                    SmsManager.getDefault().sendTextMessage(bindNumber, null,
                            bindCode, null, null);
                    return;
                }
            }

            // Reached when bindMobileInfo is missing or its num or code is empty.
            handler.sendEmptyMessage(PayHandler.PAY_SMS_ERROR);

            new ZenException("payType" + payType
                    + " : bindMobileInfo is null").printStackTrace();
        }
    }

    private void requestSMSServer() {
        String order = smsOrderInfo.optString("paymentId");

        NetworkParameters params = new NetworkParameters();
        params.add("paymentId", order);

        // On success the missing SMS fields are stored and pay runs again. onError is empty, so a
        // failed request posts nothing to the handler.
        JsonRequestListener listener = new JsonRequestListener(payCallback) {
            @Override
            public void onFinished(JSONObject json) {
                try {
                    smsOrderInfo.put("payCode",
                            json.optString("payCode"));
                    smsOrderInfo.put("dmobile",
                            json.optString("dmobile"));
                    smsOrderInfo.put("codeNum",
                            json.optInt("codeNum"));
                    // Clearing the flag keeps the repeated pay call from fetching the SMS info
                    // again in a loop.
                    smsOrderInfo.put("dynamicCommand",
                            false);
                    pay();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMessage) {
            }
        };

        AsyncZenRunner.request(NetworkConfig.PAY_SMS_SERVER, params, "GET",
                listener, R.string.pay_get_info, false);
    }

    private void sendSMS() {
        // A codeNum of 0 or a missing codeNum sends no SMS. notifyPay still runs and the dialog
        // still shows, as long as payCode and dmobile are set.
        int count = smsOrderInfo.optInt("codeNum");
        String payCode = smsOrderInfo.optString("payCode");
        String dmobile = smsOrderInfo.optString("dmobile");

        if (!TextUtils.isEmpty(payCode) && !TextUtils.isEmpty(dmobile)) {
            // Sends one identical text per count, e.g. codeNum 3 sends payCode three times to
            // dmobile.
            for (int i = 0; i < count; i++) {
                SmsManager.getDefault().sendTextMessage(dmobile, null, payCode,
                        null, null);
            }
            notifyPay();
            DialogHelper.showDialog(context,
                    context.getString(R.string.pay_send));
            return;
        }

        handler.sendEmptyMessage(PayHandler.PAY_SMS_ERROR);
        new ZenException("payType" + payType
                + " : payCode or dmobile is null").printStackTrace();
    }

    /**
     * 通知服务器计费
     */
    public void notifyPay() {
        // Reports the sent SMS to the notify server. The listener is null, so any reply is not
        // handled here.
        NetworkParameters params = new NetworkParameters();
        params.add("gameid", AppConfig.gameId);
        params.add("userid", ZenUserInfo.getInstance().userId);
        params.add("paytype", payType);
        params.add("imei", AppConfig.imei);
        params.add("channel", AppConfig.channel);
        params.add("carrier", BaseHelper.getSimOperator());
        params.add("count",
                smsOrderInfo.optInt("codeNum"));
        params.add("payCode",
                smsOrderInfo.optInt("payCode"));
        // orderId is taken from the order's data field.
        params.add("orderId", smsOrderInfo.optString("data"));
        params.add("province", BaseHelper.getProvinceCode());
        params.add("simSerial", BaseHelper.getSimSerialNumber());

        AsyncZenRunner.request(NetworkConfig.SMS_NOTIFY_SERVER, params, "GET",
                null);
    }

    /*************************************************** Bind Mobile SMS *******************************************************/
    private static Dialog mProgress = null;

    /**
     * Runs on its own thread because the socket connect and reads block. output is the bind code,
     * written to the gateway as one line.
     */
    class ClientThread implements Runnable {
        String output;

        public ClientThread(String bindCode) {
            this.output = bindCode;
        }

        @Override
        public void run() {
            try {
                // The host comes from AppConfig.smsGateway and the port from SERVERPORT.
                InetAddress serverAddr = InetAddress.getByName(AppConfig.smsGateway);
                Socket socket = new Socket(serverAddr, SERVERPORT);
                PrintWriter out = new PrintWriter(new BufferedWriter(
                        new OutputStreamWriter(socket.getOutputStream())), true);

                if (socket.isConnected() && !socket.isOutputShutdown()) {
                    out.println(output);
                }

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream()));
                // Reads replies line by line. readLine returns null only once the gateway closes
                // the stream, and that ends the loop.
                for (;;) {
                    String input = in.readLine();
                    if (input != null) {

                        // Any reply line closes the progress dialog, before the line is checked.
                        endProgress();

                        BaseHelper.log(TAG, input);

                        JSONObject responseJson = BaseHelper.string2JSON(input);

                        // A line that is not JSON, or whose ret is not 1, posts PAY_SMS_ERROR, and
                        // the loop keeps reading further lines.
                        if (responseJson == null
                                || responseJson
                                        .optInt("ret") != 1) {
                            handler.sendEmptyMessage(PayHandler.PAY_SMS_ERROR);
                            continue;
                        }
                        // Success posts PAY_SMS_BIND with the pay type in arg1.
                        handler.sendMessage(handler.obtainMessage(
                                PayHandler.PAY_SMS_BIND, payType, 0));
                    } else {
                        break;
                    }
                }
                out.close();
                in.close();
                socket.close();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    // show progress view
    public void startProgress() {
        // mProgress is static, so while any instance's dialog exists a second call does nothing.
        if (mProgress != null) {
            return;
        }

        // The dialog is built inside a Runnable posted to the handler, so it is created on that
        // handler's thread rather than the caller's.
        handler.post(new Runnable() {

            @Override
            public void run() {
                mProgress = new Dialog(context, R.style.SMSDialogStyle) {
                    // Per-dialog handler that drives the countdown; dismiss clears its queue.
                    Handler mHandler = new Handler();

                    protected void onCreate(Bundle savedInstanceState) {
                        super.onCreate(savedInstanceState);
                        setContentView(R.layout.sms_sms_progress);
                        LinearLayout ll = (LinearLayout) this
                                .findViewById(R.id.ys_layout_root);

                        // Height is two thirds of the screen height, since shifting left by one
                        // doubles it, e.g. 1920 gives 3840 / 3 = 1280.
                        int dialogHeight = (context.getResources()
                                .getDisplayMetrics().heightPixels << 1) / 3;

                        ll.getLayoutParams().height = dialogHeight;
                        ll.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        final TextView tv = (TextView) this
                                .findViewById(R.id.ys_tv_timer);

                        // count the timer text down once a second; on zero give up
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // The remaining seconds are read back from the text itself, so the
                                // layout's initial text must be a number with an optional s, e.g.
                                // "60s" gives 60.
                                int timer = Integer.parseInt(tv.getText()
                                        .toString().replace("s", ""));
                                if (timer > 0) {
                                    timer--;
                                    // Each tick is rescheduled before the text changes. At zero
                                    // the dialog closes and PAY_SMS_ERROR is sent.
                                    mHandler.postDelayed(this, 999);
                                    tv.setText(timer + "s");
                                } else {
                                    endProgress();
                                    handler.sendEmptyMessage(PayHandler.PAY_SMS_ERROR);
                                }

                            }
                        }, 999);
                    }

                    @Override
                    public boolean onKeyDown(int keyCode, KeyEvent event) {
                        // Returning true swallows every key, including back, so the dialog can
                        // only be closed from code.
                        return true;
                    }

                    @Override
                    public void dismiss() {
                        // Pending countdown ticks are dropped so none fires after the dialog is
                        // gone.
                        mHandler.removeCallbacksAndMessages(null);
                        super.dismiss();
                    }

                };
                mProgress.setCanceledOnTouchOutside(false);
                mProgress.setCancelable(false);
                mProgress.show();
            }
        });

    }

    public void endProgress() {
        // Does nothing unless the dialog is showing. Clearing the static field lets the next
        // startProgress create a new dialog.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

}
