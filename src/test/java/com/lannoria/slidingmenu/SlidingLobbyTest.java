/*
 * Runs the sliding lobby inside GameActivity against the StandInServer's feed and checks what its
 * list shows and how a row reacts: group order, labels, tags and icons, the control image driving
 * download, pause and continue, install into my games with its dialogs, and the row's look for
 * each status. LobbyHost.reset runs before and after each test. Under Robolectric a started
 * service is only recorded, so a download command runs only when a test calls
 * LobbyHost.runDownloadCommand. That call returns the intent, whose type extra the tests check.
 */
package com.lannoria.slidingmenu;

import static com.lannoria.slidingmenu.LobbyHost.item;
import static com.lannoria.slidingmenu.LobbyHost.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannoria.GameHost;
import com.lannoria.basic.GameActivity;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.ttgame.update.UpdateVersionControl;
import com.lannoria.platform.ttgame.util.PathUtil;
import com.lannoria.platform.ttgame.util.PreferencesGameUtils;
import com.velsavan.tcpdk.p365you.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lobby: the feed shown, a row's control and tap, download, pause, continue and install. */
@RunWith(RobolectricTestRunner.class)
public class SlidingLobbyTest {

	@Before
	public void setUp() throws Exception {
		LobbyHost.reset();
	}

	@After
	public void tearDown() throws Exception {
		LobbyHost.reset();
	}

	@Test
	public void feedShowsMyGamesFirstProvinceGameFirstWithCountsTagsAndIcons() throws Exception {
		// Game 204 is marked installed before start, so my games holds the own game and 204, which
		// the "(2)" below counts.
		LobbyHost.installed();
		GameActivity game = LobbyHost.start();
		game.showSlidingMenu();
		// Waits for 202's icon request, then idles 500 ms so icons and rows are drawn before the
		// texts are read.
		assertTrue(GameHost.await(() -> LobbyHost.requested("/icons/game_202.png"), 5000));
		GameHost.idle(500);

		List<String> shown = GameHost.texts(LobbyHost.list(game));
		// Player-count texts end with "人在玩" and change from run to run, so they are filtered out
		// and the rest must match in order.
		assertEquals(List.of("我的游戏", "(2)", "跑得快", "斗地主", "休闲游戏", "(3)", "泡泡龙", "水果连连看", "消除达人"),
				shown.stream().filter(t -> !t.endsWith("人在玩")).collect(Collectors.toList()));
		View row202 = shownRow(game, "泡泡龙");
		int players = Integer.parseInt(text(row202, R.id.tv_num).replace("人在玩", ""));
		assertTrue(players >= 6400 && players < 9600);
		assertEquals(R.drawable.tag_new, resOf((ImageView) row202.findViewById(R.id.iv_tag)));
		assertEquals(R.drawable.tag_hot, resOf((ImageView) shownRow(game, "水果连连看").findViewById(R.id.iv_tag)));
		assertEquals(View.GONE, shownRow(game, "消除达人").findViewById(R.id.iv_tag).getVisibility());
		// A drawable not made from a resource reads -1, so 202's icon is the one fetched from the
		// server.
		assertEquals(-1, resOf((ImageView) row202.findViewById(R.id.iv_icon)));

		assertEquals(205, item(game, 2, 1).gameId);
		// Building the row alone starts the request for 205's icon; once it has been answered, the
		// rebuilt row shows ic_default.
		row(game, 2, 1);
		assertTrue(GameHost.await(() -> LobbyHost.requested("/icons/missing_205.png"), 5000));
		GameHost.idle(300);
		assertEquals(R.drawable.ic_default, resOf((ImageView) row(game, 2, 1).findViewById(R.id.iv_icon)));
	}

	@Test
	public void recycledRowShowsItsNewItemsIcon() throws Exception {
		GameActivity game = LobbyHost.start();
		assertFalse(LobbyHost.requested("/icons/game_202.png"));
		// The row built for 202 starts 202's icon request, then is reused for child (0,0). After
		// the 1000 ms idle it must still show ic_launcher_mini, so the late 202 icon must not land
		// on it.
		View row = row(game, 1, 0); // game 202, whose icon comes from the server
		ImageView icon = (ImageView) LobbyHost.lobby(game).getmAdapter().getChildView(0, 0, false, row, LobbyHost.list(game))
				.findViewById(R.id.iv_icon); // recycled for the own game, whose icon is bundled
		GameHost.idle(1000);
		assertEquals(R.drawable.ic_launcher_mini, resOf(icon));
	}

