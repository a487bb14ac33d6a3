/*
 * Drives action flags 31 and 32 through Bridge.act, the way the native game calls them. Each test
 * starts a fresh GameActivity, and Bridge.reset runs before and after each test to drop the cached
 * user and the floating menu. With flag 31, the first recommended game's download URL opens in a
 * browser intent and ad requests follow. Flag 32 shows an ad dialog until its second button stores
 * "ad_not_remind", after which flag 32 shows nothing.
 */
package com.lannoria.platform;

import static com.lannoria.platform.Bridge.act;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;

import com.lannoria.GameHost;
import com.lannoria.basic.GameActivity;
import com.lannoria.platform.ttgame.util.PreferencesGameUtils;
import com.lannoria.slidingmenu.SlidingLobby;
import com.velsavan.tcpdk.p365you.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** benefitPromotion (flag 31) and benefitBroken (flag 32), the ad dialog. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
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
	public void benefitPromotionOpensTheDownloadAndMakesTheAdRequests() throws Exception {
		StandInServer server = GameHost.server();
		// The count is taken first because startup's callback 1011 already sends ad pay requests.
		// Only a request added after the act counts.
		int pays = server.requests("/ad/mobile/ad/pay").size();
		act(31, "{\"ret\":1,\"recArr\":[{\"recgameid\":\"205\",\"downloadurl\":\"http://127.0.0.1:18080/games/205.apk\"},"
				+ "{\"recgameid\":\"206\",\"downloadurl\":\"http://127.0.0.1:18080/games/206.apk\"}]}");
		// lastStarted drains the queue of started activities, so only the newest intent is
		// checked.
		Intent browser = Bridge.lastStarted(game);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:18080/games/205.apk", browser.getDataString());
		assertTrue(GameHost.await(() -> server.requests("/ad/mobile/ad/pay").size() > pays, 5000));
		// The hall-create entry carries id 15 and gameId 101, and the pay request names the first
		// recommended game, 205, not 206.
		StandInServer.Request entry = server.lastRequest("/ad/mobile/ad/hallCreate");
		assertEquals("15", entry.param("id"));
		assertEquals("101", entry.param("gameId"));
		assertEquals("205", server.lastRequest("/ad/mobile/ad/pay").param("gameId"));
	}

	@Test
	public void benefitBrokenShowsTheAdDialogUntilDontRemind() {
		// The go button is checked to open the sliding menu, so the test first waits for the lobby
		// to be enabled.
		assertTrue(GameHost.await(SlidingLobby::isLobbyEnable, 5000));
		act(32, "");
		Dialog ad = Bridge.latestDialog();
		assertTrue(Bridge.texts(ad).contains("福利推荐"));
		ad.findViewById(R.id.button1).performClick(); // go: the lobby opens
		GameHost.idle(100);
		assertFalse(ad.isShowing());
		assertTrue(game.getSlidingMenu().isMenuShowing());
		// Choosing go leaves the no-remind flag unset, which is why the next flag 32 shows the
		// dialog again.
		assertFalse(PreferencesGameUtils.getInstance().getBoolean("ad_not_remind", false));

		act(32, "");
		Dialog again = Bridge.latestDialog();
		// Each flag 32 builds a new dialog rather than reshowing the old one.
		assertNotSame(ad, again);
		again.findViewById(R.id.button2).performClick(); // don't remind
		GameHost.idle(100);
		assertTrue(PreferencesGameUtils.getInstance().getBoolean("ad_not_remind", false));
		assertEquals(game.getString(R.string.ad_not_remind_tips), ShadowToast.getTextOfLatestToast());

		// If the shown-dialog count is unchanged after another flag 32, the stored preference
		// suppressed the dialog.
		int shown = ShadowDialog.getShownDialogs().size();
		act(32, "");
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}
}
