/*
 * Calls LannoRiaPlatformJNI.action through Bridge.act, which runs the call on its own thread and
 * then drains the main looper. Getter flags answer strings. Device flags act on the clipboard,
 * vibrator, toasts or browser intents and answer "". Flags 23 and 33 record events on
 * MobclickAgent, and other flags drive the about dialog, the sliding lock and the exit paths. Each
 * test gets a fresh GameActivity with Bridge.reset around it. sdkType is set back to 1 afterwards
 * because the about test sets it to 32.
 */
package com.lannoria.platform;

import static com.lannoria.platform.Bridge.act;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;

import com.lannoria.GameHost;
import com.lannoria.basic.GameActivity;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.slidingmenu.SlidingLobby;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** LannoRiaPlatformJNI.action(flag, value) as the native game calls it. */
@RunWith(RobolectricTestRunner.class)
public class BridgeActionTest {
	private GameActivity game;

	@Before
	public void start() throws Exception {
		Bridge.reset();
		game = GameHost.start().get();
	}

	@After
	public void end() throws Exception {
		Bridge.reset();
		AppConfig.sdkType = 1;
	}

	@Test
	public void gettersAnswerTheirValues() throws Exception {
		// The active network is set to a connected Wi-Fi network so that flag 13 answers
		// "connected".
		shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Flag 7 answers epoch milliseconds, so its value must fall between the times read before
		// and after the call.
		long before = System.currentTimeMillis();
		long date = Long.parseLong(act(7, ""));
		assertTrue(date >= before && date <= System.currentTimeMillis());
		// Flag 8 only has to parse with the default time format; its exact value depends on the
		// clock.
		assertNotNull(DateFormat.getTimeInstance().parse(act(8, "")));
		assertEquals("100", act(9, ""));
		assertEquals(GameHost.IMEI, act(10, ""));
		assertEquals("10000.1", act(11, ""));
		assertEquals("connected", act(13, ""));
		assertEquals("0", act(18, ""));
		assertEquals("android35", act(20, ""));
		DisplayMetrics dm = game.getResources().getDisplayMetrics();
		assertEquals(dm.widthPixels + "x" + dm.heightPixels, act(21, ""));
		assertEquals("1", act(22, ""));
		assertEquals("0", act(25, ""));
		// The actual value is passed as the failure message, since only its suffix is fixed.
		assertTrue(act(26, ""), act(26, "").endsWith("/365you/res/101/100assets/assets/"));
		assertEquals(Build.MODEL, act(100, ""));
		// With no user cached, flag 27 echoes its argument. Once setUser stores a login answer, it
		// answers that user as JSON.
		assertEquals("nobody", act(27, "nobody"));
		Bridge.setUser("{\"ret\":1,\"userId\":\"1001\",\"username\":\"yk1001\",\"key\":\"k1\"}");
		assertEquals("yk1001", new JSONObject(act(27, "nobody")).getString("username"));
	}

	@Test
	public void dispatchAnswersEmptyForWhatItCannotReach() {
		// Every failing dispatch answers "": a flag with no mapping, a mapped name with no method,
		// and a method that throws on bad JSON.
		assertEquals("", act(36, "x")); // in no map
		assertEquals("", act(5, "x")); // "community": no such method
		assertEquals("", act(33, "not json")); // the method throws
	}

	@Test
	public void deviceActionsActAndAnswerEmpty() {
		assertEquals("", act(1, "invite-42"));
		assertEquals("invite-42", game.getSystemService(ClipboardManager.class).getText().toString());
		assertEquals("", act(3, ""));
		// Flag 3 vibrates for 500 ms.
		assertEquals(500, shadowOf(game.getSystemService(Vibrator.class)).getMilliseconds());
		assertEquals("", act(4, "hello"));
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		act(12, "http://127.0.0.1:18080/news");
		Intent browser = Bridge.lastStarted(game);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:18080/news", browser.getDataString());
		act(16, "http://127.0.0.1:18080/more");
		assertEquals("http://127.0.0.1:18080/more", Bridge.lastStarted(game).getDataString());
	}

