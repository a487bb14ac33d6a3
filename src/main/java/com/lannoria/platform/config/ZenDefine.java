/*
 * Defines integer command codes in several groups, a map from action codes to names, and mutable
 * static platform state shared by the rest of the program. setCarrier turns a carrier string into
 * one of the carrier constants and caches the pay type that getPayTypeByCarrier picks from
 * AppConfig's configured pay types. readProperties loads per-game settings from an asset file.
 * setCarrier reads AppConfig.payTypeIntArray at call time, so that list must be filled before it
 * runs.
 */
package com.lannoria.platform.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lannoria.platform.BaseHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class ZenDefine {
  /**
   * UNKNOWN is also what setCarrier stores for any carrier string it does not recognize.
   */
  public static final int UNKNOWN = 0;

  public static final int MOBILE = 1;
  public static final int UNICOM = 2;
  public static final int TELECOM = 3;
  
  public final static int FAILED_CODE = 0;
  public final static int SUCCEED_CODE = 1;

  /**
   * The command groups reuse the same small integers (1 is GET_GAME_VERSION, SET_CLIPBOARD and
   * SHOW_SLIDING_MENU), so a code only has meaning together with the group it is used with.
   */
  public final static int GET_GAME_VERSION = 1;
  public final static int GET_MIN_SDK_VERSION = 2;

  public final static int SET_CLIPBOARD = 1;
  public final static int SHOW_WEBVIEW = 2;
  public final static int VIBRATE = 3;
  public final static int SHOW_TOAST = 4;
  public final static int COMMUNITY = 5;
  public final static int EXIT_GAME = 6;
  public final static int GET_DATE = 7;
  public final static int GET_TIME = 8;
  public final static int GET_VERSIONNAME = 9;
  public final static int GET_IMEI = 10;
  public final static int GET_CHANNEL = 11;
  public final static int GOTO_BROWSERS = 12;
  public final static int GET_CONNECTED_STATUS = 13;
  public final static int CHECK_UPDATE = 14;
  public final static int NOTIFY_PAY = 15;
  public final static int GOTO_MORE_GAMES = 16;
  public final static int GOTO_ABOUT_GAME = 17;
  public final static int MUSIC_ENABLED = 18;//游戏音乐开关
  public final static int SHOW_BIND_MOBILE = 19;
  public final static int GET_MOBILE_OS_VER = 20;
  public final static int GET_MOBILE_RESOLUTION = 21;
  public final static int GET_WIFI_STATUS = 22;
  public final static int MOB_CLICK_AGENT = 23;
  public final static int SHOW_FAST_BUY = 24;//快速购买
  public final static int GET_LAUNCHER_TYPE = 25;//获取启动类型
  public final static int GET_ASSETS_PATH = 26;//获取assets路径
  public final static int GET_LOGIN_INFO = 27;//获取登录信息
  public final static int POP_WEBVIEW = 29;//弹出web界面
  public final static int FADE_SILINGMENU = 30;
  public final static int BENEFIT_PROMOTION = 31;
  public final static int BENEFIT_BROKEN = 32;
  public final static int MOB_CLICK_AGENT_COUNT = 33;//计数模式
  public final static int EMBED_WEBVIEW= 34;//内嵌部分 WEB 页面
  public final static int PAY_DIRECT = 35;// 直接支付
  public final static int UNKOWN = 36;// 未知状态
  public final static int GET_SDK_VERSION = 37;//获取 SDK 版本号
  public final static int GET_APK_VERSION = 38;//获取 apk 版本号
  
  public final static int COPY_DATA = 102;
  
  public final static int SHOW_TIMEOUT_DIALOG = 0;//超时弹出对话框回调
  public final static int SHOW_SLIDING_MENU = 1;//显示滑动菜单
  public final static int REJECT_FADE_SLIDING_MENU = 2;//隐藏滑动菜单
  public final static int RESUME_FADE_SLIDING_MENU = 3;//恢复滑动菜单
  public final static int EXIT_WITH_SHOW_SLIDING_MENU = 4;
  
  public static final int QUERY_PHONE_TYPE = 100;	//查询手机类型
  
  public static final int QUERY_PLATFORM_LABEL = 101;//获取平台对应的标签

  /**
   * Only the SET_CLIPBOARD series up to PAY_DIRECT, plus QUERY_PHONE_TYPE, is entered. So
   * GET_SDK_VERSION, GET_APK_VERSION, UNKOWN, COPY_DATA and QUERY_PLATFORM_LABEL look up to
   * nothing, and a lookup of 1 returns "setClipboard" even when GET_GAME_VERSION was meant.
   */
  public static SparseArray<String> array = new SparseArray<String>();

  static {
    array.put(SET_CLIPBOARD, "setClipboard");
    array.put(SHOW_WEBVIEW, "showWebview");
    array.put(VIBRATE, "vibrate");
    array.put(SHOW_TOAST, "showToast");
    array.put(COMMUNITY, "community");
    array.put(EXIT_GAME, "exitGame");
    array.put(GET_DATE, "getDate");
    array.put(GET_TIME, "getTime");
    array.put(GET_VERSIONNAME, "getVersionName");
    array.put(GET_IMEI, "getIMEI");
    array.put(GET_CHANNEL, "getChannel");
    array.put(GOTO_BROWSERS, "gotoBrowsers");
    array.put(GET_CONNECTED_STATUS, "getConnectedStatus");
    array.put(CHECK_UPDATE, "checkUpdate");
    array.put(NOTIFY_PAY, "notifyPay");
    array.put(GOTO_MORE_GAMES, "moreGames");
    array.put(GOTO_ABOUT_GAME, "aboutGame");
    array.put(MUSIC_ENABLED, "getMusicEnabled");
    array.put(SHOW_BIND_MOBILE, "showBindMobile");
    array.put(GET_MOBILE_OS_VER, "getMobileOSVer");
    array.put(GET_MOBILE_RESOLUTION, "getMobileResolution");
    array.put(GET_WIFI_STATUS, "getWifiStatus");
    array.put(MOB_CLICK_AGENT, "mobClickAgent");
    array.put(SHOW_FAST_BUY, "showFastBuy");
    array.put(GET_LAUNCHER_TYPE, "getLauncherType");
    array.put(GET_ASSETS_PATH, "getAssetsPath");
    array.put(GET_LOGIN_INFO, "getLoginInfo");
    array.put(POP_WEBVIEW, "popWebview");
    array.put(FADE_SILINGMENU, "fadeSilingmenu");
    array.put(BENEFIT_PROMOTION, "benefitPromotion");
    array.put(BENEFIT_BROKEN, "benefitBroken");
    array.put(MOB_CLICK_AGENT_COUNT, "mobClickAgentCount");
    array.put(EMBED_WEBVIEW, "embedWebview");
    array.put(PAY_DIRECT, "payDirect");
    array.put(QUERY_PHONE_TYPE, "getDeviceName");
  }

  /**
   * province changes only when setCarrier gets "mobile", so for other carriers it keeps whatever
   * value it held before.
   */
  public static int province;
  public static int carrierType;
  public static int payTypeByCarrier;
  public static boolean isMusicEnabled = true;
  public static boolean lobbyEnable;
  public static int launcherType;
  /**
   * Parsed from hex with radix 16; readProperties replaces it when the asset file has an entry for
   * the current game id.
   */
  public static int embedWebViewColor = Integer.valueOf("2e0200", 16);
  
  /**
   * Returns the name of the LannoRiaPlatformJNI method that action() calls for a command code,
   * or null for codes never put in the map (for example GET_SDK_VERSION or COPY_DATA).
   */
  public static String getResult(int key) {
    return array.get(key);
  }
  
  /**
   * carrier must be non-null because equals is called on it, and matching is exact and
   * case-sensitive, so "Mobile" yields UNKNOWN. The local value is written to the static field
   * before getPayTypeByCarrier runs, because that method reads the static.
   */
  public static void setCarrier(String carrier) {
    int carrierType = UNKNOWN;
    if (carrier.equals("mobile")) {
      carrierType = MOBILE;
      province = BaseHelper.getProvinceCode();
    } else if (carrier.equals("unicom")) {
      carrierType = UNICOM;
    } else if (carrier.equals("telecom")) {
      carrierType = TELECOM;
    }
    
    ZenDefine.carrierType = carrierType;
    ZenDefine.payTypeByCarrier = getPayTypeByCarrier(); 
  }
  
  /**
   * Starts from AppConfig.payType and switches to the carrier's own pay code (33 mobile, 14
   * unicom, 16 telecom) only when that value is among payTypeIntArray's values. Example: UNICOM
   * with values {1, 14} returns 14; with {1, 9} it returns AppConfig.payType, and so does UNKNOWN.
   */
  public static int getPayTypeByCarrier() {
    int payType = AppConfig.payType;
    
    boolean canPay = false;
    switch (carrierType) {
    case MOBILE:
      canPay = AppConfig.payTypeIntArray.indexOfValue(33) > -1;
      if (canPay) {
        payType = 33;
      }
      break;
    case UNICOM:
      canPay = AppConfig.payTypeIntArray.indexOfValue(14) > -1;
      if (canPay) {
        payType = 14;
      }
      break;
    case TELECOM:
      canPay = AppConfig.payTypeIntArray.indexOfValue(16) > -1;
      if (canPay) {
        payType = 16;
      }
      break;
    }
    
    return payType;
  }
  
  public static void readProperties(Context context) {
    Properties properties = new Properties();
    try {
      InputStream inputStream = context.getAssets().open("build_game.properties");
      properties.load(inputStream);
      inputStream.close();

      // The key is the game id as a decimal string and the value a hex colour. An absent or empty
      // value keeps the current colour, while text that is not hex throws NumberFormatException,
      // which the IOException handler does not catch.
      String color = properties.getProperty(String.valueOf(AppConfig.gameId));
      if (!TextUtils.isEmpty(color)) {
        ZenDefine.embedWebViewColor = Integer.parseInt(color, 16);
      }

    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Runs even when the asset can't be opened; the properties are then empty, getProperty
      // returns null and parseBoolean turns that into false. Only the text "true", in any letter
      // case, enables the lobby.
      ZenDefine.lobbyEnable = Boolean.parseBoolean(properties
          .getProperty("lobby_enable"));
    }
  }
}
