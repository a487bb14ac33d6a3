/*
 * Checks the floating menu that appears after a guest login started from a game thread. The test
 * waits until the menu is attached and a user is cached, then clicks its four items in order.
 * Contact shows a dialog, and forum opens a ZenWebDialog whose URL carries the user's id and key.
 * Game site starts a browser intent. Account offers a guest the phone bind; once the bind
 * completes through the server, it toasts the bound number. Bridge.reset runs before and after, so
 * no menu or user carries over between tests.
 */
package com.lannoria.platform;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoria.GameHost;
import com.lannoria.basic.GameActivity;
import com.lannoria.dialog.ZenWebDialog;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.sdk.MenuHelper;
import com.lannoria.sdk.menu.RayMenu;
import com.velsavan.tcpdk.p365you.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** The floating menu after login (floating=true in build_sdk.properties). */
@RunWith(RobolectricTestRunner.class)
public class FloatingMenuTest {
	private GameActivity game;

	@Before
	public void start() throws Exception {
		Bridge.reset();
		game = GameHost.start().get();
	}

	@After
	public void end() throws Exception {
		Bridge.reset();
	}

	@Test
	public void floatingMenuAfterLoginShowsItsFourItems() throws Exception {
		Bridge.fromGame(() -> LannoRiaPlatformJNI.login(true)); // a guest against the stand-in server
		// The menu attaches and the user is cached asynchronously, so both are polled for up to
		// 10000 ms.
		assertTrue(GameHost.await(() -> MenuHelper.getInstance().rayMenu != null && MenuHelper.getInstance().rayMenu.isAttachedToWindow()
				&& ZenUserInfo.getInstance().getJsonUserInfo() != null, 10000));
		RayMenu menu = MenuHelper.getInstance().rayMenu;
		assertEquals(View.VISIBLE, menu.getVisibility());
		ViewGroup items = menu.findViewById(R.id.item_layout);
		List<String> labels = new ArrayList<>();
		// Each item's label is read from its tv_menu child, in display order.
		for (int i = 0; i < items.getChildCount(); i++) {
			labels.add(((TextView) items.getChildAt(i).findViewById(R.id.tv_menu)).getText().toString());
		}
		assertEquals(List.of("客服", "论坛", "游戏", "安全"), labels);

		items.getChildAt(0).performClick(); // contact
		GameHost.idle(100);
		assertTrue(Bridge.texts(Bridge.latestDialog()).containsAll(List.of("联系客服", "客服QQ：10000001\n客服电话：400-000-0000\nSDK版本：10501")));

		items.getChildAt(1).performClick(); // forum, with the user's key
		GameHost.idle(100);
		Dialog forum = Bridge.latestDialog();
		assertTrue(forum instanceof ZenWebDialog && forum.isShowing());
		String key = ZenUserInfo.getInstance().getJsonUserInfo().getString("key");
		// The WebView is found inside the dialog's decor view, and its last loaded URL is read
		// through the shadow.
		String url = shadowOf(GameHost.find(forum.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadedUrl();
		// The URL is built from userId, the cached key, gameId 101, the IMEI and channel 10000.1.
		assertTrue(url, url.startsWith("http://127.0.0.1:18080/bbs?from=sdk&userId=" + ZenUserInfo.getInstance().userId));
		assertTrue(url, url.contains("&key=" + key + "&gameId=101&imei=" + GameHost.IMEI + "&channel=10000.1"));
		// The forum dialog is dismissed so that the later latestDialog() calls see the account
		// item's dialog.
		forum.dismiss();

		items.getChildAt(2).performClick(); // game site
		Intent browser = Bridge.lastStarted(game);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:18080/game", browser.getDataString());

		items.getChildAt(3).performClick(); // account: a guest is offered the bind
		GameHost.idle(100);
		assertTrue(Bridge.texts(Bridge.latestDialog()).contains("绑定手机"));
		// The number is set as the SMS sender the server reports, and the bind adopts it as the
		// account's mobile.
		GameHost.server().setSenderMobile("13800138000");
		Bridge.latestDialog().findViewById(R.id.button1).performClick(); // the bind through the SMS gateway
		// The bind finishes asynchronously; isMobileAccount turning true marks its end.
		assertTrue(GameHost.await(() -> ZenUserInfo.getInstance().isMobileAccount, 10000));
		GameHost.server().loadConfig();
		GameHost.idle(300); // the bind's own toasts first
		items.getChildAt(3).performClick(); // a bound mobile is told so
		GameHost.idle(100);
		// Once bound, the account item toasts the number set on the server instead of offering the
		// bind.
		assertEquals("您的账号已绑定手机：13800138000", ShadowToast.getTextOfLatestToast());
	}
}
