/*
 * Tests the login screen that LannoRiaPlatformJNI.login(false) opens through LoginFlow. It covers
 * the local account checks that refuse input before any request, a good login that finishes the
 * screen and reaches the game's log, and the drop-down of saved accounts with its delete. It also
 * covers the account list file on external storage, the back key's cancel code and the register
 * round trip. Each test starts with nobody logged in and logs out afterwards; server accounts take
 * names from newName so tests do not collide.
 */
package com.lannoria.sdk;

import static com.lannoria.sdk.LoginFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lannoria.GameHost;
import com.lannoria.basic.GameActivity;
import com.lannoria.platform.LannoRiaPlatform;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The login screen the game's login(false) opens, its checks, drop-down, back key and register. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@After
	public void tearDown() {
		logOut();
	}

	@Test
	public void badAccountShowsInvalidToastAndSendsNoRequest() throws Exception {
		LoginActivity screen = openLoginScreen(startGame());
		// Counting the requests first means an unchanged count proves the bad account sent
		// nothing.
		int requests = server().requests("/user/mobileLogin").size();

		type(screen, "玩家one", "secret1");
		screen.findViewById(R.id.btn_login).performClick();
		GameHost.idle(300);

		assertEquals(screen.getString(R.string.account_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals(requests, server().requests("/user/mobileLogin").size());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void accountChecksRefuseEmptyNonAsciiAndSymbols() throws Exception {
		startGame();
		// LoginHelper.checkAccount refuses empty, non-ASCII and space-containing input but accepts
		// "a@B9", four characters with '@'.
		assertFalse(LoginHelper.checkAccount(""));
		assertFalse(LoginHelper.checkAccount("玩家12345"));
		assertFalse(LoginHelper.checkAccount("abc 123"));
		assertTrue(LoginHelper.checkAccount("a@B9"));
		// names and passwords typed in the account dialogs need six characters as well
		assertFalse(AccountHelper.checkAccount("abc12"));
		assertTrue(AccountHelper.checkAccount("abc@12"));
	}

	@Test
	public void goodLoginFinishesScreenAndReachesGame() throws Exception {
		LoginActivity screen = openLoginScreen(startGame());
		String name = newName("good");
		server().addAccount(name, "secret1", null);
		int before = gameLog().size();

		type(screen, name, "secret1");
		screen.findViewById(R.id.btn_login).performClick();

		assertTrue(GameHost.await(screen::isFinishing, 10000));
		GameHost.idle(200);
		// The game's first new log line carries the server's userId for the account.
		assertTrue(gameLog().get(before).contains("\"userId\":\"" + server().account(name).userId + "\""));
		assertNull("the password travels in the body", server().lastRequest("/user/mobileLogin").query());
		assertEquals(List.of(name), LoginHelper.loadAccounts());
		assertEquals(name, pref("recent_account"));
		assertEquals("secret1", pref(name));
	}

	@Test
	public void dropDownListsSavedAccountsAndDeleteRemovesOne() throws Exception {
		GameActivity game = startGame();
		for (String name : new String[] { "alpha1", "bravo1", "charlie1" }) {
			// Appending newName("") keeps each run's names unique on the shared server.
			savedAccount(name + newName(""), "secret1");
		}
		// Read before the screen opens, this order is what the drop-down must show.
		List<String> saved = LoginHelper.loadAccounts();
		LoginActivity screen = openLoginScreen(game);

		screen.findViewById(R.id.btn_dropdown).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.lv_popup);
		assertEquals(saved, shown(list));

		// Presses the delete icon of the second row, which removes saved.get(1) from the list, the
		// file and the preferences.
		list.getAdapter().getView(1, null, list).findViewById(R.id.iv_delete).performClick();

		List<String> left = List.of(saved.get(0), saved.get(2));
		assertEquals(left, shown(list));
		assertEquals(left, LoginHelper.loadAccounts());
		assertEquals("", pref(saved.get(1)));
		assertEquals("secret1", pref(saved.get(2)));
	}

	@Test
	public void storedAccountListIsSharedOnStorageNewestFirst() throws Exception {
		startGame();
		for (String name : new String[] { "older1", "middle1", "newer1" }) {
			LoginHelper.saveAccounts(name, "pw" + name);
		}

		File file = new File(Environment.getExternalStorageDirectory(), "365you/sdk/files/" + LoginHelper.FILE);
		// The file keeps accounts oldest first, each followed by a comma, while loadAccounts
		// returns them newest first.
		assertEquals("older1,middle1,newer1,", Files.readString(file.toPath()));
		List<String> accounts = LoginHelper.loadAccounts();
		assertEquals(List.of("newer1", "middle1", "older1"), accounts);
		// Each account's password is kept in the SDK preferences under the account name.
		assertEquals("pwmiddle1", pref("middle1"));

		accounts.remove("middle1");
		// deleteAccounts rewrites the file from the remaining list, still oldest first, so the
		// result is "older1,newer1,".
		LoginHelper.deleteAccounts(accounts);
		assertEquals("older1,newer1,", Files.readString(file.toPath()));
		assertEquals(List.of("newer1", "older1"), accounts);
	}

	@Test
	public void backKeyReportsLoginCancel() throws Exception {
		GameActivity game = startGame();
		List<Integer> codes = new ArrayList<>();
		// switchAccount registers a callback that records each result code; the screen is then
		// built from the activity it started.
		LannoRiaPlatform.getInstance().switchAccount(game, (code, message) -> codes.add(code));
		GameHost.idle(200);
		LoginActivity screen = createStarted(game, LoginActivity.class);

		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		// The back key must report the single code 1013.
		assertEquals(List.of(1013), codes);
	}

	@Test
	public void registerResultLogsIn() throws Exception {
		LoginActivity screen = openLoginScreen(startGame());
		String name = newName("fresh");
		int before = gameLog().size();

		screen.findViewById(R.id.btn_register).performClick();
		// The register screen is started for a result, so the test builds it from that intent and
		// later hands its result back to the login screen as Android would.
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, request.intent).setup().get();
		((EditText) register.findViewById(R.id.et_register_account)).setText(name);
		((EditText) register.findViewById(R.id.et_register_password)).setText("secret1");
		register.findViewById(R.id.btn_submit).performClick();
		assertTrue(GameHost.await(register::isFinishing, 10000));
		Intent result = shadowOf(register).getResultIntent();
		shadowOf(screen).receiveResult(request.intent, shadowOf(register).getResultCode(), result);

		assertTrue(GameHost.await(screen::isFinishing, 10000));
		GameHost.idle(200);
		assertEquals("secret1", server().account(name).password());
		// A null query shows the registration password was sent in the body.
		assertNull("the password travels in the body", server().lastRequest("/user/mobileReg").query());
		assertTrue(gameLog().get(before).contains("\"username\":\"" + name + "\""));
		assertEquals(List.of(name), LoginHelper.loadAccounts());
	}

	private static void type(LoginActivity screen, String account, String password) {
		((EditText) screen.findViewById(R.id.et_login_account)).setText(account);
		((EditText) screen.findViewById(R.id.et_login_password)).setText(password);
	}

	/**
	 * Reads the names straight from the adapter, in row order.
	 */
	private static List<String> shown(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add((String) list.getAdapter().getItem(i));
		}
		return names;
	}
}
