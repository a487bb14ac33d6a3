package com.lannoria.platform.ttgame.update;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.lannoria.GameHost;
import com.lannoria.download.DownloadService;
import com.lannoria.plugin.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Shared steps of the update tests: inputs made here, the dialog's buttons, the download service run. */
final class UpdateFlow {
	/**
	 * Game id the update paths are keyed by, as res/101/ and lib_101 in deltaPathNames.
	 */
	static final int GAME = 101;

	private UpdateFlow() {
	}

	/**
	 * Arguments alternate an entry name (String) and its content (byte[]). An odd count throws
	 * ArrayIndexOutOfBoundsException, and swapped types throw ClassCastException.
	 */
	static byte[] zip(Object... nameThenBytes) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < nameThenBytes.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) nameThenBytes[i]));
				zip.write((byte[]) nameThenBytes[i + 1]);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** assets.zip as a delta ships it: one file under assets/. */
	static byte[] assetsZip(String version) throws IOException {
		return zip("assets/version.txt", version.getBytes());
	}

	static byte[] libgame() throws IOException {
		// Read relative to the working directory, so the build must have placed the native library
		// there first.
		return Files.readAllBytes(new File("target/native/libgame.so").toPath());
	}

	static File write(File file, byte[] bytes) throws IOException {
		// Creates missing parent dirs and replaces any existing file.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** A file the stand-in server serves, e.g. "delta/res_101.zip". */
	static File serve(String path, byte[] bytes) throws IOException {
		return write(new File(GameHost.server().folder(), path), bytes);
	}

	/** Puts the server's update answers back to "no update" and drops the served inputs. */
	static void resetServer() throws IOException {
		StandInServer s = GameHost.server();
		s.setApkVersion(0, 0);
		s.setDeltaVersion(0, 0);
		s.set("apk.auto", 0).set("delta.auto", 0).set("files.bytesPerSecond", 0);
		for (String dir : new String[] {"apk", "delta"}) {
			File[] files = new File(s.folder(), dir).listFiles();
			// listFiles gives null when the folder does not exist. Only plain files go; a
			// subfolder that is not empty stays, because delete fails on it.
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
		}
	}

	static Dialog dialog() {
		// Null when no dialog has been shown yet.
		return ShadowDialog.getLatestDialog();
	}

	static boolean visible(Dialog dialog, int id) {
		return dialog.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		// Lets the work the click posts to the main looper run.
		GameHost.idle(200);
	}

	/** Waits for a dialog of layout dialog_update (it has progress_text) to show. */
	static Dialog awaitUpdateDialog() {
		// progress_text tells the update dialog apart from any other dialog that is showing.
		assertTrue("update dialog", GameHost.await(() -> dialog() != null && dialog().isShowing()
				&& dialog().findViewById(R.id.progress_text) != null, 10000));
		return dialog();
	}

	/** Runs the download that the app asked of the download service, as Android would start it. */
	static Intent runDownloadService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertTrue("download service started", intent != null);
		// Flags 0 and start id 1, as a first start would have them.
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		return intent;
	}

	/** The update dialog's "update" button, the download, then its install button. */
	static Dialog downloadThenInstall() {
		Dialog dialog = awaitUpdateDialog();
		click(dialog, R.id.button1);
		runDownloadService();
		// The same button serves as "update" and then "install"; it shows again only when the
		// download is done.
		assertTrue("install button", GameHost.await(() -> visible(dialog, R.id.button1), 15000));
		click(dialog, R.id.button1);
		return dialog;
	}
}
