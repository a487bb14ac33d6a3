/*
 * Robolectric tests for the lobby. Each test starts GameActivity through LobbyHost or GameHost,
 * then drives taps, back presses or a feed download. It checks the intents and services started,
 * the dialogs, toasts and lobby state. LobbyHost.reset runs before and after every test so each
 * starts from the same lobby state. Intents that cross activities go through a Parcel in carry, so
 * the Parcelable round trips of the carried data are exercised as well.
 */
package com.lannoria.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;

import com.lannoria.GameHost;
import com.lannoria.banner.BannerDialog;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.ZenDefine;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.slidingmenu.LobbyHost;
import com.lannoria.slidingmenu.SlidingItem;
import com.lannoria.slidingmenu.SlidingXmlParser;
import com.velsavan.tcpdk.p365you.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The lobby in BaseActivity: switching games, the back key's banner and exit, and a feed that fails. */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {

	@Before
	public void setUp() throws Exception {
		LobbyHost.reset();
	}

	@After
	public void tearDown() throws Exception {
		// Resetting again after the test keeps a failed assertion from leaving state for the next
		// test in this JVM.
		LobbyHost.reset();
	}

	@Test
	public void tapOnInstalledGameSwitchesToGameActivity1AndBack() throws Exception {
		LobbyHost.installed();
		GameActivity game = LobbyHost.start();
		// The user is set after start, so the userId carried in LOGIN_INFO shows the login JSON is
		// read when the tap happens.
		ZenUserInfo.getInstance().setJsonUserInfo(new JSONObject("{\"userId\":\"9001\",\"username\":\"player1\"}"));

		LobbyHost.tap(game, 0, 1);
		Intent toGame1 = shadowOf(game).getNextStartedActivity();
		assertEquals(GameActivity1.class.getName(), toGame1.getComponent().getClassName());
		assertTrue(game.isFinishing());
		// Carried through a Parcel so the extras come back as GameActivity1 would receive them,
		// which checks SlidingItem's write and read orders against each other.
		Intent carried = carry(toGame1);
		List<SlidingXmlParser.Entry> groups = carried.getParcelableArrayListExtra(BaseActivity.GROUP_DATA);
		// The groups keep their ids 0, 1 and 2, in that order, after the round trip.
		assertEquals(List.of(0, 1, 2), List.of(groups.get(0).id, groups.get(1).id, groups.get(2).id));
		SlidingItem item = carried.getParcelableExtra(BaseActivity.GAME_INFO);
		assertEquals(List.of(204, "斗地主", "100", 5), List.of(item.gameId, item.label, item.version, item.getStatus()));
		assertEquals("9001", new JSONObject(carried.getStringExtra(BaseActivity.LOGIN_INFO)).getString("userId"));

		// GameActivity1 is built from the carried intent, then the looper idles so its startup
		// work finishes before the checks.
		GameActivity1 game1 = Robolectric.buildActivity(GameActivity1.class, carried).setup().get();
		GameHost.idle(500);
		assertEquals(204, AppConfig.gameId);
		assertEquals(1, ZenDefine.launcherType);
		assertEquals(1, LobbyHost.server().requests("/lobby.xml").size());
		assertEquals(View.VISIBLE, LobbyHost.lobby(game1).getSideBtn().getVisibility());

		LobbyHost.tap(game1, 0, 0);
		Intent back = shadowOf(game1).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), back.getComponent().getClassName());
		// The item carried back is identified by AppConfig.appId, not by the game id 204 set while
		// in GameActivity1.
		assertEquals(AppConfig.appId, ((SlidingItem) carry(back).getParcelableExtra(BaseActivity.GAME_INFO)).gameId);
	}

	@Test
	public void backKeyOnWifiShowsBannerWhoseClickDownloadsTheGame() throws Exception {
		GameActivity game = LobbyHost.start();
		// The two back-key tests differ only in this setting; with Wi-Fi on a BannerDialog
		// appears, and with it off none does.
		LobbyHost.wifi(true);

		back(game);
		Dialog banner = LobbyHost.dialog();
		assertTrue(banner instanceof BannerDialog);
		assertFalse(game.isFinishing());
		GameHost.idle(300);

		banner.findViewById(R.id.paper).performClick();
		GameHost.idle(100);
		// Read from the application's shadow, because the banner click starts a service rather
		// than an activity.
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(6, download.getIntExtra("type", -1));
		assertEquals(LobbyHost.server().baseUrl() + LobbyHost.ZIP_201, download.getStringExtra("url"));
		assertFalse(banner.isShowing());
		assertTrue(game.getSlidingMenu().isMenuShowing());
		// After the click, the item moves to status 2, which SlidingItem's field comment lists as
		// downloading.
		assertEquals(2, LobbyHost.item(game, 1, 1).getStatus());
	}

	@Test
	public void backKeyWithoutRecommendationShowsMenuAndToastThenSecondPressFinishes() throws Exception {
		GameActivity game = LobbyHost.start();
		LobbyHost.wifi(false);

		back(game);
		assertTrue(game.getSlidingMenu().isMenuShowing());
		assertEquals("再按一次返回键退出游戏", ShadowToast.getTextOfLatestToast());
		assertFalse(game.isFinishing());
		assertNull(LobbyHost.dialog());

		// The second press, after 100 ms of idling, finishes the activity.
		back(game);
		assertTrue(game.isFinishing());
	}

	@Test
	public void feedThatFailsToParseOrDownloadLeavesLobbyUnchanged() throws Exception {
		// Writes an HTML error page into the server's folder and makes it the feed, so the fetch
		// succeeds but the content is not the expected lobby XML.
		Files.write(new File(LobbyHost.server().folder(), "broken.xml").toPath(),
				"<html><body>502 Bad Gateway</body></html>".getBytes());
		LobbyHost.server().setLobbyFeed("broken.xml");
		GameActivity game = GameHost.start().get();
		GameHost.idle(500);
		// Confirms the broken feed was fetched once, so the empty lobby below follows from the bad
		// content and not from a missing request.
		assertEquals(1, LobbyHost.server().requests("/broken.xml").size());
		assertLobbyEmpty(game);

		// Second case: a direct download task for a path the server does not hold.
		game.new DownloadXmlTask().execute(LobbyHost.server().baseUrl() + "/missing.xml");
		// Waits up to 5 s for the request to arrive, then idles so the task's result is handled
		// before the checks.
		assertTrue(GameHost.await(() -> LobbyHost.requested("/missing.xml"), 5000));
		GameHost.idle(500);
		assertLobbyEmpty(game);
	}

	private static void assertLobbyEmpty(GameActivity game) {
		// Together, the three checks require that a failed feed neither builds an adapter nor
		// reveals or enables the sliding menu.
		assertNull(LobbyHost.lobby(game).getmAdapter());
		assertEquals(View.GONE, LobbyHost.lobby(game).getSideBtn().getVisibility());
		assertFalse(game.getSlidingMenu().isSlidingEnabled());
	}

	private static void back(GameActivity game) {
		// Only a down event is sent, so the activity's back handling must act on ACTION_DOWN.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		GameHost.idle(100);
	}

	/** The intent as the system hands it to the started activity: through a parcel. */
	private static Intent carry(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// Rewinds to the start; without this, createFromParcel would begin reading at the end of
		// the written data.
		parcel.setDataPosition(0);
		Intent carried = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// Extras are unparcelled lazily, and SlidingItem's class loader lets the getters rebuild
		// SlidingItem and parser Entry objects.
		carried.setExtrasClassLoader(SlidingItem.class.getClassLoader());
		return carried;
	}
}
