/*
 * Starts GameActivity under Robolectric and waits 2000 ms for startup to settle. It then opens the
 * sliding menu and prints state to stdout for a person to read: the launcher type, whether the
 * side button is visible, the screen, whether the ad pay request reached the server, and the logs
 * of what the server and libgame received. It asserts nothing.
 */
package com.lannoria.basic;

import android.view.View;

import com.lannoria.GameHost;
import com.lannoria.platform.config.ZenDefine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: GameActivity under Robolectric as Android's stand-in host, against the stand-in server.
 * Run it with `mvn -q test -Dtest=StartGame -Dsurefire.failIfNoSpecifiedTests=false` (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	public void start() throws Exception {
		// Logging is routed to stdout before the start, so the startup's own log lines are printed
		// too.
		GameHost.logToStdout();
		ActivityController<GameActivity> game = GameHost.start();
		GameHost.idle(2000);
		System.out.println("libgame loaded, launcher type " + ZenDefine.launcherType);
		System.out.println("side button shown: " + (game.get().lobby.getSideBtn().getVisibility() == View.VISIBLE));
		game.get().showSlidingMenu();
		GameHost.idle(500);
		GameHost.printScreen(game.get());
		// A recorded "/ad/mobile/ad/pay" request is taken as the sign that callback 1011 ran.
		System.out.println("callback 1011: " + (GameHost.server().lastRequest("/ad/mobile/ad/pay") != null ? "reached, ad bonus sent" : "not reached"));
		System.out.println("server got: " + GameHost.server().requests());
		System.out.println("libgame got: " + GameHost.gameLog());
	}
}
