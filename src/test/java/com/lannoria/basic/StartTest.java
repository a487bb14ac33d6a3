package com.lannoria.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lannoria.GameHost;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.common.ZenCallback;
import com.lannoria.platform.config.ZenDefine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startFetchesTheConfigInitsThePayTypesAndShowsTheLobby() throws Exception {
		final GameActivity game = GameHost.start().get();
		StandInServer server = GameHost.server();

		assertEquals("bundled libgame is loaded", 0, ZenDefine.launcherType);
		assertEquals("10000.1", server.lastRequest("/wap/paycom/getSdkConfig").param("channel"));
		// the China Mobile SIM brings pay type 33 in, whose config is fetched; type 1 needs none
		assertEquals("33", server.lastRequest("/wap/paycom/getPayConfig").param("PayType"));
		// callback 1011 sends the ad bonus and downloads the lobby feed
		assertFalse(server.requests("/ad/mobile/ad/pay").isEmpty());
		assertTrue(GameHost.await(() -> game.lobby.getmAdapter() != null && game.lobby.getmAdapter().getGroupCount() > 0, 5000));
		assertEquals(View.VISIBLE, game.lobby.getSideBtn().getVisibility());
		assertTrue(game.getSlidingMenu().isSlidingEnabled());
	}

	@Test
	public void aServerThatIsDownStillEndsIn1011() throws Exception {
		GameActivity game = GameHost.start().get();
		StandInServer server = GameHost.server();
		final List<Integer> codes = new CopyOnWriteArrayList<Integer>();
		server.stop();
		try {
			LannoRiaPlatform.getInstance().init(game, new ZenCallback() {
				@Override
				public void onFinished(int code, String message) {
					codes.add(code);
				}
			});
			assertTrue(GameHost.await(() -> codes.contains(1011), 5000));
		} finally {
			server.start();
		}
	}
}
