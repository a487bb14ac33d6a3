package com.lannoria.mmsms;

import static com.lannoria.platform.ttgame.PayFlow.buy;
import static com.lannoria.platform.ttgame.PayFlow.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.ttgame.PayFlow;

import mm.sms.purchasesdk.SMSPurchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Pay type 33: the carrier's products through the MM SMS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MmSmsPayTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts from PayFlow's state and ends it in tearDown, even when an assertion
		// fails.
		PayFlow.start();
	}

	@After
	public void tearDown() throws Exception {
		PayFlow.end();
	}

	@Test
	public void mmSmsPayUnpaidThenPaid() throws Exception {
		StandInServer server = PayFlow.server();
		// unpaid: 1023 goes through message 8, which only shows the reason (no other pay type is tried)
		LannoRiaPlatformJNI.pay(buy(1, 2, 1, ""));
		// The first pay goes out as type 33, the type the SIM brought in.
		assertEquals("33", request("/wap/paycom/getPayInfo", 1).param("payType"));
		assertTrue(PayFlow.awaitToast("订购结果：未付费"));
		// Exactly one getPayInfo: an unpaid result does not fall back to another pay type.
		assertEquals(1, server.requests("/wap/paycom/getPayInfo").size());
		assertTrue(server.requests("/wap/mmpay/payShip").isEmpty());

		// paid: 1021 shows the "sent" dialog and the ship notify carries the order, trade id and signed pay code
		SMSPurchase.setPaidForTest(true);
		LannoRiaPlatformJNI.pay(buy(2, 3, 1, ""));
		StandInServer.Request ship = request("/wap/mmpay/payShip", 1);
		// Index 1 is the second order, the one made by this paid buy.
		StandInServer.Order order = server.orders().get(1);
		assertEquals(order.id, ship.param("paymentId"));
		assertEquals("30000880000102", ship.param("payCode"));
		assertFalse(ship.param("orderId").isEmpty());
		// The sign is the MD5 of paymentId, orderId and payCode joined as a query, with the sign
		// key appended right after the pay code.
		assertEquals(StandInServer.md5("paymentId=" + order.id + "&orderId=" + ship.param("orderId")
				+ "&payCode=30000880000102lannoria-game-pay-sign"), ship.param("sign"));
		// The order turns "shipped" only once the server has handled the notify, hence the wait.
		assertTrue(PayFlow.await(() -> "shipped".equals(order.status())));
		PayFlow.dialog("短信已发送，请留意支付结果");
	}
}
