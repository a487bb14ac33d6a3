package com.lannoria.platform.ttgame;

import static com.lannoria.platform.ttgame.PayFlow.awaitSms;
import static com.lannoria.platform.ttgame.PayFlow.awaitToast;
import static com.lannoria.platform.ttgame.PayFlow.buy;
import static com.lannoria.platform.ttgame.PayFlow.click;
import static com.lannoria.platform.ttgame.PayFlow.dialog;
import static com.lannoria.platform.ttgame.PayFlow.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.lannoria.basic.GameActivity;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.plugin.R;
import com.lannoria.sdk.PayWebDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Pay from the game's JNI calls: fast buy scenes, direct pay, the two-pay-type dialog, web pay, the error and fallback paths. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

	private static final String SENT = "短信已发送，请留意支付结果";
	private static final String WEB_PAY = "http://127.0.0.1:18080/wap/paycom/webpay";
	private GameActivity activity;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		activity = PayFlow.start();
		server = PayFlow.server();
	}

	@After
	public void tearDown() throws Exception {
		PayFlow.end();
	}

	@Test
	public void showFastBuyLobbyAndNotifyScenes() throws Exception {
		// note "1": the lobby scene, product of coins
		LannoRiaPlatformJNI.showFastBuy("{\"goodsid\":3,\"price\":3,\"goodscount\":2,\"goodtype\":0,\"coin\":500,\"note\":\"1\"}");
		Dialog lobby = dialog("1,000金币");
		assertEquals("6.00元", text(lobby, R.id.tv_fee));
		assertEquals("支付6.00元即可获得1,000金币。信息费6.00元，由运营商代收，客服电话400-800-3650", text(lobby, R.id.tv_tips));
		assertEquals(View.VISIBLE, lobby.findViewById(R.id.btn_goto_more_pay).getVisibility());
		click(lobby, R.id.button1);
		assertTrue(awaitSms("10658088: 1003"));
		dialog(SENT);

		// any other note: the notify scene, the note ahead of the tips
		LannoRiaPlatformJNI.showFastBuy(buy(4, 5, 1, "限时特惠"));
		Dialog notify = dialog("限时特惠 支付5.00元即可获得礼包4。信息费5.00元");
		assertEquals("购买", text(notify, R.id.tv_title));
		// The notify scene's layout has no tv_fee at all; it is not merely hidden.
		assertNull(notify.findViewById(R.id.tv_fee));
	}

	@Test
	public void payDirectWithoutUi() throws Exception {
		LannoRiaPlatformJNI.payDirect(buy(3, 1, 1, ""));
		assertTrue(awaitSms("10658088: 1003"));
		request("/wap/paycom/smsNotify", 1);
		dialog(SENT);
		// shownEver looks at every dialog ever shown, so even a tips dialog that flashed up
		// briefly fails this.
		assertNull(shownEver("立即购买"));
	}

	@Test
	public void twoPayTypeDialog() throws Exception {
		int payType = AppConfig.payType;
		// payType is static, so the finally block must restore it or later tests see 999.
		AppConfig.payType = 999; // a build whose pay_type is neither the own SDK nor the carrier's
		try {
			LannoRiaPlatformJNI.pay(buy(1, 2, 1, ""));
			Dialog two = dialog("话费支付");
			assertEquals("其他支付", text(two, R.id.button2));
			click(two, R.id.button2);
			assertEquals("999", request("/wap/paycom/getPayInfo", 1).param("payType"));
			// For an ordered web pay the URL carries only the orderId.
			assertEquals(WEB_PAY + "?orderId=" + server.orders().get(0).id, PayFlow.url(PayFlow.webPay()));
		} finally {
			AppConfig.payType = payType;
		}
	}

	@Test
	public void payTypeOneOpensWebPayOnBuiltUrl() throws Exception {
		// With type 1 set on the server, the URL is built from the buy info and no order is asked
		// for.
		server.setPayType("mobile", 1);
		LannoRiaPlatformJNI.pay(buy(2, 8, 1, ""));
		String url = PayFlow.url(PayFlow.webPay());
		assertTrue(url, url.startsWith(WEB_PAY + "?"));
		Uri uri = Uri.parse(url);
		assertEquals("2", uri.getQueryParameter("propId"));
		// The price goes into the URL as its double text, so 8 becomes "8.0".
		assertEquals("8.0", uri.getQueryParameter("money"));
		assertEquals("1.33", uri.getQueryParameter("supportType"));
		assertTrue(server.requests("/wap/paycom/getPayInfo").isEmpty());
	}

	/** The order request fails: message 8 with the SMS type falls back to the own SDK's web pay. */
	@Test
	public void serverErrorTakesMessage8Path() throws Exception {
		// Price 0 makes the order request fail.
		LannoRiaPlatformJNI.pay(buy(3, 0, 1, ""));
		assertEquals("18", request("/wap/paycom/getPayInfo", 1).param("payType"));
		String url = PayFlow.url(PayFlow.webPay());
		assertTrue(url, url.startsWith(WEB_PAY + "?"));
		assertEquals("3", Uri.parse(url).getQueryParameter("propId"));
		// The fallback must not ask for a second order.
		assertEquals(1, server.requests("/wap/paycom/getPayInfo").size());
	}

	/** The server down: the failed request hides its loading dialog, and message 8 opens the own web pay. */
	@Test
	public void serverDownHidesLoading() throws Exception {
		// The finally block restarts the server so later tests can reach it.
		server.stop();
		try {
			LannoRiaPlatformJNI.pay(buy(3, 1, 1, ""));
			// A web pay showing here proves message 8 ran. Closing it leaves only the loading
			// dialog to check.
			PayFlow.webPay().onBackPressed();
			assertTrue(PayFlow.await(() -> PayFlow.showing("正在获取支付方式") == null));
		} finally {
			server.start();
		}
	}

	@Test
	public void dialogTypeAndSceneChoice() throws Exception {
		// popType 4: no tips in any scene, the SMS goes at once
		server.set("product.3.popType", 4);
		LannoRiaPlatformJNI.pay(buy(3, 1, 1, ""));
		assertTrue(awaitSms("10658088: 1003"));
		assertNull(shownEver("立即购买"));

		// popType 1 turns the notify scene's dialog into the lobby one
		server.set("product.4.popType", 1);
		LannoRiaPlatformJNI.showFastBuy(buy(4, 5, 1, "活动"));
		assertEquals("5.00元", text(dialog("礼包4"), R.id.tv_fee));

		// a non-SMS type in the lobby scene asks first, with the plain tips; "more pay" opens the own web pay
		server.clearRequests();
		LannoRiaPlatformJNI.showFastBuy(buy(1, 2, 1, "1"));
		// A non-SMS type gets the plain tips: 2.00元 for one 礼包1.
		Dialog lobby = dialog("购买礼包1需支付2.00元，费用由短信代收，如有疑问请拨打客服电话400-123-4567");
		assertTrue(server.requests("/wap/paycom/getPayInfo").isEmpty());
		click(lobby, R.id.btn_goto_more_pay);
		assertEquals("1", Uri.parse(PayFlow.url(PayFlow.webPay())).getQueryParameter("propId"));
	}

	@Test
	public void tipsBuilding() throws Exception {
		ZenBuyInfo coins = new ZenBuyInfo("{\"price\":2,\"goodscount\":3,\"goodtype\":0,\"coin\":1000,\"note\":\"首充\"}");
		PayUI ui = new PayUI(activity, coins);
		// This text replaces the default SMS tips tail.
		ui.setSMSTips("信息费6.00元，客服电话400-800-3650");
		SpannableStringBuilder tips = ui.buildTips();
		// Price 2 times count 3 gives 6.00元, and coin 1000 times 3 gives "3,000金币".
		assertEquals("首充 支付6.00元即可获得3,000金币。信息费6.00元，客服电话400-800-3650", tips.toString());
		// The tel: link keeps only the digits of the shown number.
		assertEquals("tel:4008003650", span(tips, "400-800-3650", URLSpan.class).getURL());
		assertEquals(Color.parseColor("#ffd100"), span(tips, "3,000金币", ForegroundColorSpan.class).getForegroundColor());

		tips = new PayUI(activity, new ZenBuyInfo(buy(2, 1.5, 2, ""))).buildTips();
		// Price 1.5 times count 2 gives 3.00元.
		assertEquals("购买礼包2 x 2需支付3.00元，费用由短信代收，如有疑问请拨打客服电话400-123-4567", tips.toString());
		assertEquals("tel:4001234567", span(tips, "400-123-4567", URLSpan.class).getURL());
	}

	@Test
	public void payTypeFallback() throws Exception {
		// message 7: closing the SMS tips asks for an order of the carrier's pay type (MM, 33)
		LannoRiaPlatformJNI.pay(buy(3, 1, 1, ""));
		// Closing the tips sends message 7. Its order request is the second one, after the first
		// SMS order of type 18.
		click(dialog("支付1.00元即可获得礼包3"), R.id.btn_finish);
		assertEquals("33", request("/wap/paycom/getPayInfo", 2).param("payType"));
		assertTrue(awaitToast("订购结果：未付费"));
		assertNull(PayFlow.lastSms());

		// message 8 of the configured pay type itself: no other order, only the message
		server.clearRequests();
		server.setPayType("mobile", 1);
		LannoRiaPlatformJNI.pay(buy(2, 8, 1, ""));
		PayWebDialog web = PayFlow.webPay();
		web.onBackPressed();
		// Cancelling the web pay of the configured type itself only shows a toast.
		assertTrue(awaitToast("支付已取消"));
		assertTrue(server.requests("/wap/paycom/getPayInfo").isEmpty());
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** A dialog ever shown whose texts hold the text, or null. */
	private static Dialog shownEver(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Unlike PayFlow.showing, this skips the isShowing check, so closed dialogs count too.
			if (String.join("|", PayFlow.texts(d)).contains(text)) {
				return d;
			}
		}
		return null;
	}

	private static <T> T span(SpannableStringBuilder text, String target, Class<T> type) {
		// Only the first occurrence of target is checked. The span found must be the only one over
		// that range and must start where target starts.
		int at = text.toString().indexOf(target);
		T[] spans = text.getSpans(at, at + target.length(), type);
		assertEquals(1, spans.length);
		assertEquals(at, text.getSpanStart(spans[0]));
		return spans[0];
	}
}
