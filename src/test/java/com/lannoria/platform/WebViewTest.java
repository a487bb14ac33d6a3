/*
 * Tests showWebview, popWebview and embedWebview through Bridge.act. Flag 2 opens a ZenWebDialog
 * on the URL. Calling onPayInfo on its JavaScript interface closes the dialog and sends a
 * getPayType request for the goods id. Flag 29 shows the EmbedWebView over the full display, with
 * a back button that hides it. Flag 34 places the view in the JSON frame it is given, without the
 * back button, and hides it on an empty value or on text that is not JSON. assertFrame reads the
 * frame from the AbsoluteLayout params of the view's first child.
 */
package com.lannoria.platform;

import static com.lannoria.platform.Bridge.act;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;

import com.lannoria.GameHost;
import com.lannoria.basic.GameActivity;
import com.lannoria.dialog.ZenWebDialog;
import com.lannoria.platform.ttgame.EmbedWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** showWebview (flag 2), popWebview (29) and embedWebview (34). */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	private static final String PAGE = "http://127.0.0.1:18080/notice";
	private GameActivity game;

	@Before
	public void start() throws Exception {
		// The embedded view is kept in a static for the process; each test's activity gets its own.
		Field instance = EmbedWebView.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Bridge.reset();
		game = GameHost.start().get();
	}

	@After
	public void end() throws Exception {
		Bridge.reset();
	}

	@Test
	public void showWebviewOpensTheWebDialogWhose1026RestartsPay() throws Exception {
		StandInServer server = GameHost.server();
		// The count is taken first, so the await sees a request made after onPayInfo.
		int payTypes = server.requests("/wap/paycom/getPayType").size();
		act(2, PAGE);
		Dialog dialog = Bridge.latestDialog();
		assertTrue(dialog instanceof ZenWebDialog);
		assertTrue(dialog.isShowing());
		WebView web = GameHost.find(dialog.getWindow().getDecorView(), WebView.class);
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

		// The page's script is imitated by invoking onPayInfo reflectively on the registered
		// JavaScript object.
		Object js = shadowOf(web).getJavascriptInterface(ZenWebDialog.JS_NAME);
		Method onPayInfo = js.getClass().getMethod("onPayInfo", String.class);
		onPayInfo.setAccessible(true);
		onPayInfo.invoke(js, "{\"goodsid\":2,\"goodsname\":\"钻石礼包\",\"price\":2,\"goodscount\":1,\"passfield\":\"0\"}");
		assertFalse(dialog.isShowing());
		assertTrue(GameHost.await(() -> server.requests("/wap/paycom/getPayType").size() > payTypes, 5000));
		// goodsid 2 from the pay JSON reaches the server as propId "2".
		assertEquals("2", server.lastRequest("/wap/paycom/getPayType").param("propId"));
	}

	@Test
	public void popWebviewShowsFullScreenWithTheBackButton() {
		act(29, PAGE);
		EmbedWebView embed = GameHost.find(game.findViewById(android.R.id.content), EmbedWebView.class);
		assertEquals(View.VISIBLE, embed.getVisibility());
		DisplayMetrics dm = game.getResources().getDisplayMetrics();
		// The frame starts at 0,0 and covers the display's full width and height.
		assertFrame(embed, 0, 0, dm.widthPixels, dm.heightPixels);
		assertEquals(PAGE, shadowOf(GameHost.find(embed, WebView.class)).getLastLoadedUrl());
		ImageButton back = GameHost.find(embed, ImageButton.class);
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertEquals(View.GONE, embed.getVisibility());
	}

	@Test
	public void embedWebviewPlacesTheFrameAndEmptyHidesIt() {
		act(34, "{\"x\":10,\"y\":20,\"width\":200,\"height\":100,\"url\":\"" + PAGE + "\"}");
		EmbedWebView embed = GameHost.find(game.findViewById(android.R.id.content), EmbedWebView.class);
		assertEquals(View.VISIBLE, embed.getVisibility());
		assertFrame(embed, 10, 20, 200, 100);
		assertEquals(PAGE, shadowOf(GameHost.find(embed, WebView.class)).getLastLoadedUrl());
		// The back button is hidden when the view is embedded.
		assertEquals(View.GONE, GameHost.find(embed, ImageButton.class).getVisibility());
		act(34, "");
		assertEquals(View.GONE, embed.getVisibility());
	}

	@Test
	public void embedFrameParsing() {
		// numbers may come as text or with fractions (cut off); a missing one is 0
		act(34, "{\"x\":\"12.8\",\"y\":7.9,\"width\":150,\"url\":\"" + PAGE + "\"}");
		EmbedWebView embed = GameHost.find(game.findViewById(android.R.id.content), EmbedWebView.class);
		// "12.8" and 7.9 are cut to 12 and 7, and the missing height becomes 0.
		assertFrame(embed, 12, 7, 150, 0);
		// a frame that is no JSON hides the view
		act(34, "{x:");
		assertEquals(View.GONE, embed.getVisibility());
	}

	private static void assertFrame(EmbedWebView embed, int x, int y, int width, int height) {
		// The frame lives in the first child's AbsoluteLayout params, not in the EmbedWebView
		// itself.
		AbsoluteLayout.LayoutParams frame = (AbsoluteLayout.LayoutParams) embed.getChildAt(0).getLayoutParams();
		assertEquals(x, frame.x);
		assertEquals(y, frame.y);
		assertEquals(width, frame.width);
		assertEquals(height, frame.height);
	}
}
