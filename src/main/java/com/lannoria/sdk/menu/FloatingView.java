/*
 * Places one content view as an application window over the game activity. show adds the view to
 * the WindowManager the first time and afterwards only makes it visible. hide keeps the view
 * attached but GONE, and release detaches it. setContentView must be called before the first show.
 */
package com.lannoria.sdk.menu;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * 游戏界面上的悬浮窗，随 activity 显示、隐藏和释放
 */
public class FloatingView {

	private WindowManager windowManager;

	private WindowManager.LayoutParams params;

	private View contentView;

	/** 是否已加到窗口中 */
	private boolean added;

	/**
	 * @param context 游戏的 activity，悬浮窗挂在它的窗口上
	 */
	public FloatingView(Context context) {
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		params = new WindowManager.LayoutParams();
		// A TYPE_APPLICATION window needs an activity's window token, which the activity's own
		// WindowManager supplies.
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		// TRANSLUCENT lets the transparent parts of the content show the game underneath.
		params.format = PixelFormat.TRANSLUCENT;
		// 不抢焦点，窗口外的触摸交给游戏
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	public void setContentView(View view) {
		contentView = view;
	}

	/**
	 * 登录结果可能在请求线程回调，窗口只能在主线程添加
	 */
	public void show() {
		// Off the main thread, show posts itself to the main looper and returns, so the rest of
		// the method only ever runs there.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					show();
				}
			});
			return;
		}
		// The added flag keeps the same view from being added twice, which WindowManager would
		// reject with an exception.
		if (!added) {
			windowManager.addView(contentView, params);
			added = true;
		}
		contentView.setVisibility(View.VISIBLE);
	}

	public void hide() {
		contentView.setVisibility(View.GONE);
	}

	/**
	 * Clearing added means a later show attaches the view again.
	 */
	public void release() {
		if (added) {
			windowManager.removeView(contentView);
			added = false;
		}
	}
}
