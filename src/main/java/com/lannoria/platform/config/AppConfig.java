/*
 * Process-wide configuration kept in mutable static fields. setAppInfo must run first: it reads
 * device data and the bundled build_app.properties, which set the app id, SDK and pay types, pay
 * support list, channel and server. initSdkConfig then applies the server's SDK config JSON on
 * top. It reads AppConfig.channel, so calling it before setAppInfo has built the channel fails
 * with a NullPointerException.
 */
package com.lannoria.platform.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.lannoria.platform.BaseHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

public class AppConfig {

	/**
	 * Carrier codes used as the values of carrierMap.
	 */
	public static final int MOBILE = 1;
	public static final int UNICOM = 2;
	public static final int TELECOM = 3;
	public static final int UNKNOWN = 0;

	public static int appId = 0;
	/**
	 * 游戏id
	 */
	public static int gameId = 0;
	/**
	 * 游戏版本号
	 */
	public static String gameVersion = null;
	/**
	 * 是否离线
	 */
	public static boolean offline = false;
	/**
	 * 是否启用大厅
	 */
	public static boolean lobbyEnable = false;
	/**
	 * 是否 lannoria 游戏
	 */
	public static boolean isLannoRia = false;
	/**
	 * 是否横屏模式
	 */
	public static boolean landscape = false;
	/**
	 * 输出 logcat 日志
	 */
	public static boolean logcat = false;
	
	/**
	 * Replaced only by a positive accountLimit in the SDK config JSON; a missing or zero value
	 * keeps 2.
	 */
	public static int accountLimit = 2;

	/**
	 * Maps position to pay type id, in the order buildPaySupport parses them; for example "2,33"
	 * becomes 0→2 and 1→33.
	 */
	public static SparseIntArray payTypeIntArray = new SparseIntArray();

	public static String imei = null;
	public static String channel = null;
	public static String webServer = null;
	/**
	 * 短信网关地址
	 */
	public static String smsGateway = "203.0.113.10";
	public static String lobbyXmlUrl = null;
	/**
	 * The "channel.subchannel" pair, without the optional mmiap.xml channel segment that
	 * AppConfig.channel may carry.
	 */
	public static String updateChannel = null;
	public static String deviceName = null;
	public static String appVersion = null;
	public static String sdkVersion = null;

	public static int sdkType = 0;
	public static int payType = 0;
	public static String paySupport = null;

	public static boolean isThirdPay = false;
	public static boolean mmpayCustomSkin = false;
	public static boolean thirdCustomSkin = false;

	/**
	 * Maps a channel id to a carrier code. It is never cleared, so repeated initSdkConfig calls
	 * only add or overwrite entries.
	 */
	public static HashMap<String, Integer> carrierMap = new HashMap<String, Integer>();

	public static void setAppInfo(Context context) {
		imei = BaseHelper.getDeviceId();
		deviceName = Build.MODEL;
		PackageInfo info = BaseHelper.getPackageInfo();
		if (info != null) {
			// Dots are removed from the version name, so "1.2.3" becomes "123".
			appVersion = info.versionName.replace(".", "");
		}
		readProperties(context);
	}

	public static void setGameInfo(int gameId, String gameVersion) {
		AppConfig.gameId = gameId;
		AppConfig.gameVersion = gameVersion;
	}
	
	public static void initSdkConfig(JSONObject jsonObject){
		// optInt yields 0 when the key is missing, which the positive check below ignores.
		int count = jsonObject.optInt("accountLimit");
		if(count > 0){
			AppConfig.accountLimit = count;
		}
		
		int available = jsonObject.optInt("mmpayCustomSkin");
		// Custom skins apply only when the flag is 1, the channel does not end in ten zeros and
		// the channel differs from updateChannel. The last test holds only when buildChannel
		// appended a non-empty channel from mmiap.xml.
		if(available == 1 && !AppConfig.channel.endsWith("0000000000") && !AppConfig.channel.equals(AppConfig.updateChannel)){
			AppConfig.mmpayCustomSkin = true;
			// Only SDK types 17, 22 and 46 have their own skin flag; for any other type
			// thirdCustomSkin keeps its current value.
			switch (AppConfig.sdkType) {
			case 17: // huawei
				available = jsonObject.optInt("huaweiCustomSkin");
				if(available == 1){
					AppConfig.thirdCustomSkin = true;
				}
				break;
			case 22: // oppo
				available = jsonObject.optInt("oppoCustomSkin");
				if(available == 1){
					AppConfig.thirdCustomSkin = true;
				}
				break;
			case 46: // anzhi
				available = jsonObject.optInt("anzhiCustomSkin");
				if(available == 1){
					AppConfig.thirdCustomSkin = true;
				}
			}
		}

		JSONObject lobby = jsonObject.optJSONObject("lobby");
		if(lobby != null){
			// optString gives "" for a missing resUrl, so the lobby is enabled only when a
			// non-empty URL is present.
			AppConfig.lobbyXmlUrl = lobby.optString("resUrl");
			if(!TextUtils.isEmpty(AppConfig.lobbyXmlUrl)){
				AppConfig.lobbyEnable = true;
			}
		}
		
		JSONObject carrier = jsonObject.optJSONObject("carrier");
		if (carrier == null) {
			return;
		}
		String[] mobileChannels = carrier.optString("mobile").split(",");
		String[] unicomChannels = carrier.optString("unicom").split(",");
		String[] telecomChannels = carrier.optString("telecom").split(",");
		// Telecom, then unicom, then mobile are written, so an id listed under several carriers
		// ends up as MOBILE over UNICOM over TELECOM. Empty pieces from stray commas are skipped.
		for (int i = 0; i < telecomChannels.length; i++) {
			if (!TextUtils.isEmpty(telecomChannels[i])) {
				carrierMap.put(telecomChannels[i], TELECOM);
			}
		}
		for (int i = 0; i < unicomChannels.length; i++) {
			if (!TextUtils.isEmpty(unicomChannels[i])) {
				carrierMap.put(unicomChannels[i], UNICOM);
			}
		}
		for (int i = 0; i < mobileChannels.length; i++) {
			if (!TextUtils.isEmpty(mobileChannels[i])) {
				carrierMap.put(mobileChannels[i], MOBILE);
			}
		}
	}

