/*
 * Stand-in for the China Mobile MM SMS billing SDK's internal text settings (mm.sms.purchasesdk.e.a),
 * reached by reflection from com.lannoria.mmsms.ThirdPartySdk.customText: the custom text the order shows.
 */
package mm.sms.purchasesdk.e;

/**
 * 订购界面的自定义文字
 */
public class a {

	private static String sText;
	private static boolean sEnabled;

	public static void setCustom(String text, boolean enabled) {
		sText = text;
		sEnabled = enabled;
	}

	/**
	 * 启用时的自定义文字, 否则null
	 */
	public static String getCustom() {
		return sEnabled ? sText : null;
	}
}
