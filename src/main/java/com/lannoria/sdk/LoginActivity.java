/*
 * Shows the account login dialog: it fills the account and password fields from saved preferences
 * and the stored account list, lets the user pick or delete saved accounts from a drop-down popup,
 * and sends a POST login request through AsyncZenRunner. The accounts list is shared state.
 * initData builds it, the popup adapter is given the same list, and the login-success, delete and
 * handler paths add or remove entries and then pass it back to the adapter with setList. A
 * successful login saves the account and password, hands the JSON result to
 * ThirdPartySdk.onLoginBack and closes the activity. LoginHandler applies the results of account
 * renaming, mobile binding and password resets to a weakly held instance on the main thread.
 */
package com.lannoria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.JsonRequestListener;
import com.lannoria.platform.common.ZenCallback;
import com.lannoria.platform.common.exception.ZenErrorCode;
import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.common.net.NetworkParameters;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.NetworkConfig;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.util.LayoutUtils;
import com.lannoria.util.PreferencesSdkUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Runs as a title-less window with a transparent background, sized by LayoutUtils, and reports
 * back-key cancellation through the login callback that ThirdPartySdk holds.
 */
public class LoginActivity extends Activity {
    static final String TAG = "LoginActivity";

    private Context context;

    protected TextView tvEditAccount;

    protected TextView tvBindMobile;

    protected TextView tvResetPassword;

    protected EditText etAccount;

    protected EditText etPassword;

    protected ImageButton btnDropdown;

    protected ImageButton btnClear;

    protected ImageButton btnEditPassword;

    /**
     * Saved account names, with new or recent ones inserted at index 0; after any change the list
     * must be passed to adapter.setList before the popup shows it.
     */
    private List<String> accounts;

    /**
     * Account prefilled from the recent_account preference; isKnownAccount counts it as already
     * saved, even if it is not in the list.
     */
    private String selectedAccount;

    private View mPopupView;

    /**
     * Built on the first drop-down click and reused afterwards, so both this and adapter stay null
     * until the user opens the list once.
     */
    private PopupWindow mPopup;

    private ListView lvAccount;

    private AccountListAdapter adapter;

