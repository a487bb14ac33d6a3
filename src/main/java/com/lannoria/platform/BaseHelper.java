/*
 * Static helpers built around one shared Context that setContext must supply before any method
 * that reads it. Most calls then query system services or the package manager for device, network,
 * SIM and app details, and many catch failures and return null, "", 0 or -1 instead. The hashing,
 * stream, JSON, XML, full-width text and date helpers need no Context. UI work such as toasts and
 * the loading dialog goes through runOnMainThread, which runs a task at once on the main thread or
 * posts it there. The loading dialog lives in one static field, and every show first dismisses the
 * previous dialog.
 */
package com.lannoria.platform;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lannoria.platform.config.AppConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BaseHelper {

	/**
	 * Holds the single loading dialog; it is only read and written inside runnables given to
	 * runOnMainThread, so the main thread owns it.
	 */
	static Dialog dialog;
	static final String TAG = "BaseHelper";
	/**
	 * Stays null until setContext is called; helpers that read it without a catch then throw a
	 * NullPointerException.
	 */
	private static Context mContext;
	
	public static void setContext(Context context){
		mContext = context;
	}
	
	public static Context getContext(){
		return mContext;
	}
	
	public static Context getApplicationContext() {
		return mContext.getApplicationContext();
	}

	public static CharSequence getText(int id) {
		return getApplicationContext().getText(id);
	}

	public static String getString(int id) {
		return getApplicationContext().getString(id);
	}

	/**
	 * 根据UTF-8编码进行MD5加密
	 */
	public static String md5(String string) {
		String md5Text = null;
		// Null, empty or whitespace-only input returns null; other input is hashed untrimmed, so
		// "a" and " a" differ.
		if (string == null || string.trim().length() < 1) {
			return md5Text;
		}
		try {
			md5Text = getMD5(string.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return md5Text;
	}

	private static String getMD5(byte[] source) {
		String s = null;
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			java.security.MessageDigest md = java.security.MessageDigest
					.getInstance("MD5");
			md.update(source);
			byte tmp[] = md.digest();
			// An MD5 digest is 16 bytes, giving 32 lowercase hex characters.
			char str[] = new char[16 * 2];
			int k = 0;
			for (int i = 0; i < 16; i++) {
				byte byte0 = tmp[i];
				// The byte is sign-extended before the shift, but & 0xf keeps only the high
				// nibble; byte 0xAB (-85) gives index 10, 'a', and the next line gives 'b'.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			s = new String(str);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return s;
	}

	public static String convertStreamToString(InputStream is) {
		// Uses the platform default charset; readLine drops line terminators and lines are joined
		// with no separator, so "a\nb" becomes "ab".
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			// A read error is only printed; whatever was read before it is still returned.
			e.printStackTrace();
		} finally {
			try {
				// The caller's stream is closed here in every case, so it cannot be reused.
				is.close();
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public static JSONObject string2JSON(String str, String split) {
		JSONObject json = new JSONObject();
		try {
			// The separator is a regular expression, so characters such as "." or "|" must be
			// escaped by the caller.
			String[] arrStr = str.split(split);
			for (int i = 0; i < arrStr.length; i++) {
				String[] arrKeyValue = arrStr[i].split("=");
				// The key ends at the first '=' and the value is everything after it, so
				// "a=1&b=x=y" split on "&" gives a=1 and b=x=y. A piece with no '=' makes
				// substring throw, and the object built so far is returned.
				json.put(arrKeyValue[0], arrStr[i].substring(arrKeyValue[0].length()+1));
			}
			return json;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public static JSONObject string2JSON(String str) {
		JSONObject json = null;
		try {
			// Text that is not a valid JSON object makes this return null, so callers must check
			// the result.
			json = new JSONObject(str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static void log(String tag, String info) {
		// Null or empty text is dropped, and output appears only when AppConfig.logcat is true,
		// always at error level.
		if (!TextUtils.isEmpty(info)) {
			if (AppConfig.logcat) {
				Log.e(tag, info);
			}
		}
	}

	public static void chmod(String permission, String path) {
		try {
			// Runtime.exec splits this string on whitespace, so neither argument may contain
			// spaces; the process is started but not waited for.
			String command = "chmod " + permission + " " + path;
			Runtime runtime = Runtime.getRuntime();
			runtime.exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断网络是否可用
	 * 
	 * @return boolean
	 */
	public static boolean isConnected() {
		ConnectivityManager connectivity = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNet = connectivity.getActiveNetworkInfo();
		return activeNet != null ? activeNet.isConnected() : false;
	}

	/**
	 * 获取Imei或Mac
	 * 
	 * @return String
	 */
	public static String getDeviceId() {
		TelephonyManager phoneMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = phoneMgr.getDeviceId();
		// Falls back to the Wi-Fi MAC when the telephony id is null or empty; that fallback can
		// itself give "" or null.
		if(TextUtils.isEmpty(deviceId)){
			deviceId = getLocalMacAddress();
		}
		return deviceId;
	}
	
	/**
	 * 获取当前设备的MAC地址
	 * @return
	 */
	public static String getLocalMacAddress() {
		String mac = "";
		try {
			WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			// Any failure leaves the empty string; otherwise the system's value is returned, which
			// may be null.
			mac = info.getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mac;
	}
	
	/**
	 * 获取当前设备的IP
	 * @return
	 */
	public static String getLocalIPAddress(){
		String ip="";
		try {
			WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();
			ip = Formatter.formatIpAddress(ipAddress);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return ip;
	}

	/**
	 * 获取运营商
	 * 
	 * @return String
	 */
	public static String getSimOperator() {
		TelephonyManager phonMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return phonMgr.getSimOperator();
	}

	public static int getCarrierType() {
		String simOperator = getSimOperator();
		int carrier = AppConfig.UNKNOWN;
		// An unknown or null operator code leaves carrier UNKNOWN.
		if (AppConfig.carrierMap.get(simOperator) != null) {
			carrier = AppConfig.carrierMap.get(simOperator);
		}
		return carrier;
	}

	public static PackageInfo getPackageInfo() {
		PackageInfo info = null;
		String pkgName = mContext.getPackageName();
		try {
			// A missing package only prints the error and returns null; getAppVersion maps that to
			// 0, getAppName and getAppIcon to null.
			info = mContext.getPackageManager().getPackageInfo(pkgName,
					PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info;
	}

	public static int getAppVersion() {
		PackageInfo info = getPackageInfo();
		return (info != null) ? info.versionCode : 0;
	}

	public static String getAppName() {
		PackageInfo info = getPackageInfo();
		String appName = null;
		if (info != null) {
			appName = info.applicationInfo.loadLabel(
					mContext.getPackageManager())
					.toString();
		}
		return appName;
	}

	public static Drawable getAppIcon() {
		PackageInfo info = getPackageInfo();
		Drawable appIcon = null;
		if (info != null) {
			appIcon = info.applicationInfo.loadIcon(mContext
					.getPackageManager());
		}
		return appIcon;
	}

	public static String getSDPath() {
		// Only MEDIA_MOUNTED is accepted, so read-only storage also gives null.
		return isSdCardMounted() ? Environment.getExternalStorageDirectory()
				.getAbsolutePath() : null;
	}

	public static boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static String getResFileContent(String fileName) {
		String result = "";
		try {
			// Reads a file from the assets folder; line breaks are lost through
			// convertStreamToString, and a missing file gives "".
			InputStream is = mContext.getResources().getAssets().open(fileName);
			result = convertStreamToString(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 从string中解析出指定xml标签的值
	 * 
	 * @param Content
	 * @param ElementTag
	 * @return
	 */
	public static String parserXmlByTag(String Content, String ElementTag) {
		String Result = "";
		if (!TextUtils.isEmpty(Content)) {
			String Tag = null;
			try {
				XmlPullParserFactory pFactory = XmlPullParserFactory
						.newInstance();
				XmlPullParser pParser = pFactory.newPullParser();
				ByteArrayInputStream inputStream = new ByteArrayInputStream(
						Content.getBytes());
				pParser.setInput(inputStream, "utf-8");
				// Every start tag is checked and each match overwrites Result, so the last match
				// wins: "<r><a>1</a><a>2</a></r>" with tag "a" gives "2". nextText leaves the
				// parser on the end tag, and next() continues from there.
				for (int i = pParser.getEventType(); i != XmlPullParser.END_DOCUMENT; i = pParser
						.next()) {
					switch (i) {
					case XmlPullParser.START_TAG:
						Tag = pParser.getName();
						if (ElementTag.equals(Tag)) {
							Result = pParser.nextText();
						}
						break;
					}
				}
			} catch (XmlPullParserException e) {
				// A parse error is only logged; a value found before it is kept, otherwise "" is
				// returned. A matching element with child tags makes nextText throw and lands
				// here.
				BaseHelper.log(TAG, e.getMessage());
			} catch (IOException e) {
				BaseHelper.log(TAG, e.getMessage());
			}
		}
		return Result;
	}

	public static String getMetaValue(String metaKey) {
		String metaValue = "";
		try {
			String pkgName = mContext.getPackageName();
			ApplicationInfo info = mContext.getPackageManager()
					.getApplicationInfo(pkgName,
							PackageManager.GET_META_DATA);
			// Bundle.getString gives null for an absent key or one holding a non-string value,
			// such as a plain number.
			metaValue = info.metaData.getString(metaKey); // 获取Key对应的Value
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return metaValue;
	}

	public static void gotoBrowsers(String url) {
		try {
			Uri uri = Uri.parse(url);
			Intent it = new Intent();
			it.setAction(Intent.ACTION_VIEW);
			it.setData(uri);
			// mContext may be an application context, and starting an activity from outside an
			// activity needs FLAG_ACTIVITY_NEW_TASK; a URL no app can open throws, and that is
			// caught below.
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	public static String getOSVer() {
		// SDK level 19 gives "android19".
		return "android" + Build.VERSION.SDK_INT;
	}
	
	public static String getScreenResolution(){
		DisplayMetrics dm = mContext.getApplicationContext().getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Uses the current orientation's pixels, such as "1080x1920" in portrait.
		return String.valueOf(width) + "x" + String.valueOf(height);
	}
	
	/**
	 * 将全角字符转换成半角字符
	 * 
	 * @param src
	 * @return
	 */
	public static String toDBC(String src) {
		char[] c = src.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// 12288 is the ideographic space, turned into an ASCII space.
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			// Full-width forms 65281..65374 map to ASCII 33..126 by subtracting 65248; full-width
			// 'Ａ' (65313) becomes 'A' (65).
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}
	
	public static boolean isWifiConnect(){
		ConnectivityManager connectivity = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNet = connectivity.getActiveNetworkInfo();
		// True only when the active network is Wi-Fi; unlike isConnected, it does not check
		// whether that network is connected.
		return  ((activeNet != null) && (activeNet.getType() == ConnectivityManager.TYPE_WIFI));
	}
	
	public static String getNetworkTypeName(){
		ConnectivityManager connectivity = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNet = connectivity.getActiveNetworkInfo();
		// Gives names such as "WIFI" or "MOBILE", or "" with no active network.
		return  (activeNet != null) ? activeNet.getTypeName() : "";
	}
	
	/**
	 * 获取SIM卡序列号
	 * 
	 * @return
	 */
	public static String getSimSerialNumber() {
		TelephonyManager phonMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return phonMgr.getSimSerialNumber();
	}
	
	/**
	 * 获取IMSI
	 * @return
	 */
	public static String getLocalIMSI(){
		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSubscriberId();
	}
	
	/**
	 * 利用手机卡序列号计算当前的省代码，序列号第9&10位
	 * @return
	 */
	public static int getProvinceCode(){
		int proCode = 0;
		String simSerialCode = getSimSerialNumber();
		try {
			if (!TextUtils.isEmpty(simSerialCode)) {
				// Takes the 9th and 10th characters, so "07" there gives 7; a serial shorter than
				// 10 characters or with non-digits there leaves 0.
				proCode = Integer.parseInt(simSerialCode.substring(8, 10));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return proCode;
	}
	
	/**
	 * 利用IMSI和返回信息计算当前的省代码
	 * @param mobileIMSIs
	 * @return
	 */
	public static int getProvinceCode(String mobileIMSIs) {
		// Without a SIM (no local IMSI, or one shorter than five digits) the result stays -1.
		int proCode = -1;
		String localIMSI = BaseHelper.getLocalIMSI();
		if (!TextUtils.isEmpty(mobileIMSIs) && localIMSI != null && localIMSI.length() >= 5) {
			// The first five IMSI characters are searched for anywhere in mobileIMSIs, so
			// "12345,67890" matches an IMSI starting "67890". On a match the serial-based code is
			// returned, which can be 0; otherwise the result stays -1.
			if (mobileIMSIs.contains(localIMSI.subSequence(0, 5))) {
				proCode = getProvinceCode();
			}
		}
		return proCode;
	}
	
	/**
	 * 获取栈顶活动名称
	 * @return
	 */
	public static String getTopActName(){
		String cls = null;
		try {
			ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the top task is requested; an empty list or a refused call is caught and null
			// is returned.
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
			cls = cn.getClassName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cls;
	}
	
	// 振动
	public static void vibrate(){
		try {
			Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates once for 500 milliseconds; a missing vibrator service is caught.
			vibrator.vibrate(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void setClipboard(String text){
		@SuppressWarnings("deprecation")
		ClipboardManager manager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		if(manager != null){
			manager.setText(text);
		}
	}
	
	/**
	 * 删除文件
	 * @param file
	 */
	public static void deleteFile(File file) {
		// Children are removed before their directory because File.delete only removes an empty
		// directory; a missing file is a no-op.
		if(file.exists()){
			if (file.isFile()) {
				file.delete();
			}else if (file.isDirectory()) {
				File files[] = file.listFiles();
				// listFiles returns null when a directory cannot be read; the directory is then left.
				for (int i = 0; files != null && i < files.length; i++) {
					deleteFile(files[i]);
				}
				file.delete();
			}
		}
	}
	
	public static void showToast(final String text, final int duration){
		// Toasts need a Looper thread, so the work goes to the main thread; empty or null text
		// shows nothing.
		BaseHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if(!TextUtils.isEmpty(text)){
					Toast.makeText(mContext, text, duration).show();
				}
			}
		});
	}
	
	public static void showToast(String text){
		showToast(text, Toast.LENGTH_SHORT);
	}
	
	public static void showToast(int resId){
		// The resource lookup runs on the calling thread; only the toast is moved to the main
		// thread.
		String text = mContext.getString(resId);
		showToast(text, Toast.LENGTH_SHORT);
	}
	
	public static void showToast(int resId, int duration){
		String text = mContext.getString(resId);
		showToast(text, duration);
	}

	public static void showLoading(Context context) {
		showLoading(context, null, false, true);
	}

	public static void showLoading(Context context, int resId, boolean isCancelAble) {
		String msg = context.getString(resId);
		showLoading(context, msg, false, isCancelAble);
	}

	public static void showSystemLoading(String msg) {
		showSystemLoading(msg, true);
	}

	public static void showSystemLoading(final String msg, final boolean isCancelAble) {
		// An application context has no window token, so the system flag makes the dialog a system
		// alert window.
		showLoading(getApplicationContext(), msg, true, isCancelAble);
	}

	public static void showLoading(final Context context, final String msg,
			final boolean isSystem, final boolean isCancelAble) {
		// From a background thread, both tasks are posted to the same main looper in order, so the
		// old dialog is gone before the new one is built.
		hideLoading();
		Runnable run = new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(isCancelAble);
				dialog = builder.create();
				// The title feature must be requested before the dialog's content is set, so it
				// comes before show.
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setFeatureDrawableAlpha(
						Window.FEATURE_OPTIONS_PANEL, 0);
				if (isSystem) {
					dialog.getWindow().setType(
							WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				}
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				dialog.show();
				LayoutInflater mInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// After show, the progress layout replaces the alert's own content; tv_progress
				// must exist in it when a message is given, and a null message keeps the layout's
				// own text.
				View v = mInflater.inflate(R.layout.progress_bar, null);
				if (!TextUtils.isEmpty(msg)) {
					TextView tvProgress = (TextView) v
							.findViewById(R.id.tv_progress);
					tvProgress.setText(msg);
				}
				dialog.getWindow().setContentView(v);
			}
		};
		BaseHelper.runOnMainThread(run);		
	}

	public static void hideLoading() {
		BaseHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Clears the field even when the dialog was already dismissed, so the next show
				// starts fresh.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				dialog = null;
			}
		});
	}

	public static void runOnMainThread(Runnable runnable) {
		// On the main thread the task runs before this returns; from any other thread it is queued
		// and this returns at once, before its effects.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();// 在主线程   
		} else {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(runnable);// 子线程   
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String formatDate(Long timeStamp){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
		// The argument is in seconds and is scaled to milliseconds; 86400 becomes 86400000, one
		// day after the epoch, formatted in the default time zone. A null argument throws when
		// unboxed.
		return  formatter.format(timeStamp * 1000);
	}
}
