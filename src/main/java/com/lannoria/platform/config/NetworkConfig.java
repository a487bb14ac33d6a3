/*
 * Server endpoint URLs, each built by appending a path to AppConfig.webServer. These static finals
 * are computed once, when NetworkConfig is first initialized, from whatever webServer holds at
 * that moment. This class must therefore not be touched before AppConfig.readProperties has set
 * webServer, or every URL starts with "null". Later changes to webServer do not reach these
 * values.
 */
package com.lannoria.platform.config;

public class NetworkConfig {

    /**
     * A compile-time constant, so AppConfig's use of it as the web_server default is inlined and
     * does not trigger initialization of this class before webServer is set.
     */
    public static final String DEFAULT_SERVER = "http://www.gameserver.example";

    /**
     * Account registration and login endpoints, by name and by mobile number.
     */
    public static final String REGISTER_SERVER = AppConfig.webServer + "/user/mobileReg";
    public static final String LOGIN_SERVER = AppConfig.webServer + "/user/nameLogin";
    public static final String MOBILE_LOGIN_SERVER = AppConfig.webServer + "/user/mobileLogin";

    /**
     * Full and delta version-info queries.
     */
    public static final String UPDATE_SERVER = AppConfig.webServer + "/verControl/getVerInfo";
    public static final String DELTA_UPDATE_SERVER = AppConfig.webServer + "/verControl/getHGameVerInfo";
    
    /**
     * General and MM-route payment endpoints plus the props lists for MM and CM codes.
     */
    public static final String PAY_SERVER = AppConfig.webServer + "/wap/pay/pay";
    public static final String MM_PAY_SERVER = AppConfig.webServer + "/wap/mmpay/payShip";
    public static final String MM_CODE_SERVER = AppConfig.webServer + "/wap/mmpay/propsList";
    public static final String CM_PAY_SERVER = AppConfig.webServer + "/wap/mbase/propsList";
    
    /**
     * Payment-configuration group under /wap/paycom: SDK config, pay config, pay type list, order
     * info and web pay. The paycenter entry uses the separate /pay/common path.
     */
    public static final String SDK_CONFIG_SERVER = AppConfig.webServer + "/wap/paycom/getSdkConfig";
    public static final String PAY_CONFIG_SERVER = AppConfig.webServer + "/wap/paycom/getPayConfig";
    public static final String PAY_TYPE_SERVER = AppConfig.webServer + "/wap/paycom/getPayType";
    public static final String PAY_ORDER_SERVER = AppConfig.webServer + "/wap/paycom/getPayInfo";
    public static final String PAY_WEB_SERVER = AppConfig.webServer + "/wap/paycom/webpay";
    public static final String PAY_NEW_WEB_SERVER = AppConfig.webServer + "/pay/common/paycenter";
    
    /**
     * SMS notification and account-code/profile update endpoints.
     */
    public static final String SMS_NOTIFY_SERVER = AppConfig.webServer + "/wap/paycom/smsNotify";
    public static final String ACCOUNT_SMS_SERVER = AppConfig.webServer + "/wap/user/makeCode";
    public static final String ACCOUNT_WEB_SERVER = AppConfig.webServer + "/wap/user/upUserInfo";

    public static final String BEFORE_PAY_SERVER = AppConfig.webServer + "/wap/pay/beforePay";
    
    /**
     * Channel-specific payment callbacks and prop-use endpoints, each under its own path prefix.
     */
    public static final String DK_PAY_SERVER = AppConfig.webServer + "/wap/duoku/callback";
    public static final String DK_TOOL_SERVER = AppConfig.webServer + "/wap/duoku/useProps";
    public static final String UU_PAY_SERVER = AppConfig.webServer + "/wap/uupay/smsCallback";
    public static final String DL_PAY_SERVER = AppConfig.webServer + "/wap/dangle/callback";
    public static final String GG_PAY_SERVER = AppConfig.webServer + "/pay/mobile/googlePlay/callback";
    /**
     * Endpoints for offline play: pay-type lookup and reporting.
     */
    public static final String OFFLINE_PAY_SERVER = AppConfig.webServer + "/pay/common/singlePayType";
    public static final String OFFLINE_REPORT_SERVER = AppConfig.webServer + "/pay/common/singleReport";

    /**
     * Channel-specific login endpoints.
     */
    public static final String CG_LOGIN_SERVER = AppConfig.webServer + "/wap/egame/login";
    public static final String DK_LOGIN_SERVER = AppConfig.webServer + "/wap/duoku/login";

    /**
     * Ad availability, creation and pay endpoints; the next group repeats the same steps under the
     * /ad/mobile/ad path.
     */
    public static final String AD_AVAILABLE_SERVER = AppConfig.webServer + "/ad/beforeCreate";
    public static final String AD_REQUEST_SERVER = AppConfig.webServer + "/ad/create";
    public static final String AD_PAY_SERVER = AppConfig.webServer + "/ad/pay";

    public static final String AD_MOBILE_AVAILABLE_SERVER = AppConfig.webServer + "/ad/mobile/ad/beforeCreate";
    public static final String AD_MOBILE_REQUEST_SERVER = AppConfig.webServer + "/ad/mobile/ad/hallCreate";
    public static final String AD_MOBILE_PAY_SERVER = AppConfig.webServer + "/ad/mobile/ad/pay";
    /**
     * Fetches the ad configuration XML.
     */
    public static final String AD_CFG_SERVER = AppConfig.webServer + "/ad/getXml";

    /**
     * Fetches the uplink SMS command for SMS payment.
     */
    public static final String PAY_SMS_SERVER = AppConfig.webServer + "/pay/common/getUplinkCommand";

}
