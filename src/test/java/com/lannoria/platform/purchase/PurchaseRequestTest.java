package com.lannoria.platform.purchase;

import static com.lannoria.platform.ttgame.PayFlow.buy;
import static com.lannoria.platform.ttgame.PayFlow.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.lannoria.GameHost;
import com.lannoria.basic.GameActivity;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.platform.ttgame.PayFlow;
import com.lannoria.sdk.PayWebDialog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mm.sms.purchasesdk.SMSPurchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Pay from the platform API, LannoRiaPlatform.pay through PurchaseRequest. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRequestTest {

	private GameActivity activity;
	/**
	 * A concurrent list, because the polling lambdas read it while the callback adds to it.
	 */
	private final List<String> results = new CopyOnWriteArrayList<String>();
	private final PayCallback callback = new PayCallback() {
		@Override
		public void onFinished(int code, int payType, String message) {
			// Code, pay type and message are joined by single spaces, so an empty message leaves a
			// trailing space, as in "1021 33 ".
			results.add(code + " " + payType + " " + message);
		}
	};

	@Before
	public void setUp() throws Exception {
		activity = PayFlow.start();
	}

	@After
	public void tearDown() throws Exception {
		PayFlow.end();
	}

	/** The own SDK (sdk_type 1) needs no order: the web pay opens on the built URL and the page's result comes back. */
	@Test
	public void platformPayOpensWebPay() throws Exception {
		// Product 2, price 6, count 1, note "周卡". The note comes back both as the extra query
		// parameter and as the callback message.
		ZenBuyInfo info = new ZenBuyInfo(buy(2, 6, 1, "周卡"));
		LannoRiaPlatform.getInstance().pay(activity, info, callback);
		PayWebDialog web = PayFlow.webPay();
		Uri url = Uri.parse(PayFlow.url(web));
		assertEquals("/wap/paycom/webpay", url.getPath());
		assertEquals("2", url.getQueryParameter("propId"));
		assertEquals("周卡", url.getQueryParameter("extra"));
		// No getPayInfo request shows that the own SDK skipped the order step entirely.
		assertTrue(PayFlow.server().requests("/wap/paycom/getPayInfo").isEmpty());

		// The page's JavaScript interface named "lannoria" is taken from the Robolectric shadow of
		// the dialog's WebView. onPayResult is then invoked by reflection, as page script would
		// call it. setAccessible lets the call go through even if the interface class is not
		// public.
		Object page = shadowOf(GameHost.find(web.getWindow().getDecorView(), WebView.class)).getJavascriptInterface("lannoria");
		Method result = page.getClass().getMethod("onPayResult", int.class, String.class);
		result.setAccessible(true);
		result.invoke(page, 1021, "");
		// Code 1021 with pay type 1 and the note as message; the dialog must also close
		// afterwards.
		assertTrue(PayFlow.await(() -> results.contains("1021 1 周卡")));
		assertTrue(PayFlow.await(() -> !web.isShowing()));
	}

	/** Any other pay type asks the server for an order first: a good one goes to that SDK, a refused one gives 1023. */
	@Test
	public void orderRequestForOtherPayTypes() throws Exception {
		StandInServer server = PayFlow.server();
		SMSPurchase.setPaidForTest(true);
		new PurchaseRequest(activity, new ZenBuyInfo(buy(1, 4, 1, "")), callback).getPayInfo(33);
		StandInServer.Request order = request("/wap/paycom/getPayInfo", 1);
		assertEquals("33", order.param("payType"));
		assertEquals("1", order.param("pid"));
		// The id of the order the server created is the paymentId sent to payShip.
		assertEquals(server.orders().get(0).id, request("/wap/mmpay/payShip", 1).param("paymentId"));
		assertTrue(PayFlow.await(() -> results.contains("1021 33 ")));

		// The only change from the first call is price 0, and this order ends in 1023 instead of
		// 1021.
		new PurchaseRequest(activity, new ZenBuyInfo(buy(1, 0, 1, "")), callback).getPayInfo(33);
		assertTrue(PayFlow.await(() -> results.contains("1023 33 支付失败")));
		// payShip is still called only once, so the refused order never reached shipping.
		assertEquals(1, server.requests("/wap/mmpay/payShip").size());
	}
}
