package com.lannoria.platform.ttgame.update;

import static com.lannoria.platform.ttgame.update.UpdateFlow.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannoria.GameHost;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.ttgame.util.PathUtil;
import com.lannoria.plugin.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Full APK update, run from the game's checkUpdate against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
	private StandInServer server;
	private Activity game;
	/**
	 * Used through its shadow to read the services and activities the update code started.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startGame() throws Exception {
		server = GameHost.server();
		// Reset before the game starts, so the game's own init runs against a clean server.
		resetServer();
		game = GameHost.start().get();
		// Requests made at startup are dropped, so the assertions only see the check started by
		// the test.
		server.clearRequests();
	}

	@After
	public void resetUpdate() throws Exception {
		resetServer();
	}

	@Test
	public void noUpdateAsksBothServersAndClearsStaleZips() throws Exception {
		// A leftover resource zip in the download root, which a check that finds no update must
		// delete.
		File stale = write(new File(PathUtil.getDownloadRootPath(), "res_99.zip"), new byte[] {1});
		LannoRiaPlatformJNI.checkUpdate("");
		// The deleted file together with previous version 100 for GAME marks the check as
		// finished.
		assertTrue(GameHost.await(() -> !stale.exists()
				&& "100".equals(UpdateVersionControl.getPreVersion(GAME)), 10000));
		StandInServer.Request apk = server.lastRequest("/verControl/getVerInfo");
		// The APK check sends GameID 101 and the current version 100, and the resource check sends
		// resVer 100.
		assertEquals("101", apk.param("GameID"));
		assertEquals("100", apk.param("nowVer"));
		assertEquals("100", server.lastRequest("/verControl/getHGameVerInfo").param("resVer"));
		assertEquals("100", UpdateVersionControl.getNowVersion(GAME));
		// With no update, neither a dialog nor a service was started.
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void optionalUpdateDownloadsWithProgressThenInstalls() throws Exception {
		// 256 KiB of random bytes from the fixed seed 7, served at 128 KiB/s. The download takes
		// about two seconds, which is long enough to catch progress strictly between 0 and 100.
		byte[] apk = new byte[256 * 1024];
		new Random(7).nextBytes(apk);
		serve("apk/101_101.apk", apk);
		// Newest version 101 with a second value of 0; the forced test uses 101 for that second
		// value instead.
		server.setApkVersion(101, 0);
		server.set("files.bytesPerSecond", 128 * 1024);
		LannoRiaPlatformJNI.checkUpdate("");

		Dialog dialog = awaitUpdateDialog();
		assertEquals(server.get("apk.announce"), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		click(dialog, R.id.button1);
		Intent download = runDownloadService();
		// The file name is the game id followed by the newest version, here 101_101.apk.
		assertEquals(server.baseUrl() + "/apk/101_101.apk", download.getStringExtra("url"));
		ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.progress_update);
		// Progress counts only while the text also shows the size in the "M/" form.
		assertTrue("progress shown", GameHost.await(() -> bar.getProgress() > 0 && bar.getProgress() < 100
				&& ((TextView) dialog.findViewById(R.id.progress_text)).getText().toString().contains("M/"), 10000));

		// button1 showing again means the download finished; it then starts the install.
		assertTrue("install button", GameHost.await(() -> visible(dialog, R.id.button1), 15000));
		click(dialog, R.id.button1);
		Intent install = shadowOf(app).getNextStartedActivity();
		File file = new File(PathUtil.getDownloadRootPath(), "101_101.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(file.getPath(), install.getData().getPath());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installed file must match the served bytes exactly.
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void forcedUpdateCancelOffersExit() throws Exception {
		// Both values set to 101 make this update forced, and cancelling then offers to exit.
		server.setApkVersion(101, 101);
		LannoRiaPlatformJNI.checkUpdate("");
		click(awaitUpdateDialog(), R.id.btn_finish);

		Dialog tips = dialog();
		assertTrue(GameHost.texts(tips.getWindow().getDecorView()).contains(game.getString(R.string.update_cancel_tips)));
		assertFalse(game.isFinishing());
		// button2 of the cancel tips finishes the game activity.
		click(tips, R.id.button2);
		assertTrue(game.isFinishing());
	}

	/** checkUpdateApk's answers to ret, auto, a download already there, no storage and no URL. */
	@Test
	public void apkRetAndAutoBranches() throws Exception {
		UpdateHelper helper = new UpdateHelper(game);
		String url = server.baseUrl() + "/apk/";
		// ret 0 means no update, and ret 1 with an empty newUrl is also refused; after 300 ms of
		// idling, neither one has shown a dialog.
		assertFalse(helper.checkUpdateApk(new JSONObject().put("ret", 0)));
		assertFalse(helper.checkUpdateApk(new JSONObject().put("ret", 1).put("newestVer", 105).put("newUrl", "")));
		GameHost.idle(300);
		assertNull(dialog());

		// auto 1: downloads without asking
		assertTrue(helper.checkUpdateApk(new JSONObject().put("ret", 1).put("newestVer", 105).put("newUrl", url).put("auto", 1)));
		// With auto 1 the download service starts at once. GameID 101 and newestVer 105 give the
		// name 101_105.apk.
		assertEquals(url + "101_105.apk", shadowOf(app).getNextStartedService().getStringExtra("url"));
		GameHost.idle(300);
		assertNull(dialog());

		// the APK already downloaded: the dialog offers to install it
		write(new File(PathUtil.getDownloadRootPath(), "101_105.apk"), new byte[] {1});
		// The same answer, but with 101_105.apk already in the download root, shows an install
		// dialog instead of downloading.
		assertTrue(helper.checkUpdateApk(new JSONObject().put("ret", 1).put("newestVer", 105).put("newUrl", url).put("auto", 1)));
		Dialog ready = awaitUpdateDialog();
		assertEquals(game.getString(R.string.update_apk_exist), ((TextView) ready.findViewById(R.id.message)).getText().toString());
		click(ready, R.id.button1);
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

		// no storage: a forced update says so, an optional one stays silent
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Clearing the shown dialogs keeps dialog() from returning the earlier install dialog.
		ShadowDialog.reset();
		// With no storage, ret 1 still returns true but stays silent, while ret 2 shows the
		// no-SD-card tip.
		assertTrue(helper.checkUpdateApk(new JSONObject().put("ret", 1).put("newUrl", url)));
		assertNull(dialog());
		assertTrue(helper.checkUpdateApk(new JSONObject().put("ret", 2).put("newUrl", url)));
		GameHost.idle(300);
		assertTrue(GameHost.texts(dialog().getWindow().getDecorView()).contains(game.getString(R.string.update_without_sdcard_tip)));
		// Storage is mounted again so that later checks are not affected.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// a check the player asked for (showTip) with no update says so
		helper.checkUpdateApk(true);
		// With showTip true and no update, the player gets the update_null toast.
		assertTrue(GameHost.await(() -> game.getString(R.string.update_null).equals(ShadowToast.getTextOfLatestToast()), 10000));
	}
}
