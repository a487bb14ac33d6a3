/*
 * Inflates layouts and sizes login dialogs with the context held by the LannoRiaPlatform
 * singleton, instead of a context passed in by the caller.
 */
package com.lannoria.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

import com.lannoria.platform.LannoRiaPlatform;

/**
 * 布局工具，使用平台的Context
 */
public class LayoutUtils {

	private LayoutUtils() {
	}

	private static Context getContext() {
		return LannoRiaPlatform.getInstance().getContext();
	}

	/**
	 * 用平台Context加载布局
	 */
	public static View getView(int layoutId) {
		// With a null root, the layout's own root layout params are not applied.
		return LayoutInflater.from(getContext()).inflate(layoutId, null);
	}

	/**
	 * 登录框宽度: 屏幕短边的9/10，横竖屏一致
	 */
	public static int getResizeWidth() {
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// For example, 1080x1920 gives 1080*9/10 = 972 in either orientation; multiplying before
		// dividing keeps integer precision.
		return Math.min(dm.widthPixels, dm.heightPixels) * 9 / 10;
	}
}
