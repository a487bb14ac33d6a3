package com.lannoria.platform.ttgame;

import static com.lannoria.platform.ttgame.PayFlow.awaitSms;
import static com.lannoria.platform.ttgame.PayFlow.click;
import static com.lannoria.platform.ttgame.PayFlow.dialog;
import static com.lannoria.platform.ttgame.PayFlow.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.lannoria.basic.GameActivity;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.config.ZenDefine;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.plugin.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** SMS pay from the game's pay(json): plain, dynamic command, bind-mobile flow, and PaySMSHelper's order checks. */
@RunWith(RobolectricTestRunner.class)
public class PaySmsTest {

	/**
	 * Text of the dialog that ends each successful SMS pay.
	 */
	private static final String SENT = "短信已发送，请留意支付结果";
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
	public void payBySmsPlain() throws Exception {
		LannoRiaPlatformJNI.pay(PayFlow.buy(3, 2, 2, "首充"));
		// Price 2 times count 2 gives 4.00 yuan, and the note "首充" comes ahead of the tips text.
		Dialog tips = dialog("首充 支付4.00元即可获得礼包3 x 2。信息费4.00元");
		click(tips, R.id.button1);

		assertTrue(awaitSms("10658088: 1003"));
		// The order is asked for with pay type 18, the SMS type.
		assertEquals("18", request("/wap/paycom/getPayInfo", 1).param("payType"));
		StandInServer.Request notify = request("/wap/paycom/smsNotify", 1);
		String orderId = server.orders().get(0).id;
		assertEquals(orderId, notify.param("orderId"));
		// The count parameter carries goodscount 2.
		assertEquals("2", notify.param("count"));
		assertEquals("notified", server.order(orderId).status());
		dialog(SENT);
	}

	@Test
	public void payBySmsDynamicCommand() throws Exception {
		LannoRiaPlatformJNI.pay(PayFlow.buy(4, 5, 1, ""));
		click(dialog("支付5.00元即可获得礼包4"), R.id.button1);

		assertEquals("4", request("/wap/paycom/getPayInfo", 1).param("pid"));
		String orderId = server.orders().get(0).id;
		// Here the command is fetched from getUplinkCommand, with the order id as paymentId,
		// before the SMS goes out.
		assertEquals(orderId, request("/pay/common/getUplinkCommand", 1).param("paymentId"));
		assertTrue(awaitSms("10658088: 1004"));
		assertEquals(orderId, request("/wap/paycom/smsNotify", 1).param("orderId"));
		dialog(SENT);
	}

	@Test
	public void payBySmsBindMobile() throws Exception {
		// An 800 ms delay in the gateway's answer keeps the countdown dialog showing long enough
		// for the poll to see it.
		server.set("gateway.delayMs", 800);
		LannoRiaPlatformJNI.pay(PayFlow.buy(5, 6, 1, ""));
		click(dialog("支付6.00元即可获得礼包5"), R.id.button1);

		// the bind code goes by SMS to the gateway number and over the socket while the countdown shows
		assertTrue(PayFlow.await(() -> countdown() != null));
		// The bind code is taken from the gateway request, and the SMS to the gateway number must
		// carry the same code.
		String code = request(StandInServer.GATEWAY_PATH, 1).param("code");
		assertEquals("1069000365: " + code, PayFlow.lastSms());
		// once bound, the order is asked for again and paid by SMS without a second tips dialog
		assertEquals("5", request("/wap/paycom/getPayInfo", 2).param("pid"));
		assertTrue(awaitSms("10658088: 1005"));
		assertEquals(server.orders().get(1).id, request("/wap/paycom/smsNotify", 1).param("orderId"));
		dialog(SENT);
		// The countdown has closed by the time the SMS pay is done.
		assertNull(countdown());
	}

	/** The showing countdown of the bind-mobile wait, or null. */
	private static Dialog countdown() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The countdown is recognized as a showing dialog with exactly one text made of digits
			// followed by "s", such as "30s".
			if (d.isShowing() && PayFlow.texts(d).size() == 1 && PayFlow.texts(d).get(0).matches("\\d+s")) {
				return d;
			}
		}
		return null;
	}

	/** No pay code, no bind info, or a gateway refusal: no pay SMS, message 7 takes the carrier's pay type. */
	@Test
	public void smsOrderChecks() throws Exception {
		server.set("gateway.delayMs", 500);
		// Carrier "mobile" makes message 7 fall back to that carrier's pay type, 33 in the
		// assertions below.
		ZenDefine.setCarrier("mobile");
		final List<Integer> codes = new CopyOnWriteArrayList<Integer>();
		PayCallback callback = new PayCallback() {
			@Override
			public void onFinished(int code, int payType, String message) {
				codes.add(code);
			}
		};
		// The PayHandler is built by hand so each PaySMSHelper can post its result messages to it;
		// this callback keeps only the codes.
		PayHandler handler = new PayHandler(activity, new ZenBuyInfo(PayFlow.buy(3, 2, 1, "")));
		handler.setPayCallback(callback);
		// Three order bodies, in the order the test's summary lists them: no pay code, no bind
		// info, and a bind that the gateway refuses.
		String[] orders = { "{\"extraFlag\":true,\"dmobile\":\"10658088\",\"codeNum\":1}", "{\"smsFlag\":true}",
				"{\"bindMobileInfo\":{\"num\":\"1069000365\",\"code\":\"ZF000000\"}}" };
		for (int i = 0; i < orders.length; i++) {
			// Checked before each call, so neither of the first two orders sent any SMS.
			assertNull(PayFlow.lastSms());
			new PaySMSHelper(activity, 18, new JSONObject(orders[i]), handler, callback).pay();
			// Each failure asks for a new order of type 33, so call i makes getPayInfo request i +
			// 1.
			assertEquals("33", request("/wap/paycom/getPayInfo", i + 1).param("payType"));
			final int n = i + 1;
			// Waiting for exactly n codes makes sure each helper reported once before the next one
			// starts.
			assertTrue(PayFlow.await(() -> codes.size() == n));
		}
		// Only the third order reached the gateway, and it sent its bind code there by SMS; no
		// smsNotify and no 1021 means none of the three paid.
		assertEquals("ZF000000", request(StandInServer.GATEWAY_PATH, 1).param("code"));
		assertEquals("1069000365: ZF000000", PayFlow.lastSms());
		assertTrue(server.requests("/wap/paycom/smsNotify").isEmpty());
		assertFalse(codes.contains(1021));
	}
}
