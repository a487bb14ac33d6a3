/*
 * Tests the account care dialogs of LoginActivity: change name, change password, bind mobile and
 * reset password. Each test runs with Locale.CHINA as the default. Most tests start the game, log
 * a saved account in through login(true) and open the login screen. They then fill the dialog's
 * et_365you field, press button1, and check the server's account record, the SDK preferences and
 * the saved account list. Bind and reset also check that the code sent by SMS to the gateway
 * number is the code the server's gateway was asked about.
 */
package com.lannoria.sdk;

import static com.lannoria.platform.ttgame.PayFlow.showing;
import static com.lannoria.sdk.LoginFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.telephony.SmsManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.lannoria.GameHost;
import com.lannoria.basic.GameActivity;
import com.lannoria.platform.data.ZenUserInfo;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Account care from the login screen of a Chinese phone: name, password, bind mobile, reset password. */
@RunWith(RobolectricTestRunner.class)
public class AccountCareTest {
	/**
	 * Holds the default locale from before the test, so tearDown can put it back.
	 */
	private Locale locale;

	@Before
	public void chinesePhone() {
		locale = Locale.getDefault();
		Locale.setDefault(Locale.CHINA);
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		logOut();
		server().loadConfig();
	}

	@Test
	public void changeNameRenamesAndLogsInAgain() throws Exception {
		String name = newName("before");
		LoginActivity screen = loggedInScreen(name);
		String renamed = newName("after");
		// The log size is taken first, so the relogin after the rename is the line at index
		// before.
		int before = gameLog().size();

		confirm(dialogOf(screen.tvEditAccount), renamed);

		assertTrue(GameHost.await(screen::isFinishing, 10000));
		GameHost.idle(200);
		assertTrue(server().account(renamed).isModified());
		assertTrue(gameLog().get(before).contains("\"username\":\"" + renamed + "\""));
		assertEquals(List.of(renamed), LoginHelper.loadAccounts());
		// The old name's saved password is gone, it now sits under the new name, and
		// recent_account follows the rename.
		assertEquals("", pref(name));
		assertEquals("secret1", pref(renamed));
		assertEquals(renamed, pref("recent_account"));
		assertEquals(renamed, ZenUserInfo.getInstance().account);
	}

	@Test
	public void changePasswordKeepsTheNewOne() throws Exception {
		String name = newName("pwd");
		LoginActivity screen = loggedInScreen(name);

		confirm(dialogOf(screen.btnEditPassword), "newpass1");

		assertTrue(GameHost.await(() -> "newpass1".equals(screen.etPassword.getText().toString()), 10000));
		assertEquals("newpass1", server().account(name).password());
		// A null query shows the new password was sent in the request body, not in the URL.
		assertNull("the password travels in the body", server().lastRequest("/wap/user/upUserInfo").query());
		assertEquals("newpass1", pref(name));
		assertEquals(screen.getString(R.string.password_edit_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bindMobileMovesTheAccountToTheMobile() throws Exception {
		String name = newName("bind");
		String mobile = newMobile("139");
		server().setSenderMobile(mobile);
		LoginActivity screen = loggedInScreen(name);
		Dialog bind = dialogOf(screen.tvBindMobile);

		// The bind dialog is confirmed with its field left empty.
		bind.findViewById(R.id.button1).performClick();

		// Waits for a dialog other than the bind dialog whose views show the mobile number.
		assertTrue(GameHost.await(() -> ShadowDialog.getLatestDialog() != bind
				&& GameHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains(mobile), 10000));
		assertEquals("shown in the screen's window", WindowManager.LayoutParams.TYPE_APPLICATION,
				ShadowDialog.getLatestDialog().getWindow().getAttributes().type);
		// The account's name, the screen's account field and the saved list all move to the
		// mobile, and both the bind and rename controls are hidden.
		assertTextedCodeReachedGateway();
		assertEquals(mobile, server().account(name).mobile());
		assertEquals(mobile, screen.etAccount.getText().toString());
		assertEquals(View.GONE, screen.tvBindMobile.getVisibility());
		assertEquals(View.GONE, screen.tvEditAccount.getVisibility());
		assertEquals(List.of(mobile), LoginHelper.loadAccounts());
		assertEquals(mobile, pref("recent_account"));
		assertEquals("secret1", pref(mobile));
		assertEquals("", pref(name));
	}

	@Test
	public void resetPasswordFillsTheNewOne() throws Exception {
		String mobile = newMobile("138");
		// The account has a mobile, and the reset is asked for by that mobile, not by the name.
		server().addAccount(newName("reset"), "oldpass1", mobile);
		server().setSenderMobile(mobile);
		LoginActivity screen = openLoginScreen(startGame());

		confirm(dialogOf(screen.tvResetPassword), mobile);

		// The reset is done when recent_account is the mobile and the password field is filled.
		assertTrue(GameHost.await(() -> mobile.equals(pref("recent_account"))
				&& screen.etPassword.getText().length() > 0, 10000));
		assertTextedCodeReachedGateway();
		String password = server().account(mobile).password();
		// The server set a new password, which the screen fills in and saves as both
		// recent_password and the mobile's entry.
		assertNotEquals("oldpass1", password);
		assertEquals(password, screen.etPassword.getText().toString());
		assertEquals(mobile, screen.etAccount.getText().toString());
		assertEquals(password, pref("recent_password"));
		assertEquals(password, pref(mobile));
		assertEquals(screen.getString(R.string.password_reset_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resetPasswordHidesItsWaitWhenTheGatewayClosesWithoutAnswer() throws Exception {
		String mobile = newMobile("137");
		server().addAccount(newName("quiet"), "oldpass1", mobile);
		// A ten-second gateway delay keeps the request open, so stopping the server ends it
		// without an answer.
		server().set("gateway.delayMs", 10000);
		LoginActivity screen = openLoginScreen(startGame());

		confirm(dialogOf(screen.tvResetPassword), mobile);
		String waiting = screen.getString(R.string.password_reset_send);
		// Waits until both the waiting text is shown and the gateway request has reached the
		// server, so the stop hits a pending request.
		assertTrue(GameHost.await(() -> showing(waiting) != null && server().lastRequest(StandInServer.GATEWAY_PATH) != null, 10000));
		server().stop();
		try {
			assertTrue(GameHost.await(() -> showing(waiting) == null, 5000));
		} finally {
			server().start();
		}
	}

	/** The game started, a saved account logged in by login(true), then the login screen opened. */
	private static LoginActivity loggedInScreen(String name) throws Exception {
		// The account must be saved before login(true) so that login uses it, and the login screen
		// opens only after the game has its user.
		GameActivity game = startGame();
		savedAccount(name, "secret1");
		loginFromGame();
		return openLoginScreen(game);
	}

	private static Dialog dialogOf(View control) {
		// A hidden control would click without opening the expected dialog, so visibility is
		// checked first.
		assertEquals(View.VISIBLE, control.getVisibility());
		control.performClick();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Types the text into the dialog's et_365you field and then presses its button1.
	 */
	private static void confirm(Dialog dialog, String text) {
		((EditText) dialog.findViewById(R.id.et_365you)).setText(text);
		dialog.findViewById(R.id.button1).performClick();
	}

	/** The code the app texted to the gateway number is the one the gateway was asked about. */
	private static void assertTextedCodeReachedGateway() {
		// The last SMS must go to the server's gateway.number and carry the same code the gateway
		// request's code parameter holds.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(server().get("gateway.number"), sms.getDestinationAddress());
		assertEquals(sms.getText(), server().lastRequest(StandInServer.GATEWAY_PATH).param("code"));
	}
}