    /**
     * Taken from ThirdPartySdk in onCreate; it is handed to each login request and told about
     * back-key cancellation.
     */
    private ZenCallback loginCallback;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.activity_login, null);

        // The width comes from LayoutUtils and the height wraps the content, so the dialog grows
        // with whichever rows are visible.
        int w =  LayoutUtils.getResizeWidth();
        setContentView(v, new RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.WRAP_CONTENT));

        context = this;
        loginCallback = ThirdPartySdk.getInstance().getLoginCallback();

        // Order matters: initData and initListeners use the views that initViews looks up.
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the return from RegisterActivity. With extras, the new account is logged in at
        // once. With no data, the saved list is reloaded and given to the adapter if the popup
        // already exists.
        if(requestCode == LoginHelper.REGISTER_REQUEST && resultCode == LoginHelper.REGISTER_RESULT) {
            if(data != null) {
                loginAccount(data.getStringExtra("account"), data.getStringExtra("password"));
            }else {
                initData();
                if(adapter != null) {
                    adapter.setList(accounts);
                }
            }
        }
    }

    private void initViews() {
        // Locale.equals compares language and country exactly, so only zh_CN and zh_TW get their
        // own logos; any other locale, zh_HK included, gets the English one.
        if (Locale.getDefault().equals(Locale.CHINA)) {
            ((ImageView)findViewById(R.id.iv_title)).setImageResource(R.drawable.logo);
        } else if(Locale.getDefault().equals(Locale.TAIWAN)) {
            ((ImageView)findViewById(R.id.iv_title)).setImageResource(R.drawable.logo_tw);
        } else {
            ((ImageView)findViewById(R.id.iv_title)).setImageResource(R.drawable.logo_en);
        }

        etAccount = (EditText) findViewById(R.id.et_login_account);
        etPassword = (EditText) findViewById(R.id.et_login_password);
        btnDropdown = (ImageButton) findViewById(R.id.btn_dropdown);
        btnClear = (ImageButton) findViewById(R.id.btn_clear);
        btnEditPassword = (ImageButton) findViewById(R.id.btn_edit_password);
        tvEditAccount = (TextView) findViewById(R.id.tv_edit_account);
        tvBindMobile = (TextView) findViewById(R.id.tv_bind_mobile);
        tvResetPassword = (TextView) findViewById(R.id.tv_forget_password);
        // Padding can only be computed once btnClear has a measured width, so it runs on the first
        // global layout, and isFirst stops it repeating on later layout passes.
        btnClear.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean isFirst = true;
            @Override
            public void onGlobalLayout() {
                if(isFirst) {
                    isFirst = false;
                    // Keep the account text clear of the buttons drawn over its right edge
                    if(btnDropdown.getVisibility() == View.GONE) {

                        // For example, with a 40 px clear button the right padding is 40 px when
                        // only that button shows, and 80 px when the drop-down button sits beside
                        // it.
                        etAccount.setPadding(etAccount.getPaddingLeft(), 0, btnClear.getWidth(), 0);
                    } else {
                        etAccount.setPadding(etAccount.getPaddingLeft(), 0, btnClear.getWidth() * 2, 0);
                    }
                }

            }
        });
    }

    /**
     * Loads the saved accounts. Only when a recent_account preference exists does it prefill the
     * fields and decide which buttons show; otherwise the views keep their layout defaults.
     */
    private void initData() {
        accounts = LoginHelper.loadAccounts();

        PreferencesSdkUtils preferences = PreferencesSdkUtils.getInstance();
        String account = preferences.getString("recent_account", "");
        if (!TextUtils.isEmpty(account)) {
            String password = preferences.getString("recent_password", "");

            ZenUserInfo userInfo = ZenUserInfo.getInstance();
            // When the current user is a mobile account whose number differs from the remembered
            // name, the old name is dropped from the list, AccountHelper records the pairing, and
            // the mobile number is shown instead.
            if (!account.equals(userInfo.mobile) && userInfo.isMobileAccount) {
                accounts.remove(account);
                AccountHelper.savePhoneNum(account, userInfo.mobile);
                account = userInfo.mobile;
            }

            etAccount.setText(account);
            etPassword.setText(password);
            selectedAccount = account;
            // Makes sure the prefilled account is in the list and that its password is stored
            // under the account name, the same key the popup reads to refill the password.
            if(accounts.isEmpty() || accounts.indexOf(account) < 0) {
                preferences.saveString(account, password);
                accounts.add(0, account);
            }

            if(!accounts.isEmpty()) {
                btnDropdown.setVisibility(View.VISIBLE);
                btnClear.setVisibility(View.VISIBLE);
            } else {
                btnDropdown.setVisibility(View.GONE);
                btnClear.setVisibility(View.INVISIBLE);
            }

            // Edit controls appear only once a user id is loaded. Password editing always shows;
            // mobile binding shows for non-mobile accounts under zh_CN; account renaming shows for
            // non-mobile accounts that have not been renamed.
            if (!TextUtils.isEmpty(userInfo.userId)) {
                btnEditPassword.setVisibility(View.VISIBLE);
                if(!userInfo.isMobileAccount && Locale.getDefault().equals(Locale.CHINA)) {
                    tvBindMobile.setVisibility(View.VISIBLE);
                }

                if(!userInfo.isAccountModified && !userInfo.isMobileAccount) {
                    tvEditAccount.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void initListeners() {
        findViewById(R.id.btn_login).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read at click time, so they reflect any popup selection or
                // handler update made since the dialog opened.
                final String account = etAccount.getText().toString();
                final String password = etPassword.getText().toString();
                loginAccount(account, password);
            }
        });

        findViewById(R.id.btn_finish).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ZenUserInfo userInfo = ZenUserInfo.getInstance();
                // The dialog may close only once user info JSON exists; otherwise a toast is shown
                // and the dialog stays open.
                if(userInfo.getJsonUserInfo() != null) {
                    finish();
                } else {
                    BaseHelper.showToast(R.string.login_cancel);
                }
            }
        });
        findViewById(R.id.btn_register).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the AppConfig flag is set and the saved account count has reached
                // AppConfig.accountLimit, registration is refused. For example, with a limit of 5
                // and 5 saved accounts, the register screen does not open.
                if(AppConfig.isLannoRia && !accounts.isEmpty() && accounts.size() >= AppConfig.accountLimit) {
                    BaseHelper.showToast(R.string.account_limit);
                    return;
                }
                // The result comes back through onActivityResult, which logs in with the returned
                // account or reloads the list.
                startActivityForResult(new Intent(context, RegisterActivity.class), LoginHelper.REGISTER_REQUEST);
            }
        });

        tvResetPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountHelper.resetPassword(context);
            }
        });
        // Password reset is offered only under the zh_CN locale.
        if(!Locale.getDefault().equals(Locale.CHINA)) {
            tvResetPassword.setVisibility(View.GONE);
        }

        tvEditAccount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountHelper.updateUserInfo(context, AccountHelper.MODIFY_ACCOUNT);
            }
        });

        tvBindMobile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountHelper.bindMobile(context);
            }
        });

        btnEditPassword.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AccountHelper.updateUserInfo(context, AccountHelper.MODIFY_PASSWORD);
            }
        });

        btnDropdown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accounts != null && !accounts.isEmpty()) {
                    // The popup is anchored below the account field and shifted 7 px down.
                    if (mPopup == null) {
                        initPopupWindow(v);
                    }
                    mPopup.showAsDropDown(etAccount, 0, 7);
                }
            }
        });

        btnClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                etAccount.setText("");
                etPassword.setText("");
                // Hidden rather than gone, so the account field's padding and layout stay the
                // same.
                btnClear.setVisibility(View.INVISIBLE);
            }
        });

        etAccount.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the clear button whenever the account field has any text and hides it when
                // the field is empty.
                if(s.toString().length() == 0) {
                    btnClear.setVisibility(View.INVISIBLE);
                }else {
                    btnClear.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    protected void loginAccount(final String account, final String password) {
        // The request is sent only if LoginHelper.checkAccount accepts both strings; otherwise the
        // call does nothing.
        if (LoginHelper.checkAccount(account) && LoginHelper.checkAccount(password)) {
            NetworkParameters params = LoginHelper.getLoginParams(false, account, password);
            JsonRequestListener listener = new JsonRequestListener(loginCallback) {
                @Override
                public void onFinished(JSONObject jsonObject) {
                    // On success, an account that is not yet known is saved and put at the top of
                    // the list. The adapter is updated only if the popup has already been built.
                    if (!isKnownAccount(account)) {
                        LoginHelper.saveAccounts(account, password);
                        accounts.add(0, account);
                        if (adapter != null) {
                            adapter.setList(accounts);
                        }
                    }
                    // The recent login is recorded before the JSON goes to ThirdPartySdk, so the
                    // next initData prefills this account.
                    AccountHelper.saveRecentLogin(account, password, false);
                    ThirdPartySdk.getInstance().onLoginBack(context, jsonObject);
                    finish();
                }

                @Override
                public void onError(String detailMessage) {

                }
            };
            AsyncZenRunner.request(NetworkConfig.MOBILE_LOGIN_SERVER, params, "POST", listener, true);
        }
    }

    /**
     * Returns true when the account equals selectedAccount or appears in accounts. With the list
     * [a, b] and no selection, c gives false and b gives true; with an empty list, only a match
     * with selectedAccount gives true.
     */
    private boolean isKnownAccount(String account) {
        boolean ret = false;
        if(account.equals(selectedAccount)) {
            ret = true;
        } else if(!accounts.isEmpty()) {
            if(accounts.indexOf(account) < 0) {
                ret = false;
            } else {
                ret = true;
            }
        }
        return ret;
    }

    protected void initPopupWindow(View v) {
        mPopupView = getLayoutInflater().inflate(R.layout.popup_window, null);
        // The popup is as wide as the account field's current width and half the screen tall; for
        // example, a 1920 px screen gives a 960 px popup.
        mPopup = new PopupWindow(v, etAccount.getWidth(),
                getResources().getDisplayMetrics().heightPixels / 2);
        // A background drawable is set so the outside-touchable setting can dismiss the popup on
        // older Android versions.
        mPopup.setBackgroundDrawable(new BitmapDrawable());
        mPopup.setOutsideTouchable(true);
        mPopup.setFocusable(true);
        mPopup.setContentView(mPopupView);

        initPopupList();
    }

    private void initPopupList() {
        lvAccount = (ListView) mPopupView.findViewById(R.id.lv_popup);
        // Multiple choice mode is set, but the highlighted row is tracked separately through
        // adapter.setSelected.
        lvAccount.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        adapter = new AccountListAdapter(accounts);
        final PreferencesSdkUtils preferences = PreferencesSdkUtils.getInstance();

        // Move the most recently used account to the top of the list
        String account = preferences.getString("recent_account", "");
        // For example, the list [a, b, c] with recent account c becomes [c, a, b]; nothing changes
        // when c is already first or is absent.
        if(!TextUtils.isEmpty(account) && accounts.contains(account) && accounts.indexOf(account) != 0) {
            accounts.remove(account);
            accounts.add(0, account);
        }

        adapter.setListener(new AccountListAdapter.DeleteListener() {
            @Override
            public void onDelete(int position) {
                // The shortened list is saved first. If the deleted row was the selected one, the
                // fields are refilled with the account that moved into that position, or cleared
                // if the last row was deleted. For example, deleting selected row 1 of [a, b, c]
                // shows c.
                String account = accounts.remove(position);
                LoginHelper.deleteAccounts(accounts);
                if (position == adapter.getSelected()) {
                    if (position < accounts.size()) {
                        etAccount.setText(accounts.get(position));
                        etPassword.setText(preferences.getString(accounts.get(position), ""));
                    } else {
                        etAccount.setText("");
                        etPassword.setText("");
                    }
                }
                // Removes the password stored under the deleted account's name.
                preferences.remove(account);
                adapter.setList(accounts);

                // Once no accounts remain, the popup closes and the drop-down button is hidden.
                // The field's right padding shrinks to one button width.
                if (accounts.isEmpty()) {
                    onPopupDismiss();
                    etAccount.setPadding(etAccount.getPaddingLeft(), 0, btnDropdown.getWidth(),0);
                    btnDropdown.setVisibility(View.GONE);
                }
            }
        });
        lvAccount.setAdapter(adapter);
        lvAccount.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The account is read from the row's ViewHolder text, and the password is then
                // looked up under that name.
                AccountListAdapter.ViewHolder holder = (AccountListAdapter.ViewHolder) view.getTag();
                String account = holder.tvAccount.getText().toString();
                etAccount.setText(account);
                etPassword.setText(preferences.getString(account, ""));
                adapter.setSelected(position);
                adapter.notifyDataSetChanged();
                onPopupDismiss();

                btnClear.setVisibility(View.VISIBLE);
                ZenUserInfo userInfo = ZenUserInfo.getInstance();
                // Edit controls are shown only when the chosen account is the current user's
                // account; any other choice hides all three.
                if (!TextUtils.isEmpty(account) && account.equals(userInfo.account)) {
                    btnEditPassword.setVisibility(View.VISIBLE);
                    if(!userInfo.isAccountModified && !userInfo.isMobileAccount) {
                        tvEditAccount.setVisibility(View.VISIBLE);
                    }

                    if (!userInfo.isMobileAccount && Locale.getDefault().equals(Locale.CHINA)) {
                        tvBindMobile.setVisibility(View.VISIBLE);
                    }
                } else {
                    btnEditPassword.setVisibility(View.GONE);
                    tvEditAccount.setVisibility(View.GONE);
                    tvBindMobile.setVisibility(View.GONE);
                }

            }
        });
    }

    protected void onPopupDismiss() {
        // Safe to call whether or not the popup was ever created or shown.
        if(mPopup != null && mPopup.isShowing()) {
            mPopup.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 means holding the key reports only once. Code 1013 and its
        // ZenErrorCode result are reported before the default handling closes the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            loginCallback.onFinished(1013, ZenErrorCode.getResult(1013));
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Swallow outside touches while nobody is logged in
        if(event.getAction() == MotionEvent.ACTION_DOWN
                && isOutOfBounds(this, event) && ZenUserInfo.getInstance().getJsonUserInfo() == null) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Touch slop widens the window bounds. For example, with a slop of 8, x = -8 counts as inside
     * and x = -9 as outside.
     */
    private boolean isOutOfBounds(Activity context, MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        final View decorView = context.getWindow().getDecorView();
        return (x < -slop) || (y < -slop)
                || (x > (decorView.getWidth()+slop))
                || (y > (decorView.getHeight()+slop));
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread. The activity is held
     * weakly so pending messages do not keep it alive.
     */
    static class LoginHandler extends Handler {
        WeakReference<LoginActivity> mActivity;

        LoginHandler(LoginActivity activity) {
            super(Looper.getMainLooper());

            mActivity = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            LoginActivity loginActivity = mActivity.get();

            ZenUserInfo userInfo = ZenUserInfo.getInstance();
            PreferencesSdkUtils preferences = PreferencesSdkUtils.getInstance();

            // Any exception raised while handling a message is caught and printed, so one bad
            // message does not crash the app.
            try {
                switch (msg.what) {
                    case AccountHelper.MODIFY_ACCOUNT:{
                        BaseHelper.showToast(R.string.account_edit_success);
                        String newAccount = (String) msg.obj;

                        // The password must be read under the old account key before that key is
                        // removed below.
                        String password = preferences.getString(userInfo.account, "");

                        loginActivity.accounts.remove(userInfo.account);
                        LoginHelper.deleteAccounts(loginActivity.accounts);

                        preferences.remove(userInfo.account);

                        loginActivity.etAccount.setText(newAccount);
                        // Logs in again under the new name so that the success path saves it as a
                        // known account.
                        loginActivity.loginAccount(newAccount, password);
                    }
                    break;
                    case AccountHelper.MODIFY_PASSWORD:{
                        BaseHelper.showToast(R.string.password_edit_success);
                        String newPassword = (String) msg.obj;
                        loginActivity.etPassword.setText(newPassword);
                        preferences.saveString(userInfo.account, newPassword);
                    }
                    break;
                    case AccountHelper.BIND_MOBILE:
                        // The array holds the old account at index 0 and the mobile number at
                        // index 1. The password is looked up under the mobile number's key.
                        String[] bindInfo = (String[]) msg.obj;
                        String account = bindInfo[0];
                        String mobileNum = bindInfo[1];
                        String bindPassword = preferences.getString(mobileNum, "");

                        // User info is switched to the mobile account only when the bound account
                        // is the current user's; the fields are updated in either case.
                        if(TextUtils.equals(userInfo.account, account)) {
                            userInfo.isMobileAccount = true;
                            userInfo.account = mobileNum;
                        }

                        loginActivity.etAccount.setText(mobileNum);
                        loginActivity.etPassword.setText(bindPassword);
                        loginActivity.tvEditAccount.setVisibility(View.GONE);
                        loginActivity.tvBindMobile.setVisibility(View.GONE);
                    break;
                    case AccountHelper.RESET_PASSWORD: {
                        BaseHelper.showToast(R.string.password_reset_success);
                        String[] resetInfo = (String[]) msg.obj;
                        // The array holds the mobile number at index 0 and the new password at
                        // index 1. Both are put into the fields without logging in.
                        String resetMobile = resetInfo[0];
                        String resetPassword = resetInfo[1];
                        loginActivity.etAccount.setText(resetMobile);
                        loginActivity.etPassword.setText(resetPassword);
                    }
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
