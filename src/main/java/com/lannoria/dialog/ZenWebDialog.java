/*
 * Shows a URL in a full-screen dialog built in code: a FrameLayout stacks a WebView, a centred
 * loading spinner that is shown on page start and hidden on page finish, and a back button in the
 * top-left corner. Back presses first step back through page history and only then reach the
 * dialog. JavaScript is enabled, and an object is exposed to the page. When the page calls
 * onPayInfo, the dialog is dismissed on the main thread and the PayCallback, if one is set,
 * receives code 1026 with the page's string.
 */
package com.lannoria.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.plugin.R;

/**
 * 全屏 webview 对话框。
 * 页面通过 js 对象 {@link #JS_NAME} 交回新的支付信息：lannoria.onPayInfo(payInfo)，
 * 对话框关闭并以 1026 回调 PayCallback。
 */
@SuppressLint("SetJavaScriptEnabled")
public class ZenWebDialog extends Dialog {

	/** 页面中 js 对象的名字 */
	public static final String JS_NAME = "lannoria";

	protected WebView mWebView;
	/**
	 * Stays null unless setPayCallback is called, in which case onPayInfo only dismisses the
	 * dialog.
	 */
	protected PayCallback payCallback;
	private ProgressBar progressBar;
	private String url;

	public ZenWebDialog(Context context, String url) {
		this(context, url, true);
	}

	/**
	 * @param cancelable 返回键、返回按钮能否关闭对话框
	 */
	protected ZenWebDialog(Context context, String url, boolean cancelable) {
		super(context, R.style.SMSDialogStyle);
		this.url = url;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(cancelable);

		FrameLayout root = new FrameLayout(getContext());

		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true); // 支持js
		// progressBar is assigned further down; these callbacks run only after onCreate starts
		// loading, and by then it is set.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}
		});
		mWebView.addJavascriptInterface(new WebJavaScriptInterface(), JS_NAME);
		root.addView(mWebView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Added after the WebView, so the FrameLayout draws it on top of the page; the back button
		// is added last for the same reason.
		progressBar = new ProgressBar(getContext());
		progressBar.setIndeterminateDrawable(getContext().getResources().getDrawable(
				R.drawable.webview_loading));
		root.addView(progressBar, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		ImageButton backBtn = new ImageButton(getContext()); // 返回按钮
		backBtn.setScaleType(ImageView.ScaleType.CENTER);
		backBtn.setImageResource(R.drawable.btn_webview_back);
		backBtn.setBackgroundResource(android.R.color.transparent);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		root.addView(backBtn, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.LEFT | Gravity.TOP));

		setContentView(root);
		// Called after setContentView so the window fills the screen instead of wrapping its
		// content.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void setPayCallback(PayCallback payCallback) {
		this.payCallback = payCallback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Dialog runs onCreate on the first show(), so building the dialog does not load anything
		// until it is shown.
		mWebView.loadUrl(url);
	}

	/**
	 * 网页能后退时后退，否则按对话框的返回处理
	 */
	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			// Dialog's default back handling cancels only when the dialog is cancelable, so when
			// cancelable is false, the back key and button do nothing once the page history is
			// used up.
			super.onBackPressed();
		}
	}

	protected class WebJavaScriptInterface {

		/**
		 * 页面交回新的支付信息，重新发起支付
		 */
		@JavascriptInterface
		public void onPayInfo(final String payInfo) {
			// WebView calls interface methods on a background thread, so the dismiss and the
			// callback are handed to BaseHelper.runOnMainThread.
			BaseHelper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					dismiss();
					if (payCallback != null) {
						// Goes through PayCallback.onFinished(int, String), which adds the pay
						// type stored on that callback.
						payCallback.onFinished(1026, payInfo);
					}
				}
			});
		}
	}
}
