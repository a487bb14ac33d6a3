/*
 * Drives the SDK login that LannoRiaPlatformJNI.login(true) starts against the StandInServer,
 * using the helpers imported from LoginFlow. It checks a guest login, a saved-account login, a
 * cached user answered without a request, and a failed login that opens LoginActivity instead of
 * answering. Each check reads the game's onLoginBack log line, the saved preferences and the
 * requests the server saw; the last test checks the request's fields and sign. logOut runs after
 * every test.
 */
package com.lannoria.sdk;

import static com.lannoria.sdk.LoginFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lannoria.GameHost;
import com.lannoria.basic.GameActivity;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.common.net.NetworkParameters;
import com.lannoria.platform.data.ZenUserInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** LannoRiaPlatformJNI.login(true) from the game, and the sign of the login request. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@After
	public void tearDown() {
		logOut();
	}

	@Test
	public void guestLoginReachesGameAndKeepsCredentials() throws Exception {
		startGame();
		String line = loginFromGame();

		StandInServer.Request request = server().lastRequest("/user/mobileLogin");
		// The guest flag is "1" for a guest login; the saved-account login below sends "2".
		assertEquals("1", request.param("guest"));
		String name = pref("recent_account");
		StandInServer.Account account = server().account(name);
		assertNotNull("kept the server's generated name", account);
		assertTrue(line, line.startsWith("libgame: onLoginBack code=1 json=") && line.contains("\"userId\":\"" + account.userId + "\""));
		assertEquals(account.password(), pref("recent_password"));
		// The default is true, so this passes only when false was actually stored.
		assertFalse(com.lannoria.util.PreferencesSdkUtils.getInstance().getBoolean("is_guest", true));
		// The server-generated name becomes the only saved account, and its password is also
		// stored under the name itself as key.
		assertEquals(java.util.List.of(name), LoginHelper.loadAccounts());
		assertEquals(account.password(), pref(name));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(name));
	}

	@Test
	public void savedAccountLogsInWithItsPassword() throws Exception {
		startGame();
		String name = newName("saved");
		savedAccount(name, "secret1");
		String line = loginFromGame();

		StandInServer.Request request = server().lastRequest("/user/mobileLogin");
		assertEquals("2", request.param("guest"));
		assertEquals(name, request.param("username"));
		// A null query means nothing rode on the URL, so username and password were posted in the
		// body.
		assertNull("the password travels in the body", request.query());
		assertTrue(line, line.contains("\"userId\":\"" + server().account(name).userId + "\""));
		assertEquals(name, ZenUserInfo.getInstance().account);
	}

	@Test
	public void cachedUserAnswersAtOnce() throws Exception {
		startGame();
		ZenUserInfo.getInstance().setJsonUserInfo(new JSONObject().put("userId", "42").put("username", "cached1"));
		int requests = server().requests("/user/mobileLogin").size();
		int before = gameLog().size();

		LannoRiaPlatformJNI.login(true);

		// The line is read at index before with no await, so onLoginBack must already be logged
		// when login(true) returns, and the request count must not change.
		assertEquals("libgame: onLoginBack code=1 json={\"userId\":\"42\",\"username\":\"cached1\"}", gameLog().get(before));
		assertEquals(requests, server().requests("/user/mobileLogin").size());
	}

	@Test
	public void failedLoginFallsBackToLoginScreen() throws Exception {
		GameActivity game = startGame();
		String name = newName("gone");
		LoginHelper.saveAccounts(name, "secret1");
		AccountHelper.saveRecentLogin(name, "secret1", false);
		int before = gameLog().size();

		LannoRiaPlatformJNI.login(true);
		// Waits up to 10000 ms for any activity start; the log size check then shows that no
		// onLoginBack line was written.
		assertTrue(GameHost.await(() -> shadowOf(game).peekNextStartedActivity() != null, 10000));

		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(before, gameLog().size());
	}

	@Test
	public void loginRequestIsSignedOverItsFieldsWithSaltedPassword() throws Exception {
		startGame();
		NetworkParameters params = LoginHelper.getLoginParams(false, "player1", "secret1");

		// The signed text joins username, pwd, guest, platId (empty for a non-guest login) and
		// expireTime in this order, and sign is md5 applied twice to it.
		String text = "username=player1&pwd=" + param(params, "pwd") + "&guest=2&platId=&expireTime=" + param(params, "expireTime");
		assertEquals(StandInServer.md5(StandInServer.md5(text)), param(params, "sign"));
		assertEquals(StandInServer.md5(StandInServer.md5("secret1") + "PASSWORD_SALT_PLACEHOLDER"), param(params, "pwd"));

		NetworkParameters guest = LoginHelper.getLoginParams(true, "", "");
		// A guest login gets a 32-character platId and an empty pwd.
		assertEquals(32, param(guest, "platId").length());
		assertEquals("", param(guest, "pwd"));
	}

	/**
	 * Linear search by key that returns the first match's value, or null when the key is absent.
	 */
	private static String param(NetworkParameters params, String key) {
		for (int i = 0; i < params.size(); i++) {
			if (params.getKey(i).equals(key)) {
				return params.getValue(i);
			}
		}
		return null;
	}
}
