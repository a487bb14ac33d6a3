package com.lannoria.slidingmenu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ExpandableListView;

import com.lannoria.GameHost;
import com.lannoria.basic.GameActivity;
import com.lannoria.download.DownloadService;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.ttgame.util.PathUtil;
import com.lannoria.platform.ttgame.util.PreferencesGameUtils;
import com.velsavan.tcpdk.p365you.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/** Lobby helpers for the lobby tests: the phone's state, the game zips and the lobby's views. Not a test. */
public final class LobbyHost {
	/** Where the feed (stubs/server/data/lobby.xml) has game 201, the recommended one. */
	public static final String ZIP_201 = "/games/201.zip";

	/**
	 * One service is kept across commands, and each command gets the next startId.
	 */
	private static ServiceController<DownloadService> service;
	private static int startId;

	private LobbyHost() {
	}

	/** Static state of an earlier run put back as a fresh process has it. */
	public static void reset() throws Exception {
		// This puts static state back before and after each test, because statics outlive a test
		// in the same JVM.
		SlidingLobby.setLobbyEnable(false);
		AppConfig.gameId = AppConfig.appId;
		GameHost.logOut();
		// Dropping the service makes the next runDownloadCommand build a fresh one.
		service = null;
		GameHost.server().reset();
	}

	/** Starts GameActivity and waits until the feed is shown in the lobby. */
	public static GameActivity start() throws IOException {
		final GameActivity game = GameHost.start().get();
		GameHost.await(() -> lobby(game).getmAdapter() != null, 10000);
		return game;
	}

	/** The lobby that the activity set behind its content. */
	public static SlidingLobby lobby(Activity activity) {
		return GameHost.find(activity.getWindow().getDecorView(), SlidingLobby.class);
	}

	public static ExpandableListView list(Activity activity) {
		return (ExpandableListView) lobby(activity).findViewById(R.id.lv_sliding_menu);
	}

	/** The row the adapter makes for one child, as the list would show it. */
	public static View row(Activity activity, int group, int child) {
		ExpandableListView list = list(activity);
		// A null convertView makes the adapter build a new row instead of reusing one the list
		// holds.
		return lobby(activity).getmAdapter().getChildView(group, child, false, null, list);
	}

	public static SlidingItem item(Activity activity, int group, int child) {
		return (SlidingItem) lobby(activity).getmAdapter().getChild(group, child);
	}

	/** A tap on a row of the list. */
	public static void tap(Activity activity, int group, int child) {
		ExpandableListView list = list(activity);
		// performItemClick takes the flat position, so the packed group/child position is
		// converted first.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(row(activity, group, child), flat, child);
		GameHost.idle(100);
	}

	/** Marks game 204 installed ("my games" list, its resources and engine library) as a finished install leaves it. */
	public static void installed() throws IOException {
		GameHost.preparePhone();
		BaseHelper.setContext(RuntimeEnvironment.getApplication());
		// GAME_LIST is comma-terminated, so one game is written as "204,".
		PreferencesGameUtils.getInstance(SlidingLobby.PREFERENCE_NAME).saveString(SlidingLobby.GAME_LIST, "204,");
		// Resources go under the "100" version folder, matching version 100 in the feed.
		File assets = new File(PathUtil.getResRootPath(204) + "100assets/assets/");
		assets.mkdirs();
		Files.write(new File(assets, "game.txt").toPath(), "204".getBytes());
		// The engine library comes from target/native and must be built before the tests run.
		Files.copy(new File("target/native/libgame.so").toPath(), new File(PathUtil.getDestLibFileName(204)).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/** Writes game 201's zip (engine library, assets.zip and padding of the given size) where the feed names it. */
	public static void gameZip(int padding) throws IOException {
		ByteArrayOutputStream assets = new ByteArrayOutputStream();
		// assets.zip is built in memory first, so it can be nested inside the game zip.
		try (ZipOutputStream zip = new ZipOutputStream(assets)) {
			zip.putNextEntry(new ZipEntry("assets/game.txt"));
			zip.write("201".getBytes());
		}
		File file = new File(GameHost.server().folder(), "games/201.zip");
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
			zip.putNextEntry(new ZipEntry("libgame.so"));
			zip.write(Files.readAllBytes(new File("target/native/libgame.so").toPath()));
			zip.putNextEntry(new ZipEntry("assets.zip"));
			zip.write(assets.toByteArray());
			byte[] pad = new byte[padding];
			// The fixed seed gives the same bytes each run. Random bytes hardly compress, but the
			// entry is STORED anyway so the zip grows by exactly padding bytes.
			new Random(1).nextBytes(pad);
			ZipEntry stored = new ZipEntry("padding.bin");
			// ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry, and
			// throws ZipException without them. With padding 0 this is an empty entry.
			stored.setMethod(ZipEntry.STORED);
			stored.setSize(padding);
			CRC32 crc = new CRC32();
			crc.update(pad);
			stored.setCrc(crc.getValue());
			zip.putNextEntry(stored);
			zip.write(pad);
		}
	}

	/** Runs the next download command that the lobby gave, in the one download service. */
	public static Intent runDownloadCommand() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (service == null) {
			service = Robolectric.buildService(DownloadService.class, intent).create();
		}
		// startId rises by one per command, as the system numbers start requests.
		service.withIntent(intent).startCommand(0, ++startId);
		return intent;
	}

	public static void wifi(boolean on) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// The network is always connected; only its type changes, Wi-Fi or mobile.
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** The dialog showing now, if any. */
	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so it counts only while it is showing.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	public static StandInServer server() {
		try {
			return GameHost.server();
		} catch (IOException e) {
			// The IOException is wrapped unchecked so server() can be called inside await lambdas.
			throw new IllegalStateException(e);
		}
	}

	/** Whether the server has been asked for this path. */
	public static boolean requested(String path) {
		return server().lastRequest(path) != null;
	}
}
