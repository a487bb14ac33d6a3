/*
 * Drives the delta resource update of game GAME from end to end through
 * LannoRiaPlatformJNI.checkUpdate, UpdateHelper.checkUpdateDelta and DeltaPathUtil. Each flow test
 * serves a full package or a patch zip from the server GameHost provides and sets the delta
 * version it announces. It then uses UpdateFlow.downloadThenInstall to click the update dialog,
 * run the download service and click install. Success is judged by the stored now and pre
 * versions, the installed libgame.so and assets.zip bytes, the unpacked version.txt, and the game
 * activity finishing for a restart. Broken inputs must keep the earlier version and show no
 * restart.
 */
package com.lannoria.platform.ttgame.update;

import static com.lannoria.platform.ttgame.update.UpdateFlow.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.lannoria.GameHost;
import com.lannoria.basic.GameActivity1;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.ttgame.util.PathUtil;
import com.lannoria.plugin.R;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/** Delta resource update, run from the game's checkUpdate against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DeltaUpdateTest {
	private StandInServer server;
	private Activity game;
	/**
	 * Used to read the services and system services the app started or asked for through
	 * Robolectric shadows.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startGame() throws Exception {
		// The server is reset before the game starts, so the game comes up against answers of "no
		// update" with no zips served.
		server = GameHost.server();
		resetServer();
		game = GameHost.start().get();
	}

	@After
	public void resetUpdate() throws Exception {
		// Resets again after each test, so delta versions and zips served here are not left for
		// the next user of GameHost.server().
		resetServer();
	}

	/**
	 * The resource root of game GAME, which deltaPathNames pins to external storage plus
	 * "/365you/res/101/".
	 */
	private static String root() {
		return PathUtil.getResRootPath(GAME);
	}

	/**
	 * A restart shows as the game activity finishing; the first test checks that it also starts
	 * GameActivity1.
	 */
	private boolean restarted() {
		return game.isFinishing();
	}

	@Test
	public void firstDeltaInstallsAndRestartsIntoGameActivity1() throws Exception {
		byte[] lib = libgame();
		serve("delta/res_101.zip", zip("libgame.so", lib, "assets.zip", assetsZip("101")));
		// Makes the server announce version 101, so checkUpdate leads to the update dialog that
		// downloadThenInstall waits for.
		server.setDeltaVersion(101, 0);
		LannoRiaPlatformJNI.checkUpdate("");
		downloadThenInstall();
		assertTrue("restart", GameHost.await(this::restarted, 15000));

		// With nothing installed, the whole package is taken: version 101 is stored, the library
		// is copied to the destination lib file, and assets.zip is unpacked under "101assets/".
		assertEquals("101", UpdateVersionControl.getNowVersion(GAME));
		assertArrayEquals(lib, Files.readAllBytes(new File(PathUtil.getDestLibFileName(GAME)).toPath()));
		assertEquals("101", Files.readString(Path.of(root() + "101assets/assets/version.txt")));
		Intent restart = shadowOf(game).getNextStartedActivity();
		assertEquals(GameActivity1.class.getName(), restart.getComponent().getClassName());

		// Starting GameActivity1 with the restart intent must report launcher type "1", point the
		// assets path into the unpacked delta, and map the installed library into the process.
		Robolectric.buildActivity(GameActivity1.class, restart).setup();
		assertEquals("1", LannoRiaPlatformJNI.getLauncherType(""));
		assertEquals(root() + "101assets/assets/", LannoRiaPlatformJNI.getAssetsPath(""));
		assertTrue("installed libgame.so loaded",
				Files.readString(Path.of("/proc/self/maps")).contains(PathUtil.getDestLibFileName(GAME)));
	}

	@Test
	public void nextDeltaPatchesTheInstalledFiles() throws Exception {
		byte[] lib = libgame();
		// ISO-8859-1 maps each byte to one char and back, so newLib is lib's exact bytes followed
		// by the four bytes of "v102".
		byte[] newLib = (new String(lib, "ISO-8859-1") + "v102").getBytes("ISO-8859-1");
		byte[] assets = assetsZip("101");
		byte[] newAssets = assetsZip("102");
		// version 101 installed as a first delta leaves it
		Path loaded = write(new File(PathUtil.getDestLibFileName(GAME)), lib).toPath();
		// The inode is kept so the test can check later that the install wrote a new file rather
		// than overwriting this one in place.
		Object loadedInode = Files.getAttribute(loaded, "unix:ino");
		// held open as the running game's loader holds its library
		InputStream running = Files.newInputStream(loaded);
		write(new File(DeltaPathUtil.getAssetsZipName(GAME)), assets);
		write(new File(DeltaPathUtil.getAssetsPath(GAME, "101"), "version.txt"), "101".getBytes());
		// Stores now "101" and pre "100", as a finished first delta would.
		UpdateVersionControl.replaceVersion(GAME, "100", "101");

		// Both entries are jbsdiff patches made by patch(); their names match DeltaPathUtil's
		// getSoPatchName and getAssetsPatchName.
		serve("delta/patch_101_102.zip", zip("lib.patch", patch(lib, newLib), "assets.patch", patch(assets, newAssets)));
		server.setDeltaVersion(102, 0);
		LannoRiaPlatformJNI.checkUpdate("");
		downloadThenInstall();
		assertTrue("restart", GameHost.await(this::restarted, 15000));

		// With 101 installed, the download URL chosen is the patch, not a full package.
		assertEquals(server.baseUrl() + "/delta/patch_101_102.zip", UpdateVersionControl.getDownloadUrl(GAME));
		assertArrayEquals(newLib, Files.readAllBytes(loaded));
		// A new inode, plus the old stream still reading lib, shows that the installer replaced
		// the file instead of rewriting it, so the running game's open handle is left untouched.
		assertNotEquals("a new file", loadedInode, Files.getAttribute(loaded, "unix:ino"));
		try (InputStream old = running) {
			assertArrayEquals("the running game keeps its library", lib, old.readAllBytes());
		}
		assertArrayEquals(newAssets, Files.readAllBytes(new File(DeltaPathUtil.getAssetsZipName(GAME)).toPath()));
		assertEquals("102", Files.readString(Path.of(DeltaPathUtil.getAssetsPath(GAME, "102"), "version.txt")));
		assertEquals("102", UpdateVersionControl.getNowVersion(GAME));
		// The install moves 101 to pre and stores 102 as now.
		assertEquals("101", UpdateVersionControl.getPreVersion(GAME));
	}

	@Test
	public void brokenPatchIsAFailedInstall() throws Exception {
		byte[] assets = assetsZip("101");
		write(new File(PathUtil.getDestLibFileName(GAME)), libgame());
		write(new File(DeltaPathUtil.getAssetsZipName(GAME)), assets);
		write(new File(DeltaPathUtil.getAssetsPath(GAME, "101"), "version.txt"), "101".getBytes());
		UpdateVersionControl.replaceVersion(GAME, "100", "101");
		// Only lib.patch is broken while assets.patch is valid, so the test shows that one bad
		// patch fails the whole install.
		serve("delta/patch_101_102.zip", zip("lib.patch", "not a patch".getBytes(), "assets.patch", patch(assets, assetsZip("102"))));
		server.setDeltaVersion(102, 0);
		LannoRiaPlatformJNI.checkUpdate("");
		downloadThenInstall();
		// The downloaded zip being removed marks the end of the failed install; the idle that
		// follows gives a late version change or restart time to show before the asserts.
		File download = new File(PathUtil.getDownloadRootPath(), "patch_101_102.zip");
		assertTrue("cleared", GameHost.await(() -> !download.exists(), 15000));
		GameHost.idle(1500);

		assertEquals("101", UpdateVersionControl.getNowVersion(GAME));
		assertFalse(restarted());
	}

	@Test
	public void brokenZipClearsFilesAndKeepsVersion() throws Exception {
		// The library entry is good but assets.zip is not a zip.
		serve("delta/res_101.zip", zip("libgame.so", libgame(), "assets.zip", "not a zip".getBytes()));
		server.setDeltaVersion(101, 0);
		LannoRiaPlatformJNI.checkUpdate("");
		downloadThenInstall();
		File download = new File(PathUtil.getDownloadRootPath(), "res_101.zip");
		assertTrue("cleared", GameHost.await(() -> !download.exists(), 15000));
		GameHost.idle(1500);

		// Neither installed file is left behind, the version stays at the bundled "100", and no
		// dialog stays open.
		assertFalse(new File(PathUtil.getDestLibFileName(GAME)).exists());
		assertFalse(new File(DeltaPathUtil.getAssetsZipName(GAME)).exists());
		assertEquals("100", UpdateVersionControl.getNowVersion(GAME));
		assertFalse(restarted());
		assertFalse(dialog().isShowing());
	}

	/** checkUpdateDelta: a patch with nothing installed, a download already there, auto on wifi and mobile. */
	@Test
	public void deltaRetAndAutoBranches() throws Exception {
		UpdateHelper helper = new UpdateHelper(game);
		String all = server.baseUrl() + "/delta/res_103.zip";
		// A delta answer for version 103 that is flagged as a patch and as automatic, and carries
		// both the full URL and the patch URL.
		JSONObject json = new JSONObject().put("ret", 1).put("newestVer", 103).put("isPatch", 1).put("auto", 1)
				.put("allUrl", all).put("patchUrl", server.baseUrl() + "/delta/patch_100_103.zip");

		// auto on mobile data still asks; a patch with nothing installed takes the whole package
		helper.checkUpdateDelta(json);
		awaitUpdateDialog().dismiss();
		// Nothing is installed for 100, so although the answer is a patch, the type is FstDelta
		// and the full package URL is stored.
		assertEquals(UpdateHelper.UpdateType.FstDelta, helper.getType());
		assertEquals(all, UpdateVersionControl.getDownloadUrl(GAME));
		// No download service is started; the dialog is shown instead.
		assertNull(shadowOf(app).getNextStartedService());

		// auto on wifi downloads without asking
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// Makes the active network a connected wifi network, so the same answer now starts a
		// download without asking.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		helper.checkUpdateDelta(json);
		assertEquals(all, shadowOf(app).getNextStartedService().getStringExtra("url"));

		// the package already downloaded installs at once as the server's newest version
		write(new File(PathUtil.getDownloadRootPath(), "res_103.zip"), zip("libgame.so", libgame(), "assets.zip", assetsZip("103")));
		helper.checkUpdateDelta(json);
		assertTrue(GameHost.await(() -> "103".equals(UpdateVersionControl.getNowVersion(GAME)), 15000));
		assertTrue(new File(DeltaPathUtil.getAssetsPath(GAME, "103"), "version.txt").exists());
		assertTrue(GameHost.await(this::restarted, 5000));
	}

	/** Where a delta goes: the paths the installer writes are the ones the start and the game read. */
	@Test
	public void deltaPathNames() throws Exception {
		// Pins the path layout for game GAME, whose resource root is "res/101/" under "365you".
		String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/365you/";
		assertEquals(root + "download/", PathUtil.getDownloadRootPath());
		assertEquals(root + "res/101/", root());
		assertEquals(root() + "assets.zip", DeltaPathUtil.getAssetsZipName(GAME));
		assertEquals(root() + "libgame.so", DeltaPathUtil.getSoName(GAME));
		assertEquals(root() + "lib.patch", DeltaPathUtil.getSoPatchName(GAME));
		assertEquals(root() + "assets.patch", DeltaPathUtil.getAssetsPatchName(GAME));
		assertEquals(root() + "102assets/", DeltaPathUtil.getUnzipAssetsPath(GAME, "102"));
		assertEquals(root() + "102assets/assets/", DeltaPathUtil.getAssetsPath(GAME, "102"));
		assertTrue(PathUtil.getDestLibFileName(GAME).startsWith(app.getDir("lib_101", 0).getPath()));

		// checkResFile is true only when both the version's assets folder and the destination
		// library exist: the folder alone is not enough, and clearFile makes it false again.
		assertFalse(DeltaPathUtil.checkResFile(GAME, "102"));
		new File(DeltaPathUtil.getAssetsPath(GAME, "102")).mkdirs();
		assertFalse(DeltaPathUtil.checkResFile(GAME, "102"));
		write(new File(PathUtil.getDestLibFileName(GAME)), new byte[] {1});
		assertTrue(DeltaPathUtil.checkResFile(GAME, "102"));
		DeltaPathUtil.clearFile(GAME, "102");
		assertFalse(DeltaPathUtil.checkResFile(GAME, "102"));
	}

	/**
	 * Builds a jbsdiff patch that turns from into to, the format the installer applies.
	 */
	private static byte[] patch(byte[] from, byte[] to) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Diff.diff(from, to, out);
		return out.toByteArray();
	}
}
