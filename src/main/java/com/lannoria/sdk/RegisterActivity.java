/*
 * Shows a registration form in a title-less window with a transparent background, sized to the
 * width from LayoutUtils. initViews looks up the two edit fields and picks the title image by
 * locale, and initListeners wires the close, clear and submit buttons. Submit checks both entries
 * with LoginHelper.checkAccount and, if both pass, posts a signed form to
 * NetworkConfig.REGISTER_SERVER. On success the activity hands the entered account and password
 * back through setResult with LoginHelper.REGISTER_RESULT and closes. On failure it shows the
 * server message and stays open.
 */
package com.lannoria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.JsonRequestListener;
import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.common.net.NetworkParameters;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.NetworkConfig;
import com.lannoria.util.LayoutUtils;

import java.util.Locale;

import org.json.JSONObject;

public class RegisterActivity extends Activity {

    protected static final String TAG = "365you";

    protected EditText etAccount;
    protected EditText etPassword;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = getLayoutInflater().inflate(R.layout.activity_register, null);
        int width = LayoutUtils.getResizeWidth();
        // Width comes from LayoutUtils and height wraps the layout, so the form is not stretched
        // to full screen.
        setContentView(view, new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        context = this;
        initViews();
        initListeners();

    }
    Context context ;
    private void initListeners() {

        findViewById(R.id.btn_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both fields together, even if only one holds text.
                etAccount.setText("");
                etPassword.setText("");
            }
        });




        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so the check and the request use whatever is in the fields
                // when submit is pressed.
                final String account = etAccount.getText().toString();
                final String password = etPassword.getText().toString();
                // If either check fails, the method returns before any request is built; this
                // listener shows no message of its own.
                if (!LoginHelper.checkAccount(account) ||
                        !LoginHelper.checkAccount(password)) {

                    return;
                }
                NetworkParameters params = new NetworkParameters();
                params.add("username", account);
                params.add("pwd", password);
                // signature covers only username and password, hashed twice
                String sign = BaseHelper.md5(BaseHelper.md5(params.buildSign()));
                params.add("icon", "1");
                params.add("channel", AppConfig.channel);
                params.add("gameId", AppConfig.gameId);
                params.add("sign", sign);
                params.add("imei",AppConfig.imei);
                params.add("device",AppConfig.deviceName);
                // Only one of the two callbacks matters per request: success closes the screen
                // with a result, and an error leaves the form filled in so the user can retry.
                JsonRequestListener listener = new JsonRequestListener() {
                    @Override
                    public void onFinished(JSONObject jsonObject) {

                        BaseHelper.showToast(R.string.register_success);
                        Intent intent = new Intent();
                        // The caller reads the credentials back under the keys "account" and
                        // "password".
                        intent.putExtra("account", account);
                        intent.putExtra("password", password);
                        setResult(LoginHelper.REGISTER_RESULT, intent);
                        finish();
                    }

                    @Override
                    public void onError(String message) {
                        BaseHelper.showToast(message);
                    }
                };
                AsyncZenRunner.request(NetworkConfig.REGISTER_SERVER, params, "POST", listener,true);
            }
        });
    }

    private void initViews() {
        etAccount = (EditText) findViewById(R.id.et_register_account);
        etPassword = (EditText) findViewById(R.id.et_register_password);
        // Locale.equals needs both language and country to match exactly. For example, zh_CN gets
        // the simplified image and zh_TW the Taiwan image, but zh_HK matches neither and gets the
        // English image.
        if (Locale.getDefault().equals(Locale.CHINA)) {
            ((ImageView) findViewById(R.id.iv_title)).setImageResource(R.drawable.iv_register);
        } else if (Locale.getDefault().equals(Locale.TAIWAN)) {
            ((ImageView) findViewById(R.id.iv_title)).setImageResource(R.drawable.iv_register_tw);
        }else{
            ((ImageView) findViewById(R.id.iv_title)).setImageResource(R.drawable.iv_register_en);
        }
    }
}
