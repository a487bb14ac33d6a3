/*
 * Downloads files on one thread per task, keyed by URL in a map that is touched only on the main
 * thread: in onStartCommand and in a Runnable posted to a main-looper Handler. A start or continue
 * for a URL that is already downloading marks the old task cancelled, and the new thread joins the
 * old one before it touches the temp file. A pause flags the task, which stops after the chunk it
 * is writing and broadcasts paused. A finished task removes its map entry only if that entry is
 * still this task, and the service stops itself once the map is empty.
 */
package com.lannoria.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 下载服务(action: com.lannoria.download.IDownloadService)。
 * 收到的intent: type(6 开始, 3 暂停, 5 继续), url, pathkey(保存目录), actionkey(广播的action)。
 * 发出的广播: type 0 进度(process_progress 百分比, process_detail 文字), 6 下载中, 9 已暂停(或失败),
 * 1 下载完成; 都带url。
 * 文件先写入"文件名.tmp", 下载完成后才改名, 所以目录下同名文件存在即表示已下载完整。
 */
public class DownloadService extends Service {
	private static final int TYPE_PROGRESS = 0;
	private static final int TYPE_COMPLETE = 1;
	private static final int TYPE_PAUSE = 3;
	private static final int TYPE_CONTINUE = 5;
	private static final int TYPE_START = 6;
	private static final int TYPE_PAUSED = 9;
	private static final String TEMP_SUFFIX = ".tmp";

	/** url -> 正在进行的下载, 只在主线程访问 */
	private final HashMap<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();
	private Handler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing type gives -1, which matches no case and only returns START_NOT_STICKY.
		int type = intent.getIntExtra("type", -1);
		String url = intent.getStringExtra("url");
		DownloadTask running = tasks.get(url);

		switch (type) {
		case TYPE_START:
		case TYPE_CONTINUE:
			// 同一url已有下载时, 旧的静默结束, 新的等它结束后再开始
			if (running != null) {
				// A cancelled task ends without a paused broadcast; its replacement does the
				// reporting for that URL.
				running.cancelled = true;
			}
			// type == TYPE_CONTINUE sets resume: a continue keeps the existing temp file, while a
			// start deletes it first.
			DownloadTask task = new DownloadTask(url, intent.getStringExtra("pathkey"),
					intent.getStringExtra("actionkey"), type == TYPE_CONTINUE,
					running == null ? null : running.thread);
			tasks.put(url, task);
			task.thread.start();
			break;
		case TYPE_PAUSE:
			if (running != null) {
				// A pause for a URL with no running task is ignored.
				running.paused = true;
			}
			break;
		}
		return START_NOT_STICKY;
	}

	private Intent newBroadcast(DownloadTask task, int type) {
		Intent intent = new Intent(task.action);
		intent.setPackage(getPackageName());
		intent.putExtra("type", type);
		intent.putExtra("url", task.url);
		return intent;
	}

	private void sendProgress(DownloadTask task, long done, long total) {
		Intent intent = newBroadcast(task, TYPE_PROGRESS);
		// Integer percent: for example, done 3,145,728 of total 10,485,760 gives 30, and an
		// unknown total (-1) gives 0.
		long progress = total > 0 ? done * 100 / total : 0;
		intent.putExtra("process_progress", progress);
		// 1048576 bytes per MB, so those numbers are shown as 3.00M/10.00M.
		intent.putExtra("process_detail", total > 0
				? String.format("%.2fM/%.2fM", done / 1048576f, total / 1048576f)
				: String.format("%.2fM", done / 1048576f));
		sendBroadcast(intent);
	}

	/**
	 * 一次下载, 在自己的线程中运行
	 */
	private class DownloadTask implements Runnable {
		final String url;
		final String action;
		final File file;
		final File tempFile;
		/** true: 从临时文件的长度处继续 */
		final boolean resume;
		/** 同一url上一次下载的线程, 先等它结束 */
		final Thread previous;
		final Thread thread;
		volatile boolean paused;
		volatile boolean cancelled;

		DownloadTask(String url, String path, String action, boolean resume, Thread previous) {
			this.url = url;
			this.action = action;
			// The name is the last path segment of the URL string; for example, .../game.apk gives
			// game.apk and game.apk.tmp.
			String name = new File(url).getName();
			this.file = new File(path, name);
			this.tempFile = new File(path, name + TEMP_SUFFIX);
			this.resume = resume;
			this.previous = previous;
			// Only created here; onStartCommand starts it after putting the task in the map.
			this.thread = new Thread(this, "download-" + name);
		}

		@Override
		public void run() {
			if (previous != null) {
				try {
					// If the wait is interrupted, the task goes on without waiting for the
					// previous one.
					previous.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			boolean complete = false;
			try {
				complete = download();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (complete) {
				sendBroadcast(newBroadcast(this, TYPE_COMPLETE));
			} else if (!cancelled) {
				// 暂停或下载失败, 都可以继续
				sendBroadcast(newBroadcast(this, TYPE_PAUSED));
			}

			handler.post(new Runnable() {
				@Override
				public void run() {
					// Identity check: a newer task for the same URL may already hold the entry,
					// and it must stay.
					if (tasks.get(url) == DownloadTask.this) {
						tasks.remove(url);
					}
					// stopSelf runs on the main thread, and only when no task for any URL is left.
					if (tasks.isEmpty()) {
						stopSelf();
					}
				}
			});
		}

		/**
		 * @return true 下载完整并已改为正式文件名; false 被暂停或取消
		 */
		private boolean download() throws IOException {
			// Creates the target directory so the FileOutputStream below can open the temp file.
			file.getParentFile().mkdirs();
			if (!resume) {
				tempFile.delete();
			}
			// A missing temp file has length 0, so a fresh start, or a continue with no temp file,
			// requests the whole resource.
			long start = tempFile.length();

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(10000);
			if (start > 0) {
				// Asks only for the rest; for example, with 512 KB already on disk the header is
				// bytes=524288-.
				conn.setRequestProperty("Range", "bytes=" + start + "-");
			}
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				// 服务器不支持断点续传, 从头下载
				start = 0;
			} else if (code != HttpURLConnection.HTTP_PARTIAL) {
				conn.disconnect();
				throw new IOException("HTTP " + code + " for " + url);
			}
			int length = conn.getContentLength();
			// On a 206 response, Content-Length counts only the remaining bytes, so the offset is
			// added: start 524288 and length 1048576 give total 1572864. -1 marks an unknown size.
			long total = length < 0 ? -1 : start + length;

			InputStream in = conn.getInputStream();
			// Appends only when a partial response continues the temp file; a 200 restart sets
			// start to 0 and so truncates.
			OutputStream out = new FileOutputStream(tempFile, start > 0);
			try {
				sendBroadcast(newBroadcast(this, TYPE_START));
				byte[] buffer = new byte[8192];
				long done = start;
				long lastProgress = -1;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					// Checked after the write, so the chunk just read stays in the temp file and a
					// later continue resumes after it.
					if (paused || cancelled) {
						return false;
					}
					// 百分比变化时才广播进度; 总长度未知时每1M广播一次
					long progress = total > 0 ? done * 100 / total : done / 1048576;
					if (progress != lastProgress) {
						lastProgress = progress;
						sendProgress(this, done, total);
					}
				}
			} finally {
				out.close();
				in.close();
				conn.disconnect();
			}

			// Removes an older complete file so the rename puts the new download in its place.
			file.delete();
			if (!tempFile.renameTo(file)) {
				throw new IOException("rename failed: " + tempFile);
			}
			return true;
		}
	}
}
