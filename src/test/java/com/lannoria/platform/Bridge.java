package com.lannoria.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.lannoria.GameHost;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.sdk.MenuHelper;

import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the bridge tests: the native side's call, the screen, the cached user. */
final class Bridge {
	private Bridge() {
	}

	/** action(flag, value) as libgame calls it: from the engine's GL thread; then the main looper's due messages. */
	static String act(int flag, String value) {
		// An array, so the lambda on the other thread can hand the answer back.
		final String[] result = new String[1];
		fromGame(() -> result[0] = LannoRiaPlatformJNI.action(flag, value));
		return result[0];
	}

	/** A call of the native game, made on a thread of its own as the engine's GL thread makes it. */
	static void fromGame(Runnable call) {
		Thread gl = new Thread(call, "GLThread");
		gl.start();
		try {
			// join orders the call's write of result[0] before the read that follows.
			gl.join();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		// Work the call posted to the main thread runs only when the looper is idled, after the GL
		// thread has ended.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> texts(Dialog dialog) {
		return GameHost.texts(dialog.getWindow().getDecorView());
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The last activity started, after dropping the ones started before. */
	static Intent lastStarted(Activity activity) {
		Intent last = null;
		// getNextStartedActivity takes each intent off the queue, so a later call sees only newer
		// starts.
		for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
			last = i;
		}
		return last;
	}

	/** A logged-in user, as the server's login answer gives it. */
	static void setUser(String json) throws Exception {
		ZenUserInfo.getInstance().setJsonUserInfo(new JSONObject(json));
	}

	/** Forgets the cached user and the floating menu, so no other test meets them. */
	static void reset() throws Exception {
		GameHost.logOut();
		MenuHelper menu = MenuHelper.getInstance();
		// The floating view is released before the fields are cleared; otherwise the next test's
		// start would meet the old menu.
		if (menu.mFloatingView != null) {
			menu.mFloatingView.release();
		}
		menu.mFloatingView = null;
		menu.rayMenu = null;
	}
}
