/*
 * Shows a four-item floating menu over the host screen and runs each item's action: a contact
 * dialog, a forum page in a web dialog, the game URL in a browser, or a phone-binding prompt. One
 * shared instance holds the menu and its floating container. showFloatingView builds them only
 * while floating is enabled and no container exists. The host's focus, resume, pause and destroy
 * callbacks show, hide or release the container. onDestroy clears it so a later showFloatingView
 * call builds a new one.
 */
package com.lannoria.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannoria.dialog.DialogHelper;
import com.lannoria.dialog.LannoRiaDialog;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.sdk.config.SdkConfig;
import com.lannoria.sdk.menu.FloatingView;
import com.lannoria.sdk.menu.RayMenu;

import org.json.JSONObject;

public class MenuHelper {

	/**
	 * Parallel to ITEM_TEXT. An index here is the position handled in onMenuItemClick, and
	 * itemCount is taken from this array.
	 */
	private static final int[] ITEM_DRAWABLES = { R.drawable.composer_phone,
			R.drawable.composer_bbs, R.drawable.composer_game,
			R.drawable.composer_account };

	private static final String[] ITEM_TEXT = { "客服", "论坛", "游戏", "安全" };

	private static MenuHelper sInstance;
	public RayMenu rayMenu;
	public FloatingView mFloatingView;

	/**
	 * Lazily created and synchronized, so concurrent first calls share one instance.
	 */
	public static synchronized MenuHelper getInstance() {
		if (sInstance == null) {
			sInstance = new MenuHelper();
		}
		return sInstance;
	}

	public void showFloatingView(final Context context) {
		if(SdkConfig.isFloating && mFloatingView == null){
			final int itemCount = ITEM_DRAWABLES.length;
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rayMenu = (RayMenu) inflater.inflate(R.layout.ray_menu_view, null);
			for (int i = 0; i < itemCount; i++) {
				// A final copy per iteration lets each click listener keep its own index.
				final int position = i;
				LinearLayout layout = (LinearLayout) inflater
						.inflate(R.layout.ray_menu_item, null);
				ImageView item = (ImageView) layout.findViewById(R.id.iv_menu);
				TextView itemText = (TextView) layout.findViewById(R.id.tv_menu);
				item.setImageResource(ITEM_DRAWABLES[i]);
				itemText.setText(ITEM_TEXT[i]);
				rayMenu.addItem(layout, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onMenuItemClick(context, position);
					}
				});
			}
			mFloatingView = new FloatingView(context);
			mFloatingView.setContentView(rayMenu);
			mFloatingView.show();
			
			// 延迟1s开始动画 延迟1s 重复
			Handler handler = new Handler(Looper.getMainLooper());
			// After one second the menu runs showoff. It then posts a runnable that reposts itself
			// to rayMenu every 1000 ms.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					rayMenu.showoff();
					rayMenu.postDelayed(new Runnable() {
						@Override
						public void run() {
							rayMenu.postDelayed(this, 1000);
						}
					}, 1000);
				}
			}, 1000);
		}
	}

	private void onMenuItemClick(final Context context, int position) {
		switch (position) {
		case 0:
			showContact(context);

			break;

		case 1:
			// A URL ending in "com" is opened as it is. Any other is extended with "&key=value"
			// pairs, so it must already carry a query string.
			if(SdkConfig.bbsUrl.endsWith("com")){
				DialogHelper.showWebDialog(context, SdkConfig.bbsUrl);
				return;
			}
			StringBuffer buffer = new StringBuffer();
			buffer.append(SdkConfig.bbsUrl);

			JSONObject loginWebInfo = ZenUserInfo.getInstance().getJsonUserInfo();
			// With no login JSON, only gameId, imei and channel are appended. For example, "x?a=1"
			// becomes "x?a=1&gameId=...&imei=...&channel=...".
			if(loginWebInfo != null){
				String userId = loginWebInfo.optString("userId");
				String time = loginWebInfo.optString("time");
				String key = loginWebInfo.optString("key");
				buffer.append("&").append("userId=").append(userId);
				buffer.append("&").append("time=").append(time);
				buffer.append("&").append("key=").append(key);
			}
			buffer.append("&").append("gameId=").append(AppConfig.gameId);
			buffer.append("&").append("imei=").append(AppConfig.imei);
			buffer.append("&").append("channel=").append(AppConfig.channel);
			DialogHelper.showWebDialog(context, buffer.toString());
			break;

		case 2:
			BaseHelper.gotoBrowsers(SdkConfig.gameUrl);
			break;

		case 3:
			// A bound account only gets a toast showing its number, and no bind dialog.
			if(ZenUserInfo.getInstance().isMobileAccount){
				String message = String.format(
						context.getString(R.string.bind_mobile_already),
						ZenUserInfo.getInstance().mobile);
				BaseHelper.showToast(message);
			}else{
				showAccountBind(context);
			}
			break;

		}
	}

	/**
	 * The positive button opens the dialer with the contact number filled in but does not call.
	 * The negative button copies contactQQ to the clipboard, tries three app packages in order,
	 * launches the first one installed and toasts in every case.
	 */
	private void showContact(final Context context) {
		LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
		builder.setTitle(R.string.contact);
		String format = BaseHelper.getString(R.string.contact_us);
		String message = String.format(format, SdkConfig.contactQQ,
				SdkConfig.contactMobile, SdkConfig.sdkVersion);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.contact_phone,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_DIAL,
								Uri.parse("tel:" + SdkConfig.contactMobile));
						context.startActivity(intent);
					}
				});
		builder.setNegativeButton(R.string.contact_qq,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						BaseHelper.setClipboard(SdkConfig.contactQQ);
						PackageManager packageManager = context
								.getPackageManager();
						Intent intent = packageManager
								.getLaunchIntentForPackage("com.tencent.mobileqq");
						if (intent == null) {
							intent = packageManager
									.getLaunchIntentForPackage("com.tencent.minihd.qq");
						}
						if (intent == null) {
							intent = packageManager
									.getLaunchIntentForPackage("com.tencent.hd.qq");
						}
						if (intent != null) {
							context.startActivity(intent);
						}
						BaseHelper.showToast(R.string.contact_copy,
								Toast.LENGTH_LONG);
					}
				});
		builder.show();
	}

	/**
	 * Tapping bind shows the toast first, then asks AccountHelper to send the bind SMS, with null
	 * as its last argument.
	 */
	private void showAccountBind(final Context context) {

		LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
		builder.setTitle(R.string.bind_mobile_title);
		builder.setMessage(R.string.bind_mobile_message);
		builder.setPositiveButton(R.string.bind_mobile,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						BaseHelper.showToast(R.string.mobile_bind_send_already);
						AccountHelper.sendAccountSMS(context,
								AccountHelper.BIND_MOBILE, null);
					}
				});
		builder.show();
	}

	/**
	 * initWidth runs on every focus change. The container follows focus, shown when the window
	 * gains it and hidden when it loses it.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		if (rayMenu != null) {
			rayMenu.initWidth();
		}

		if (mFloatingView != null) {
			if (hasFocus) {
				mFloatingView.show();
			} else {
				mFloatingView.hide();
			}
		}
	}

	public void onResume() {
		if (mFloatingView != null) {
			mFloatingView.show();
		}
	}

	public void onPause() {
		if (mFloatingView != null) {
			mFloatingView.hide();
		}
	}

	/**
	 * Clearing the field lets showFloatingView build a new menu next time.
	 */
	public void onDestroy() {
		if (mFloatingView != null) {
			mFloatingView.release();
			mFloatingView = null;
		}
	}
}
