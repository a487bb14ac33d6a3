/*
 * Covers startup in three ways. A full start is checked by the requests the server recorded and by
 * the lobby it builds. The private AppConfig.buildPaySupport is called by reflection on Properties
 * built by hand. Platform init against a stopped server must still call back with code 1011. The
 * reflection test saves AppConfig's static fields and restores them in finally, so later tests see
 * the values the start produced.
 */
package com.lannoria.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.SparseIntArray;
import android.view.View;

import com.lannoria.GameHost;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.common.ZenCallback;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.ZenDefine;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;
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

		// The assertion's message ties launcherType 0 to the bundled libgame being loaded.
		assertEquals("bundled libgame is loaded", 0, ZenDefine.launcherType);
		assertEquals("10000.1", server.lastRequest("/wap/paycom/getSdkConfig").param("channel"));
		// the China Mobile SIM brings pay type 33 in, whose config is fetched; type 1 needs none
		assertEquals("33", server.lastRequest("/wap/paycom/getPayConfig").param("PayType"));
		// callback 1011 sends the ad bonus and downloads the lobby feed
		assertFalse(server.requests("/ad/mobile/ad/pay").isEmpty());
		// The lobby feed arrives asynchronously, so this polls for up to 5000 ms until the adapter
		// exists and holds at least one group.
		assertTrue(GameHost.await(() -> game.lobby.getmAdapter() != null && game.lobby.getmAdapter().getGroupCount() > 0, 5000));
		assertEquals(View.VISIBLE, game.lobby.getSideBtn().getVisibility());
		assertTrue(game.getSlidingMenu().isSlidingEnabled());
	}

	/** buildPaySupport, as setAppInfo runs it on build_app.properties: the sdk type joins pay_support unless listed. */
	@Test
	public void paySupportTakesTheSdkTypeUnlessItIsListed() throws Exception {
		// The method is private and static, so it is made accessible and invoked with a null
		// target.
		Method build = AppConfig.class.getDeclaredMethod("buildPaySupport", Properties.class);
		build.setAccessible(true);
		// Both statics are overwritten below; these copies are put back in finally, even if an
		// assertion fails.
		SparseIntArray given = AppConfig.payTypeIntArray;
		int sdkType = AppConfig.sdkType;
		try {
			Properties properties = new Properties();
			properties.setProperty("pay_support", "17,22");
			AppConfig.sdkType = 1;
			AppConfig.payTypeIntArray = new SparseIntArray();
			build.invoke(null, properties);
			// The listed "17,22" fill keys 0 and 1 in order, and sdkType 1 is not among them, so
			// it is appended at key 2.
			assertEquals("{0=17, 1=22, 2=1}", AppConfig.payTypeIntArray.toString());

			AppConfig.sdkType = 0; // no sdk and no pay_support: nothing to init
			AppConfig.payTypeIntArray = new SparseIntArray();
			build.invoke(null, new Properties());
			// With sdkType 0 and no pay_support key, the array stays empty.
			assertEquals(0, AppConfig.payTypeIntArray.size());
		} finally {
			AppConfig.payTypeIntArray = given;
			AppConfig.sdkType = sdkType;
		}
	}

	@Test
	public void aServerThatIsDownStillEndsIn1011() throws Exception {
		GameActivity game = GameHost.start().get();
		StandInServer server = GameHost.server();
		// The callback may add codes while the polling lambda reads them, so a
		// CopyOnWriteArrayList is used.
		final List<Integer> codes = new CopyOnWriteArrayList<Integer>();
		// The server is stopped before init, so each request init makes fails to connect.
		server.stop();
		try {
			LannoRiaPlatform.getInstance().init(game, new ZenCallback() {
				@Override
				public void onFinished(int code, String message) {
					codes.add(code);
				}
			});
			// 1011 must appear within 5000 ms even though every request failed.
			assertTrue(GameHost.await(() -> codes.contains(1011), 5000));
		} finally {
			// Restarting in finally leaves the server running even when the await fails.
			server.start();
		}
	}
}