	@Test
	public void controlDownloadsShowsProgressPausesAndContinues() throws Exception {
		// 200000 bytes of padding served at 50000 bytes per second keeps the download running
		// about four seconds, leaving time to see progress and pause midway.
		LobbyHost.gameZip(200000);
		LobbyHost.server().set("files.bytesPerSecond", 50000);
		GameActivity game = LobbyHost.start();
		SlidingItem fruit = item(game, 1, 1);

		control(game, 1, 1);
		// The first click on the control sends a command of type 6; the second, while downloading,
		// sends type 3.
		assertEquals(6, LobbyHost.runDownloadCommand().getIntExtra("type", -1));
		assertTrue(GameHost.await(() -> fruit.downloadPoint > 0, 5000));
		ProgressBar bar = (ProgressBar) row(game, 1, 1).findViewById(R.id.progress_download);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(fruit.downloadPoint, bar.getProgress());

		control(game, 1, 1);
		assertEquals(3, LobbyHost.runDownloadCommand().getIntExtra("type", -1));
		// Waits for one broadcast of type 9 after the pause, then idles so the lobby has handled
		// it before status is read.
		assertTrue(GameHost.await(() -> broadcasts(9) == 1, 5000));
		GameHost.idle(300);
		assertEquals(3, fruit.status);
		File part = new File(PathUtil.getDownloadRootPath(), "201.zip.tmp");
		File served = new File(LobbyHost.server().folder(), "games/201.zip");
		// A partial .tmp file shorter than the served zip shows the download stopped midway.
		assertTrue(part.length() > 0 && part.length() < served.length());

		// With the rate set to 0 the continued download must finish within the 10000 ms wait.
		// Status is 2 right after the type 5 command, and the finished zip must equal the served
		// one byte for byte.
		LobbyHost.server().set("files.bytesPerSecond", 0);
		control(game, 1, 1);
		assertEquals(5, LobbyHost.runDownloadCommand().getIntExtra("type", -1));
		assertEquals(2, fruit.status);
		assertTrue(GameHost.await(() -> fruit.status == 5, 10000));
		assertArrayEquals(Files.readAllBytes(served.toPath()),
				Files.readAllBytes(new File(PathUtil.getDownloadRootPath(), "201.zip").toPath()));
	}

	@Test
	public void finishedDownloadInstallsIntoMyGamesWithFinishDialog() throws Exception {
		LobbyHost.gameZip(0);
		GameActivity game = LobbyHost.start();
		// "2010," starts with 201, so the expected "2010,201," shows 201 is appended rather than
		// taken as already listed by a prefix match.
		PreferencesGameUtils.getInstance(SlidingLobby.PREFERENCE_NAME).saveString(SlidingLobby.GAME_LIST, "2010,");
		control(game, 1, 1);
		LobbyHost.runDownloadCommand();
		assertTrue(GameHost.await(() -> item(game, 1, 1).status == 5, 10000));

		// The own game stays at child 0 of my games and the installed 201 follows at child 1.
		assertEquals(201, item(game, 0, 1).gameId);
		assertEquals("2010,201,", PreferencesGameUtils.getInstance(SlidingLobby.PREFERENCE_NAME).getString(SlidingLobby.GAME_LIST, ""));
		// Version "100" comes from the feed item; the assets come from the inner assets.zip,
		// unpacked under 100assets.
		assertEquals("100", UpdateVersionControl.getNowVersion(201, "0"));
		assertTrue(new File(PathUtil.getResRootPath(201) + "100assets/assets/game.txt").isFile());
		assertTrue(new File(PathUtil.getDestLibFileName(201)).isFile());
		assertEquals(List.of("水果连连看安装完成，是否立即开始游戏？", "开始游戏"), texts(LobbyHost.dialog()));
	}

	@Test
	public void failedInstallShowsErrorAndKeepsTheRunningGamesFiles() throws Exception {
		// The served zip is plain text, so installing it fails.
		File zip = new File(LobbyHost.server().folder(), "games/201.zip");
		zip.getParentFile().mkdirs();
		Files.write(zip.toPath(), "not a zip".getBytes());
		GameActivity game = LobbyHost.start();
		// A file at the running game's library path must survive the failed install.
		File runningLib = new File(PathUtil.getDestLibFileName(AppConfig.gameId));
		Files.write(runningLib.toPath(), "lib".getBytes());

		control(game, 1, 1);
		LobbyHost.runDownloadCommand();
		assertTrue(GameHost.await(() -> LobbyHost.dialog() != null, 10000));
		GameHost.idle(300);

		assertEquals(List.of("提示", "游戏安装失败，请重新下载", "确定"), texts(LobbyHost.dialog()));
		// The item goes back to status 1 and my games keeps only its one child.
		assertEquals(1, item(game, 1, 1).status);
		assertEquals(1, LobbyHost.lobby(game).getmAdapter().getChildrenCount(0));
		assertTrue(runningLib.isFile());
	}

