/*
 * Checks that the activity's lifecycle reaches each configured SDK. The own SDK, type 1, shows its
 * floating menu after a guest login. Pay type 29 is then appended to AppConfig.payTypeIntArray, so
 * ThirdPartySdk records every call it receives. The controller drives pause, resume, focus
 * changes, an activity result and destroy. The test checks that the menu hides on pause and on
 * focus loss, and detaches on destroy. It also checks that MobclickAgent receives only the pause
 * and resume calls, and that a second game's login attaches a new menu.
 */
package com.lannoria.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lannoria.GameHost;
import com.lannoria.basic.GameActivity;
import com.lannoria.gog.ThirdPartySdk;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.sdk.MenuHelper;
import com.lannoria.sdk.menu.RayMenu;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The activity's lifecycle handed on to every configured SDK. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
	/**
	 * The key added to payTypeIntArray, or -1 while none was added. end() deletes only a key that
	 * was added.
	 */
	private int slot = -1;

	@Before
	public void start() throws Exception {
		Bridge.reset();
	}

	@After
	public void end() throws Exception {
		// The added pay type is removed so that later tests see the configured SDKs only.
		if (slot >= 0) {
			AppConfig.payTypeIntArray.delete(slot);
		}
		Bridge.reset();
	}

	@Test
	public void lifecycleReachesEveryConfiguredSdk() throws Exception {
		ActivityController<GameActivity> controller = GameHost.start();
		GameActivity game = controller.get();
		Bridge.fromGame(() -> LannoRiaPlatformJNI.login(true)); // the own SDK (type 1) shows its floating menu
		assertTrue(GameHost.await(() -> MenuHelper.getInstance().rayMenu != null && MenuHelper.getInstance().rayMenu.isAttachedToWindow()
				&& ZenUserInfo.getInstance().getJsonUserInfo() != null, 10000));
		RayMenu menu = MenuHelper.getInstance().rayMenu;
		// Keys run from 0 upward, as buildPaySupport fills them, so size() is the next free key.
		slot = AppConfig.payTypeIntArray.size();
		AppConfig.payTypeIntArray.put(slot, 29); // and one more SDK, which records what it gets
		// Both lists are cleared after the login, so only the lifecycle calls below are compared.
		ThirdPartySdk.CALLS.clear();
		MobclickAgent.CALLS.clear();

		controller.pause();
		assertEquals(View.GONE, menu.getVisibility());
		controller.resume();
		assertEquals(View.VISIBLE, menu.getVisibility());
		controller.windowFocusChanged(false);
		assertEquals(View.GONE, menu.getVisibility());
		controller.windowFocusChanged(true);
		assertEquals(View.VISIBLE, menu.getVisibility());
		Intent request = new Intent(Intent.ACTION_PICK);
		// The result for request code 7 is delivered with RESULT_OK (-1) and extra "done".
		// ThirdPartySdk records it as "onActivityResult 7 -1 done".
		game.startActivityForResult(request, 7);
		shadowOf(game).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("result", "done"));
		// After destroy, the menu must be detached from the window.
		controller.pause().stop().destroy();
		GameHost.idle(100);
		assertFalse(menu.isAttachedToWindow());

		assertEquals(List.of("onPause", "onResume", "onWindowFocusChanged false", "onWindowFocusChanged true",
				"onActivityResult 7 -1 done", "onPause", "onStop", "onDestroy"), ThirdPartySdk.CALLS);
		String page = GameActivity.class.getName();
		// The analytics agent sees only pause and resume, named by the activity class. The last
		// pause has no matching resume.
		assertEquals(List.of("onPause " + page, "onResume " + page, "onPause " + page),
				MobclickAgent.CALLS.stream().map(c -> c.method + " " + c.name).toList());

		// Logging out first makes the next login a fresh one for the new activity.
		GameHost.logOut();
		GameActivity next = GameHost.start().get();
		Bridge.fromGame(() -> LannoRiaPlatformJNI.login(true)); // the next game's login brings its own menu
		// The menu must now belong to the new activity, not to the one just destroyed.
		assertTrue(GameHost.await(() -> MenuHelper.getInstance().rayMenu.getContext() == next
				&& MenuHelper.getInstance().rayMenu.isAttachedToWindow(), 10000));
	}
}
