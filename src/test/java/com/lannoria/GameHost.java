package com.lannoria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lannoria.basic.GameActivity;
import com.lannoria.platform.data.ZenUserInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Android's stand-in host for the start and the tests: the stand-in server on the ports that the
 * app's build_app.properties names, a phone as a device would have it, and GameActivity started
 * through its launcher intent.
 */
public final class GameHost {
	/** The phone's SIM: China Mobile, province code 11 in the serial's 9th and 10th digits. */
	public static final String SIM_OPERATOR = "46000";
	/**
	 * These are the values preparePhone sets on the telephony shadow.
	 */
	public static final String IMSI = "460001234567890";
	public static final String SIM_SERIAL = "89860011119876543210";
	public static final String IMEI = "860000000000001";

	/**
	 * Shared by every test in the JVM. It is started once and not stopped here.
	 */
	private static StandInServer server;
	private static File gameLog;

	private GameHost() {
	}

	/** The one stand-in server of this JVM, serving a copy of stubs/server/data. */
	public static synchronized StandInServer server() throws IOException {
		if (server == null) {
			// A copy is served so that tests writing files, such as broken.xml, leave the original
			// data folder unchanged.
			Path data = Files.createTempDirectory("standin");
			Path from = new File(StandInServer.DEFAULT_FOLDER).toPath();
			try (Stream<Path> files = Files.walk(from)) {
				for (Path p : (Iterable<Path>) files::iterator) {
					// Files.walk visits a directory before its contents, so parents exist before
					// their files are copied.
					Path to = data.resolve(from.relativize(p).toString());
					if (Files.isDirectory(p)) {
						Files.createDirectories(to);
					} else {
						Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			server = new StandInServer(StandInServer.DEFAULT_PORT, data.toFile());
			server.start();
			gameLog = File.createTempFile("libgame", ".log");
			// Points game.log at this file. gameLog() reads it back.
			System.setProperty("game.log", gameLog.getPath());
		}
		return server;
	}

	/** What libgame received so far, one line a call. */
	public static List<String> gameLog() throws IOException {
		// Before server() has run there is no log, and an empty list is returned.
		return gameLog == null ? new ArrayList<String>() : Files.readAllLines(gameLog.toPath());
	}

	/** The manifest's permissions granted, storage mounted and a SIM in, as on a phone. */
	public static void preparePhone() {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric grants none of these by default. Code that checks them would take the denied
		// path.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.SEND_SMS, Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE,
				Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		// Mounted so that paths under external storage, as PathUtil builds them, are usable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
		phone.setSimOperator(SIM_OPERATOR);
		phone.setSubscriberId(IMSI);
		phone.setSimSerialNumber(SIM_SERIAL);
		phone.setDeviceId(IMEI);
	}

	/** Starts GameActivity as Android does and idles until the lobby feed has been fetched. */
	public static ActivityController<GameActivity> start() throws IOException {
		// Cleared so the wait below sees only requests from this start.
		server().clearRequests();
		preparePhone();
		Application app = RuntimeEnvironment.getApplication();
		// The intent a launcher would send. setup() drives create, start and resume.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, launch).setup();
		// A final local copy for the anonymous class.
		final StandInServer s = server;
		await(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				// Returns once a request to /ad/mobile/ad/pay is seen or after 10 s. A timeout is
				// not reported.
				return !s.requests("/ad/mobile/ad/pay").isEmpty();
			}
		}, 10000);
		// The extra half second lets responses posted to the main looper run.
		idle(500);
		return controller;
	}

	/** Runs the main looper, with the clock, for about the given time while background threads work. */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// do-while runs at least one step. Each step moves the looper clock 50 ms and sleeps 20 ms
		// real time, so idle(500) advances about 25 * 50 = 1250 ms of looper time.
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Idles the main looper until the condition holds or the time runs out; tells which. */
	public static boolean await(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		// A condition that already holds returns true at once. The timeout is checked before each
		// step.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(20);
		}
		return true;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.sleep cleared.
			Thread.currentThread().interrupt();
		}
	}

	/** The first view of the type in the tree, depth first, or null. */
	public static <T> T find(View view, Class<T> type) {
		// The view itself is checked before its children.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Every text that the view tree shows, depth first. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Invisible and gone subtrees are skipped. Empty texts are skipped below.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Prints what the screen shows: the activity's texts, the latest toast and the dialogs. */
	public static void printScreen(Activity activity) {
		System.out.println("screen " + activity.getClass().getName() + ": " + texts(activity.getWindow().getDecorView()));
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Dialogs shown during the test may since have been dismissed.
			if (dialog.isShowing()) {
				System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
			}
		}
	}

	/** Forgets the logged-in user, as a new process would: ZenUserInfo keeps it for the process. */
	public static void logOut() throws ReflectiveOperationException {
		// Clears the static so the next getInstance returns an empty user. This depends on the
		// field being named sInstance.
		Field user = ZenUserInfo.class.getDeclaredField("sInstance");
		user.setAccessible(true);
		user.set(null, null);
	}

	/** Sends the app's log to standard output. */
	public static void logToStdout() {
		ShadowLog.stream = System.out;
	}
}
