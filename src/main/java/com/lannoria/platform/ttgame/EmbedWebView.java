/*
 * Shows a web page as an overlay that is added once to the activity's content view and then reused
 * through a static instance. showEmbedWebView runs on the main thread. An empty json hides the
 * overlay and gives focus back to the view that held it before. Action type 34 reads position,
 * size and url from the JSON; any other type uses the full screen with json as the url. init then
 * replaces the WebView and lays it out with a back button and a progress bar. The back button and
 * back key step back through history and hide the overlay when none is left, and page script can
 * hide it too.
 */
package com.lannoria.platform.ttgame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.config.ZenDefine;
import com.lannoria.plugin.R;

import org.json.JSONObject;

/**
 * 内嵌web page
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class EmbedWebView extends AbsoluteLayout implements View.OnClickListener {

	/**
	 * Only one overlay is kept; it is created on the first non-empty show and reused by later
	 * shows.
	 */
	private static EmbedWebView instance;

	private WebView mWebView;
	private ImageButton backBtn;
	/**
	 * The view that had focus before the overlay was shown; it gets focus back when an empty json
	 * hides the overlay.
	 */
	private View preView;
	/**
	 * Action type of the latest show; 34 selects the framed, non-focusable layout in init.
	 */
	private int actionType;

	public EmbedWebView(Context context) {
		super(context);
	}

	public static void showEmbedWebView(final Context context,
			final int actionType, final String json) {
		// The context must be an Activity, because both this cast and addContentView need one.
		final Activity activity = (Activity) context;
		BaseHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (TextUtils.isEmpty(json)) {
						if (instance != null) {
							instance.setVisibility(View.GONE);
							instance.clearFocus();
							instance.mWebView.clearFocus();
							if(instance.preView!=null)
								instance.preView.requestFocus();
						}
					} else {

						// x and y stay 0 outside type 34, so the full-screen page starts at the
						// top-left corner.
						int x = 0, y = 0, h = 0, w = 0;
						String url;
						if (actionType == 34) {
							JSONObject obj = new JSONObject(json);
							// A missing key gives NaN from optDouble, and the int cast turns NaN
							// into 0.
							x = (int) obj.optDouble("x");
							y = (int) obj.optDouble("y");
							h = (int) obj.optDouble("height");
							w = (int) obj.optDouble("width");
							url = obj.optString("url");
						} else {
							h = context.getResources().getDisplayMetrics().heightPixels;
							w = context.getResources().getDisplayMetrics().widthPixels;
							url = json;
						}

						if (instance == null) {
							instance = new EmbedWebView(activity);
							instance.setBackgroundColor(Color.TRANSPARENT);
							instance.setLayoutParams(new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT));

							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT,
									FrameLayout.LayoutParams.MATCH_PARENT);
							activity.addContentView(instance, params);
						}
						// Captured on every show, before init moves focus into the WebView.
						instance.preView = activity.getWindow().getCurrentFocus();
						instance.actionType = actionType;
						instance.init(url, w, h, x, y);
						instance.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					// Any failure, such as bad JSON for type 34, hides the overlay instead of
					// letting the exception escape.
					if (instance != null) {
						instance.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	/**
	 * Rebuilds every child on each call: a new progress bar, a new back button, and a new WebView
	 * that replaces the old one.
	 */
	@SuppressLint("NewApi")
	private void init(String url, int w, int h, int x, int y) {

		final ProgressBar progressBar = new ProgressBar(getContext());
		progressBar.setIndeterminateDrawable(getResources().getDrawable(
				R.drawable.webview_loading));

		backBtn = new ImageButton(getContext()); // 返回按钮
		backBtn.setScaleType(ImageView.ScaleType.CENTER);
		backBtn.setImageResource(R.drawable.btn_webview_back);
		backBtn.setBackgroundResource(android.R.color.transparent);
		backBtn.setOnClickListener(this);

		if (mWebView != null) { // 换下的旧 WebView 先销毁
			removeView(mWebView);
			mWebView.destroy();
		}
		mWebView = new WebView(getContext());
		// The software layer is applied only from API 14 on.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) { // 禁用硬件加速
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setVerticalScrollBarEnabled(false); // 隐藏滚动条
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true); // 支持js
		// Consumes only the back key, so other keys still reach the page; back steps through
		// history while possible and hides the overlay otherwise.
		mWebView.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				Log.e("msg", "v:" + v + "  |backBtn:" + backBtn + "  |keyCode:"
						+ keyCode + "   |event:" + event);
				Log.e("msg", "");
				if ((keyCode == KeyEvent.KEYCODE_BACK) ) {
					if (mWebView != null && mWebView.canGoBack()) {
						mWebView.goBack();
					} else {
						instance.setVisibility(View.GONE);
					}
					result = true;
				}
				return result;
			}
		});

		// While a page loads, the WebView is hidden and the progress bar shown; when loading ends
		// they swap and the WebView takes focus.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);
				mWebView.requestFocus();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				mWebView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		});
		// Page script reaches onDismiss and onAndroidProtocol through the name "dismiss".
		mWebView.addJavascriptInterface(new DismissJavaScriptInterface(),
				"dismiss");

		// Clears the frame, button and progress bar of the previous show before the new ones are
		// added below.
		removeAllViews();
		mWebView.loadUrl(url);

		// Type 34 is a framed page with no back button and no focus. Other types get a focusable
		// page on a background whose alpha byte is one lower than ZenDefine.embedWebViewColor.
		if (actionType == 34) {
			mWebView.setFocusable(false);
			backBtn.setVisibility(View.GONE);
			this.setBackgroundColor(Color.TRANSPARENT);
		} else {
			mWebView.setFocusable(true);
			this.setBackgroundColor(ZenDefine.embedWebViewColor-0x1000000);
		}

		FrameLayout fl = new FrameLayout(getContext());
		fl.addView(mWebView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// Touches the WebView does not handle are consumed here, so they do not reach views under
		// the overlay.
		fl.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// AbsoluteLayout.LayoutParams takes width, height, x, y in that order.
		addView(fl, new LayoutParams(w, h, x, y));
		addView(backBtn, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, dip2px(10), dip2px(4.5f))); // 左上角

		// Placed at 7/16 of the frame's size from its origin so it sits near the middle, e.g.
		// w=1600 and x=0 give x 700.
		addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, w * 7 / 16 + x, h * 7 / 16 + y)); // 中间

		invalidate();
	}

	/**
	 * Rounds to the nearest pixel, e.g. 4.5dp at density 1.5 is 6.75 + 0.5 = 7.25, which becomes
	 * 7.
	 */
	public int dip2px(float dpValue) {
		final float scale = getContext().getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	@Override
	public void onClick(View v) {
		Log.e("msg", v+"  |"+backBtn);
		// Same rule as the back key: step back in history, else hide the overlay.
		if (v == backBtn) {
			if (mWebView != null && mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				instance.setVisibility(View.GONE);
			}
		} 
	}

	/**
	 * Its methods are called from page script on a thread other than the main one, so onDismiss
	 * posts the hide to the main thread.
	 */
	class DismissJavaScriptInterface {

		@JavascriptInterface
		public void onDismiss() {
			if (instance != null) {
				BaseHelper.runOnMainThread(new Runnable() {

					@Override
					public void run() {
						instance.setVisibility(View.GONE);
					}
				});
			}
		}

		@JavascriptInterface
		public void onAndroidProtocol(String url) {
			// Passes the url supplied by the page to the native side as event 103.
			LannoRiaPlatformJNI.onEvent(103, url);
		}
	}

}
