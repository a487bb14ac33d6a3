/*
 * Parses a hand-built feed with SlidingXmlParser and checks the groups it returns: a leading
 * "我的游戏" group, then the feed's entries in order. The order of each group's items depends on the
 * phone's subscriber id and the feed's mobileIMSIs. Installed games appear in that first group
 * once, and in other groups with status 5.
 */
package com.lannoria.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import com.lannoria.platform.ttgame.util.PreferencesGameUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the lobby's groups rest on: province items first, the app's own game left out, installed games in "my game". */
@RunWith(RobolectricTestRunner.class)
public class SlidingXmlParserTest {
	/**
	 * mobileIMSIs is filled in per call; group A mixes province 0 and 11 items, and 304 is also in
	 * B.
	 */
	private static final String FEED = "<feed shakeTim=\"3\" lobbyEnable=\"1\" mobileIMSIs=\"%s\">"
			+ "<entry id=\"1\" label=\"A\">"
			+ item(301, 0) + item(302, 11) + item(101, 11) + item(303, 11) + item(304, 0)
			+ "</entry><entry id=\"2\" label=\"B\">" + item(304, 0) + item(305, 11) + "</entry></feed>";

	@Before
	public void setUp() throws Exception {
		LobbyHost.reset();
	}

	@After
	public void tearDown() throws Exception {
		LobbyHost.reset();
	}

	@Test
	public void provinceItemsLeadAndInstalledGamesJoinMyGameOnce() throws Exception {
		LobbyHost.start();
		// Saving 304 as installed gives it status 5 and puts it once in the first group, though
		// both A and B list it.
		PreferencesGameUtils.getInstance(SlidingLobby.PREFERENCE_NAME).saveString(SlidingLobby.GAME_LIST, "304,");

		List<SlidingXmlParser.Entry> feed = parse("46001,46000");
		assertEquals(List.of("我的游戏", "A", "B"), List.of(feed.get(0).label, feed.get(1).label, feed.get(2).label));
		assertEquals(List.of("101:5", "304:5"), ids(feed.get(0)));
		// Province 11 items 302 and 303 lead in reverse feed order (303, 302), then 301 and 304
		// follow as in the feed; 101 appears only in the first group.
		assertEquals(List.of("303:1", "302:1", "301:1", "304:5"), ids(feed.get(1)));
		assertEquals(List.of("305:1", "304:5"), ids(feed.get(2)));

		// a SIM of another network than the feed's: feed order
		assertEquals(List.of("301:1", "302:1", "303:1", "304:5"), ids(parse("46001").get(1)));
		// a phone without a SIM: feed order
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSubscriberId(null);
		// With no subscriber id the items keep feed order, as with a non-matching one, and 101 is
		// still left out.
		assertEquals(List.of("301:1", "302:1", "303:1", "304:5"), ids(parse("46001,46000").get(1)));
	}

	private static List<SlidingXmlParser.Entry> parse(String imsis) throws Exception {
		byte[] xml = String.format(FEED, imsis).getBytes(StandardCharsets.UTF_8);
		return new SlidingXmlParser().parse(new ByteArrayInputStream(xml));
	}

	private static List<String> ids(SlidingXmlParser.Entry entry) {
		List<String> ids = new ArrayList<>();
		for (SlidingItem item : entry.items) {
			ids.add(item.gameId + ":" + item.status);
		}
		return ids;
	}

	private static String item(int gameId, int province) {
		return "<item action=\"0\" label=\"g" + gameId + "\" gameId=\"" + gameId + "\" version=\"100\" province=\""
				+ province + "\" url=\"http://127.0.0.1/games/" + gameId + ".zip\" />";
	}
}
