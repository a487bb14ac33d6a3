/*
 * Provides shortcut entry points for one-button prompt dialogs and for web dialogs. Each
 * showDialog overload fills in defaults and passes on to the six-argument form, which builds a
 * LannoRiaDialog inside a Runnable given to BaseHelper.runOnMainThread. showWebDialog hands its
 * work to the main thread in the same way.
 */
package com.lannoria.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.lannoria.platform.BaseHelper;
import com.lannoria.plugin.R;

/**
 * 常用对话框，均在主线程中显示
 */
public class DialogHelper {

	/**
	 * 提示对话框，只有确定按钮
	 */
	public static void showDialog(Context context, int messageId) {
		showDialog(context, context.getString(messageId));
	}

	/**
	 * 提示对话框，只有确定按钮
	 */
	public static void showDialog(Context context, String message) {
		showDialog(context, message, null);
	}

	/**
	 * 提示对话框，点击确定时回调
	 */
	public static void showDialog(Context context, String message,
			DialogInterface.OnClickListener listener) {
		// Defaults: the tips string as the title, the ok string on the positive button, and the
		// back key allowed to cancel.
		showDialog(context, context.getString(R.string.tips), message, R.string.ok, listener, true);
	}

	/**
	 * 对话框
	 * 
	 * @param title 标题，为 null 时不显示
	 * @param message 内容
	 * @param positiveTextId 确定按钮文字
	 * @param listener 确定按钮回调
	 * @param cancelable 返回键能否取消
	 */
	public static void showDialog(final Context context, final String title, final String message,
			final int positiveTextId, final DialogInterface.OnClickListener listener,
			final boolean cancelable) {
		BaseHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
				// With a null title, setTitle is skipped, so the builder's title stays null and
				// create() hides tv_title.
				if (title != null) {
					builder.setTitle(title);
				}
				builder.setMessage(message);
				// A null listener makes this button cancel the dialog instead of calling back, as
				// setupButton in LannoRiaDialog.Builder shows.
				builder.setPositiveButton(positiveTextId, listener);
				builder.setCancelable(cancelable);
				builder.show();
			}
		});
	}

	/**
	 * 用 webview 对话框打开网页
	 */
	public static void showWebDialog(final Context context, final String url) {
		BaseHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				new ZenWebDialog(context, url).show();
			}
		});
	}
}
