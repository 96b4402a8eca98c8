package com.MelteRex.Songs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A job on a cache file, run on the IntentService worker thread. Its result goes out as the local
 * broadcast com.MelteRex.Songs.[name].broadcast.[result], carrying every extra of the request.
 * A job still running when the service is destroyed ends as CANCELLED.
 */
abstract class AudioCacheTask extends IntentService {
	static final String EXTRA_FILENAME = "com.MelteRex.Songs.extra.FILENAME";

	private final String broadcastPrefix;
	private final boolean foreground;
	volatile boolean cancelled;

	AudioCacheTask(String name, boolean foreground) {
		super(name);
		this.broadcastPrefix = "com.MelteRex.Songs." + name + ".broadcast.";
		this.foreground = foreground;
	}

	/** Does the job and gives its result, such as SAVED. */
	abstract String handle(Intent intent) throws IOException;

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it has to show that it runs. AudioCacheService,
		// which starts it, has made the channel.
		if (foreground) {
			Notification notification = new NotificationCompat.Builder(this, "audio_cache")
					.setContentTitle(getString(R.string.audio_manager_notification_channel))
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.build();
			startForeground(R.id.audio_cache_notification, notification);
		}
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String result;
		try {
			result = handle(intent);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent(broadcastPrefix + (cancelled ? "CANCELLED" : result));
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