	@Test
	public void aboutShowsItsDialogForSdkType32Only() {
		// This baseline count shows that flag 17 under the starting sdkType opens no dialog.
		int shown = ShadowDialog.getShownDialogs().size();
		act(17, "");
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		AppConfig.sdkType = 32;
		act(17, "");
		// The dialog must show the app's own label, followed by the operator notice, on the next
		// line.
		String label = game.getApplicationInfo().loadLabel(game.getPackageManager()).toString();
		assertTrue(Bridge.latestDialog().isShowing());
		assertTrue(String.join("|", Bridge.texts(Bridge.latestDialog())).contains(label + "\n本游戏由游戏运营商提供运营服务"));
	}

	@Test
	public void analyticsEventsReachTheAgent() {
		// Lifecycle calls also land in CALLS, so the list is cleared and events() keeps only
		// onEvent entries.
		MobclickAgent.CALLS.clear();
		act(23, "open_shop");
		act(33, "{\"type\":0,\"key\":\"level_start\"}");
		// Type 1 turns the value array of key/value objects into the event's attribute map.
		act(33, "{\"type\":1,\"key\":\"buy\",\"value\":[{\"key\":\"item\",\"value\":\"sword\"},{\"key\":\"count\",\"value\":\"2\"}]}");
		List<MobclickAgent.Call> events = events();
		assertEquals(3, events.size());
		assertEquals("open_shop", events.get(0).name);
		assertEquals("level_start", events.get(1).name);
		assertTrue(events.get(1).attributes.isEmpty());
		assertEquals("buy", events.get(2).name);
		assertEquals(Map.of("item", "sword", "count", "2"), events.get(2).attributes);
	}

	@Test
	public void mobClickAgentCountParsing() {
		MobclickAgent.CALLS.clear();
		// Key "a" appears twice and "b" has no value. The map ends up with a=2 and b as an empty
		// string.
		act(33, "{\"type\":1,\"key\":\"dup\",\"value\":[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"a\",\"value\":\"2\"},{\"key\":\"b\"}]}");
		// Type 2 records no event, so three calls yield two events.
		act(33, "{\"type\":2,\"key\":\"other_type\"}");
		act(33, "{\"key\":\"no_type\",\"value\":[{\"key\":\"a\",\"value\":\"1\"}]}");
		List<MobclickAgent.Call> events = events();
		assertEquals(2, events.size());
		assertEquals(Map.of("a", "2", "b", ""), events.get(0).attributes); // the last value of a key wins
		assertEquals("no_type", events.get(1).name); // no type counts as 0: no attributes
		assertTrue(events.get(1).attributes.isEmpty());
	}

	@Test
	public void fadeSilingmenuLocksAndUnlocksSliding() {
		assertTrue(GameHost.await(SlidingLobby::isLobbyEnable, 5000));
		// "1" disables sliding and "0" enables it again; the lobby must be enabled first.
		act(30, "1");
		assertFalse(game.getSlidingMenu().isSlidingEnabled());
		act(30, "0");
		assertTrue(game.getSlidingMenu().isSlidingEnabled());
	}

	@Test
	public void exitGame1Finishes() {
		// Value "1" finishes the activity at once.
		act(6, "1");
		assertTrue(game.isFinishing());
	}

	@Test
	public void exitGame0TakesTheBackToExitPath() {
		assertTrue(GameHost.await(SlidingLobby::isLobbyEnable, 5000));
		// Value "0" acts like a back press. The first one opens the menu and shows the exit toast;
		// the second one finishes the activity.
		act(6, "0");
		assertFalse(game.isFinishing());
		assertTrue(game.getSlidingMenu().isMenuShowing());
		assertEquals("再按一次返回键退出游戏", ShadowToast.getTextOfLatestToast());
		act(6, "0");
		assertTrue(game.isFinishing());
	}

	/**
	 * Iterates over a copy of CALLS, keeping only the onEvent calls, in the order they were
	 * recorded.
	 */
	private static List<MobclickAgent.Call> events() {
		List<MobclickAgent.Call> events = new ArrayList<>();
		for (MobclickAgent.Call call : new ArrayList<>(MobclickAgent.CALLS)) {
			if (call.method.equals("onEvent")) {
				events.add(call);
			}
		}
		return events;
	}
}
