package com.MelteRex.Songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI (http, https or file) to TO_PATH, one request at a time on the IntentService
 * worker thread. Each broadcast carries every extra of the request. A CANCEL for a URI stops its
 * download while it runs, and the partial file is deleted.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.MelteRex.Songs.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.MelteRex.Songs.FileDownloader.broadcast.";
	private static final String EXTRA_PREFIX = "com.MelteRex.Songs.extra.";

	/**
	 * URIs whose download is to stop. Written on the main thread in onStartCommand, read on the
	 * worker thread while a download runs.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Queued behind the download it cancels, so that one has ended by now.
			cancelled.remove(uri);
			return;
		}
		File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		broadcastManager.sendBroadcast(result("DOWNLOADING", intent));
		try {
			URLConnection connection = new URL(uri).openConnection();
			String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			try (InputStream in = connection.getInputStream()) {
				String type = connection.getContentType();
				List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
				if (type != null && unacceptable != null
						&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
					throw new IOException("Unacceptable content type " + type + " from " + uri);
				}
				long total = connection.getContentLengthLong();
				long progress = 0;
				try (OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					for (int count; !cancelled.contains(uri) && (count = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, count);
						progress += count;
						Intent progressIntent = result("PROGRESS", intent);
						progressIntent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress);
						progressIntent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
						broadcastManager.sendBroadcast(progressIntent);
					}
				}
			}
			if (cancelled.contains(uri)) {
				file.delete();
				broadcastManager.sendBroadcast(result("CANCELLED", intent));
			} else {
				broadcastManager.sendBroadcast(result("DOWNLOADED", intent));
			}
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
			Intent errorIntent = result("ERROR", intent);
			errorIntent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
			broadcastManager.sendBroadcast(errorIntent);
		}
	}

	private static Intent result(String name, Intent request) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}
}
