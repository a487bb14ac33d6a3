/*
 * Numeric pay type ids shared across the platform, plus a lookup from id to a short string name.
 * The ids match the numbers used elsewhere, such as the sdkType cases 17, 22 and 46 in
 * AppConfig.initSdkConfig and the pay_support list. The name table is filled once in the static
 * initializer when the class loads.
 */
package com.lannoria.platform.config;

import android.util.SparseArray;

public class PayTypeConstants {

    public static final int PAY_TYPE_ZG = 1;
    /** WEB 支付 */
    public static final int PAY_TYPE_WEB = 999;
    /**
     * PAY_TYPE_MM_SMS is separate from PAY_TYPE_MM and maps to its own name, "mmsms".
     */
    public static final int PAY_TYPE_MM = 2;
    public static final int PAY_TYPE_MM_SMS = 33;
    
    public static final int PAY_TYPE_BMH = 40;
    
    public static final int PAY_TYPE_CM = 3;
    public static final int PAY_TYPE_GG = 29;
    public static final int PAY_TYPE_EG = 7;
    public static final int PAY_TYPE_UNI = 14;
    public static final int PAY_TYPE_TEL = 16;
    public static final int PAY_TYPE_ALI = 24;
    public static final int PAY_TYPE_OPPO = 22;
    public static final int PAY_TYPE_HW = 17;
    public static final int PAY_TYPE_AZ = 46;
    public static final int PAY_TYPE_WDJ = 45;
    public static final int PAY_TYPE_UC = 21;
    public static final int PAY_TYPE_TOM = 19;
    public static final int PAY_TYPE_UU = 13;
    public static final int PAY_TYPE_91 = 31;
    /** 360 支付 */
    public static final int PAY_TYPE_QIHU = 9;
    public static final int PAY_TYPE_DL = 12;
    public static final int PAY_TYPE_MDO = 18;
    public static final int PAY_TYPE_RG = 6;
    public static final int PAY_TYPE_DK = 8;
    public static final int PAY_TYPE_BAIDU = 35;
    public static final int PAY_TYPE_HDRX = 36;
    public static final int PAY_TYPE_LEDOU = 37;
    /**
     * 0 means no pay type; AppConfig.buildPaySupport does not append an sdkType of 0 to the
     * support list.
     */
    public static final int PAY_TYPE_NULL = 0;
    public static final int PAY_TYPE_ZZY = 32;
    public static final int PAY_TYPE_MMY = 39;
    public static final int PAY_TYPE_MZ = 47;
    
    public static final int PAY_TYPE_SKY = 28;
    
    /**
     * Public and mutable, keyed by the ids above. Ids without an entry here, such as PAY_TYPE_CM,
     * PAY_TYPE_DK or PAY_TYPE_NULL, return null from get.
     */
    public static SparseArray<String> array = new SparseArray<String>();

    // 添加新的付费方式时须修改此 Map
    static {
        // PAY_TYPE_ZG and PAY_TYPE_WEB share the name "sdk", so a name does not identify a single
        // id.
        array.put(PAY_TYPE_ZG, "sdk");
        array.put(PAY_TYPE_WEB, "sdk");
        array.put(PAY_TYPE_MM, "mm");
        array.put(PAY_TYPE_MM_SMS, "mmsms");
        array.put(PAY_TYPE_GG, "gog");
        array.put(PAY_TYPE_UNI, "unipay");
        array.put(PAY_TYPE_TEL, "telepay");
        array.put(PAY_TYPE_ALI, "ali");
        array.put(PAY_TYPE_OPPO, "nearme");
        array.put(PAY_TYPE_UC, "uc");
        array.put(PAY_TYPE_BMH, "bmh");
        array.put(PAY_TYPE_HW, "hw");
        array.put(PAY_TYPE_QIHU, "qihu360");
        array.put(PAY_TYPE_EG, "egame");
        array.put(PAY_TYPE_HDRX, "hdxr");
        array.put(PAY_TYPE_91, "nd");
        array.put(PAY_TYPE_MMY, "mmy");
        array.put(PAY_TYPE_WDJ, "wdj");
        array.put(PAY_TYPE_AZ, "anzhi");
        array.put(PAY_TYPE_MZ, "mz");
        array.put(PAY_TYPE_DL, "dangle");
    }
}