	/**
	 * The finally block runs even when the asset cannot be opened. app_id is then read from empty
	 * properties, and parseInt throws a NumberFormatException, so the file with app_id is
	 * required.
	 */
	private static void readProperties(Context context) {
		Properties properties = new Properties();
		InputStream is = null;
		try {
			is = context.getAssets().open("build_app.properties");
			properties.load(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			AppConfig.appId = Integer.parseInt(properties.getProperty("app_id"));
			// gameId starts equal to appId until setGameInfo replaces it.
			AppConfig.gameId = AppConfig.appId;
			AppConfig.sdkType = Integer.parseInt(properties.getProperty("sdk_type", "1"));
			AppConfig.sdkVersion = properties.getProperty("sdk_version", "1");
			// pay_type falls back to the SDK type, so an SDK build with no pay_type pays through
			// its own SDK.
			AppConfig.payType = Integer.parseInt(properties.getProperty("pay_type", String.valueOf(AppConfig.sdkType)));

			// Must run after sdkType is set, because buildPaySupport merges sdkType into the
			// support list.
			buildPaySupport(properties);
			buildChannel(context, properties);

			AppConfig.webServer = properties.getProperty("web_server", NetworkConfig.DEFAULT_SERVER);
			AppConfig.smsGateway = properties.getProperty("sms_gateway", AppConfig.smsGateway);

			AppConfig.logcat = Boolean.parseBoolean(properties.getProperty("logcat", "false"));
			AppConfig.landscape = Boolean.parseBoolean(properties.getProperty("landscape", "false"));
			AppConfig.offline = Boolean.parseBoolean(properties.getProperty("offline", "false"));
			AppConfig.isThirdPay = Boolean.parseBoolean(properties.getProperty("third_pay", "false"));
		}
	}

	/**
	 * Builds the pay type list from pay_support and appends sdkType when it is missing and not 0.
	 * For example, "2,33" with sdkType 17 gives payTypeIntArray {0:2, 1:33, 2:17} and paySupport
	 * "2.33.17". If 17 is already listed, the string is kept as given.
	 */
	private static void buildPaySupport(Properties properties) {
		String pay_support = properties.getProperty("pay_support", "");

		StringBuffer supportBuffer = new StringBuffer();
		if (!TextUtils.isEmpty(pay_support)) {
			supportBuffer.append(pay_support);
		}
		
		boolean contains = false;
		// Both sides are wrapped in commas so only whole entries match; sdkType 1 does not match
		// "17".
		if(!TextUtils.isEmpty(pay_support) && ("," + pay_support + ",").indexOf("," + sdkType + ",") > -1){
			contains = true;
		}

		if (!contains && sdkType != 0) {
			if (!TextUtils.isEmpty(pay_support)) {
				supportBuffer.append(",");
			}
			supportBuffer.append(sdkType);
			pay_support = supportBuffer.toString();
		}
		
		String[] payTypeArray = pay_support.split(",");
		int index = 0;
		for (int i = 0; i < payTypeArray.length; i++) {
			// Empty entries are skipped and index only moves on a stored value, so positions stay
			// contiguous. A non-numeric entry makes parseInt throw.
			if(!TextUtils.isEmpty(payTypeArray[i])){
				payTypeIntArray.put(index, Integer.parseInt(payTypeArray[i]));
				index++;
			}
		}
		

		AppConfig.paySupport = pay_support.replace(',', '.');

	}

	/**
	 * final_channel and final_sub_channel fall back to channel and sub_channel. Both must be
	 * non-empty or a NullPointerException is thrown. For example, channel "A", sub channel "B" and
	 * an mmiap.xml channel "C" give updateChannel "A.B" and channel "A.B.C".
	 */
	private static void buildChannel(Context context, Properties properties) {
		String final_channel = properties.getProperty("final_channel",
				properties.getProperty("channel"));
		String final_sub_channel = properties.getProperty("final_sub_channel",
				properties.getProperty("sub_channel"));
		if (TextUtils.isEmpty(final_channel) || TextUtils.isEmpty(final_sub_channel)) {
			throw new NullPointerException("channel can't be null");
		}

		StringBuffer channelBuffer = new StringBuffer();
		channelBuffer.append(final_channel).append('.').append(final_sub_channel);
		AppConfig.updateChannel = channelBuffer.toString();
		InputStream is = null;

		try {
			is = context.getClass().getClassLoader().getResourceAsStream("mmiap.xml");
			if (is != null) {
				String xmlStr = BaseHelper.convertStreamToString(is);
				String mmChannelID = BaseHelper.parserXmlByTag(xmlStr, "channel");
				if (!TextUtils.isEmpty(mmChannelID)) {
					channelBuffer.append('.').append(mmChannelID);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Set in finally so that a missing or unreadable mmiap.xml still leaves channel as
			// "channel.subchannel".
			AppConfig.channel = channelBuffer.toString();
		}

	}

}
