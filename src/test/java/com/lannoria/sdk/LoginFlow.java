package com.lannoria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lannoria.GameHost;
import com.lannoria.basic.GameActivity;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.util.PreferencesSdkUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;

import standin.StandInServer;

/** Shared steps of the login tests: the game started, saved accounts, the login screen opened. */
final class LoginFlow {
	/**
	 * Seeded from the clock, so a new run mostly avoids names an earlier run used; the atomic
	 * increments keep names unique within a run.
	 */
	private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

	private LoginFlow() {
	}

	/** A name no test used yet, valid for the app's and the server's checks. */
	static String newName(String prefix) {
		// With prefix "" the name is the bare number.
		return prefix + NEXT.incrementAndGet();
	}

	/** An eleven-digit mobile number no test used yet. */
	static String newMobile(String prefix) {
		// Eight zero-padded digits after a three-digit prefix make eleven, e.g. "139" and 42 give
		// "13900000042".
		return prefix + String.format("%08d", NEXT.incrementAndGet() % 100000000);
	}

	static StandInServer server() {
		try {
			return GameHost.server();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static List<String> gameLog() {
		try {
			return GameHost.gameLog();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Starts the game with nobody logged in. */
	static GameActivity startGame() throws IOException {
		// Logs out first, so no user from an earlier test carries into the new game.
		logOut();
		return GameHost.start().get();
	}

	/** Forgets the logged-in user, as a new process would. */
	static void logOut() {
		try {
			GameHost.logOut();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A server account saved on the phone as a former login left it. */
	static void savedAccount(String name, String password) {
		server().addAccount(name, password, null);
		LoginHelper.saveAccounts(name, password);
		AccountHelper.saveRecentLogin(name, password, false);
	}

	/** A value of the SDK's preferences, read as the code reads them. */
	static String pref(String key) {
		// A missing key reads as "".
		return PreferencesSdkUtils.getInstance().getString(key, "");
	}

	/** Runs LannoRiaPlatformJNI.login(true) and waits for the game's next line. */
	static String loginFromGame() {
		int before = gameLog().size();
		LannoRiaPlatformJNI.login(true);
		// Waits for the log to grow; the line at the old size is the game's answer to this login.
		assertTrue("libgame got no login", GameHost.await(() -> gameLog().size() > before, 10000));
		GameHost.idle(200);
		return gameLog().get(before);
	}

	/** The game's login(false): the login screen the dispatcher starts, created as Android would. */
	static LoginActivity openLoginScreen(GameActivity game) {
		// The idle lets the dispatcher start the login screen before it is looked up.
		LannoRiaPlatformJNI.login(false);
		GameHost.idle(200);
		return createStarted(game, LoginActivity.class);
	}

	static <T extends android.app.Activity> T createStarted(android.app.Activity from, Class<T> type) {
		Intent started = shadowOf(from).getNextStartedActivity();
		// The next started activity must be of the expected class before it is built.
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup().get();
	}
}
