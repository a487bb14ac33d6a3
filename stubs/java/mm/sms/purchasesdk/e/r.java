/*
 * Stand-in for the China Mobile MM SMS billing SDK's internal skin settings (mm.sms.purchasesdk.e.r),
 * reached by reflection from com.lannoria.mmsms.ThirdPartySdk.customSkin: the assets paths of the order
 * skin (t) and the splash (u).
 */
package mm.sms.purchasesdk.e;

/**
 * 订购界面的皮肤路径
 */
public class r {

	/** 皮肤图片的assets路径 */
	public static String t;
	/** 闪屏图片的assets路径 */
	public static String u;

	public static void a(String skinPath, String splashPath) {
		t = skinPath;
		u = splashPath;
	}
}