	@Test
	public void tapOnUninstalledRowShowsTipsDialogThatDownloads() throws Exception {
		GameActivity game = LobbyHost.start();
		LobbyHost.tap(game, 1, 1);
		Dialog tips = LobbyHost.dialog();
		assertEquals(List.of("水果连连看", "经典连连看", "下载安装"), texts(tips));

		// Pressing the dialog button only queues the service, yet the item is already at status 2
		// and the intent carries type 6 and the feed's full zip URL.
		tips.findViewById(R.id.button1).performClick();
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(6, download.getIntExtra("type", -1));
		assertEquals(LobbyHost.server().baseUrl() + LobbyHost.ZIP_201, download.getStringExtra("url"));
		assertEquals(2, item(game, 1, 1).status);
	}

	@Test
	public void adapterShowsEachStatusInTheRow() throws Exception {
		GameActivity game = LobbyHost.start();
		SlidingAdapter adapter = LobbyHost.lobby(game).getmAdapter();
		String url = item(game, 1, 1).url;
		// Progress is set once to 40 and checked only for statuses 2 and 3, the ones that show the
		// bar.
		adapter.setProgress(url, 40);
		// control image, progress bar, players, loading image, row enabled
		Object[][] views = {
				{ 1, R.drawable.iv_sliding_download, View.GONE, View.VISIBLE, View.GONE, true },
				{ 2, R.drawable.iv_sliding_pause, View.VISIBLE, View.GONE, View.GONE, true },
				{ 3, R.drawable.iv_sliding_download, View.VISIBLE, View.GONE, View.GONE, true },
				{ 4, null, View.GONE, View.VISIBLE, View.VISIBLE, false },
				{ 5, R.drawable.iv_sliding_config, View.GONE, View.VISIBLE, View.GONE, true } };
		// Each pass sets the status and builds a fresh row through getChildView, so the row
		// reflects that status.
		for (Object[] want : views) {
			adapter.setStatus(url, (Integer) want[0]);
			View row = row(game, 1, 1);
			ImageView control = (ImageView) row.findViewById(R.id.iv_control);
			assertEquals(want[1] == null ? View.GONE : View.VISIBLE, control.getVisibility());
			if (want[1] != null) {
				assertEquals(want[1], resOf(control));
			}
			ProgressBar bar = (ProgressBar) row.findViewById(R.id.progress_download);
			assertEquals(want[2], bar.getVisibility());
			if ((Integer) want[0] == 2 || (Integer) want[0] == 3) {
				assertEquals(40, bar.getProgress());
			}
			assertEquals(want[3], row.findViewById(R.id.tv_num).getVisibility());
			assertEquals(want[4], row.findViewById(R.id.iv_loading).getVisibility());
			assertEquals(want[5], row.isEnabled());
		}
	}

	@Test
	public void busyDownloadRejectsStartingAnInstalledGame() throws Exception {
		LobbyHost.installed();
		GameActivity game = LobbyHost.start();
		control(game, 1, 1);
		// The download start is taken off the queue but never run, so the lobby still counts a
		// download as busy when installed game 204 at (0,1) is tapped.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

		LobbyHost.tap(game, 0, 1);
		assertEquals(List.of("提示", "有游戏正在下载或安装，请稍后再试", "确定"), texts(LobbyHost.dialog()));
		assertNull(shadowOf(game).getNextStartedActivity());
		assertFalse(game.isFinishing());
	}

	/** A click on the row's control image. */
	private static void control(GameActivity game, int group, int child) {
		// Idles 100 ms so the lobby has handled the click before the test reads its effects.
		row(game, group, child).findViewById(R.id.iv_control).performClick();
		GameHost.idle(100);
	}

	/**
	 * Counts every broadcast sent so far whose type extra matches; a broadcast without that extra
	 * reads -1 and is not counted.
	 */
	private static long broadcasts(int type) {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> i.getIntExtra("type", -1) == type).count();
	}

	/** The list row now on screen that shows this label. */
	private static View shownRow(GameActivity game, String label) {
		// Only rows the list has laid out as children are searched; when none shows the label an
		// AssertionError is thrown.
		android.widget.ExpandableListView list = LobbyHost.list(game);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView tv = (TextView) row.findViewById(R.id.tv_label);
			if (tv != null && label.contentEquals(tv.getText())) {
				return row;
			}
		}
		throw new AssertionError("no row " + label);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int resOf(ImageView view) {
		// The resource id the drawable was created from, or -1 when it came from no resource.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static List<String> texts(Dialog dialog) {
		return GameHost.texts(dialog.getWindow().getDecorView());
	}
}
