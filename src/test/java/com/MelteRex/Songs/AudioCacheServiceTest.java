/*
 * Drives AudioCacheService under Robolectric against a local HttpServer. It covers downloads, the
 * content-type check, cancelling, deleting, and saving, loading, switching and merging cache
 * files. Each test records the AudioCache broadcasts in heard. For each FileDownloader PROGRESS
 * broadcast it takes a snapshot of the download notification. Services are run by hand through
 * Host and ServiceControllers. tearDown destroys every controller that was built, stops the server
 * and deletes every file listed in files.
 */
package com.MelteRex.Songs;

import static com.MelteRex.Songs.CacheItem.CacheStatus.CANCELLED;
import static com.MelteRex.Songs.CacheItem.CacheStatus.DOWNLOADED;
import static com.MelteRex.Songs.CacheItem.CacheStatus.DOWNLOADING;
import static com.MelteRex.Songs.CacheItem.CacheStatus.ERROR;
import static com.MelteRex.Songs.CacheItem.CacheStatus.QUEUED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String X = "com.MelteRex.Songs.extra.";
	private static final String ACTION = "com.MelteRex.Songs.AudioCache.action.";
	private static final String BROADCAST = "com.MelteRex.Songs.AudioCache.broadcast.";
	/**
	 * Progress comes straight from FileDownloader, so it uses that service's own broadcast prefix,
	 * not the AudioCache one.
	 */
	private static final String PROGRESS = "com.MelteRex.Songs.FileDownloader.broadcast.PROGRESS";

	/**
	 * Every non-progress broadcast, in the order it arrived; heard(name) searches it from the end.
	 */
	private final List<Intent> heard = new ArrayList<>();
	private final List<Notification> progress = new ArrayList<>();
	/**
	 * Every controller built here, so that tearDown can destroy them all.
	 */
	private final List<ServiceController<?>> controllers = new ArrayList<>();
	private final List<File> files = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			if (PROGRESS.equals(intent.getAction())) {
				// Registered after the service, so this sees the notification its receiver posted.
				NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
				progress.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
			} else {
				heard.add(intent);
			}
		}
	};
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private HttpServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		controller = start();
		service = controller.get();
		IntentFilter filter = new IntentFilter(PROGRESS);
		// Only these AudioCache broadcasts are recorded.
		for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED"}) {
			filter.addAction(BROADCAST + name);
		}
		// FileDownloader's broadcasts carry CATEGORY_DEFAULT, and an intent matches only a filter
		// that has every category the intent carries.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager is a static singleton: leave no receiver behind for the next test.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		for (ServiceController<?> c : controllers) {
			c.destroy();
		}
		if (server != null) {
			server.stop(0);
		}
		for (File file : files) {
			file.delete();
		}
	}

	@Test
	public void downloadCachesTrackThenAnswersAlreadyInCache() throws Exception {
		byte[] body = bytes(4096);
		String key = serve("audio/mpeg", body, null, "/t1.mp3");
		// The service must be in the foreground with the download notification before the download
		// itself has run.
		controller.withIntent(download(key)).startCommand(0, 1);
		assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		// This runs the queued FileDownloader, which does the actual transfer.
		Host.runStartedServices();

		File file = new File(service.getPath(key));
		files.add(file);
		assertEquals(service.cache.getDirectory(), file.getParent());
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		assertItem(service.cache, key, file.getPath());
		assertNamed(heard("DOWNLOADED"), key, file.getPath());
		// The last progress snapshot names the file and shows 4096 of 4096 bytes.
		Notification shown = progress.get(progress.size() - 1);
		assertEquals(file.getName(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(body.length, shown.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(body.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertTrue(shadowOf(service).isForegroundStopped());

		// A second request for the same key is answered from the cache, and no service is started
		// for it.
		controller.withIntent(download(key)).startCommand(0, 2);
		Host.idle(controller);
		assertNamed(heard("ALREADY_IN_CACHE"), key, file.getPath());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void htmlResponseEndsInError() throws Exception {
		// The body is HTML, so its content type is refused and the download never starts writing.
		// The expected message is the text of FileDownloader's IOException. The partial file is
		// deleted on the error path.
		String key = serve("text/html", "<html></html>".getBytes(), null, "/t2.mp3");
		controller.withIntent(download(key)).startCommand(0, 1);
		Host.runStartedServices();

		Intent error = heard("ERROR");
		assertEquals("Unacceptable content type text/html from " + key, error.getStringExtra(X + "ERROR_MESSAGE"));
		assertEquals(key, error.getStringExtra(X + "FILE"));
		assertEquals(ERROR, service.getItem(key).status);
		assertFalse(service.isCached(key));
		assertFalse(new File(service.getPath(key)).exists());
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		String key = serve("audio/mpeg", bytes(64 * 1024), gate, "/t3.mp3");
		controller.withIntent(download(key)).startCommand(0, 1);
		// The downloader gets its own controller so that the test can hand it the cancel intent
		// while its worker thread is still blocked.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		controllers.add(downloader);
		File file = new File(service.getPath(key));
		files.add(file);
		// Waits until some bytes are written, so that the cancel hits a download that is running
		// rather than one that is queued.
		Host.await(() -> service.getItem(key).status == DOWNLOADING && file.length() > 0);

		service.cancelDownload(key);
		// Delivering the cancel through startCommand goes through onStartCommand. That marks the
		// URI as cancelled at once, while the worker still waits for the second half.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// Opening the gate lets the blocked read return. The loop then sees the cancel, deletes
		// the file and broadcasts CANCELLED.
		gate.countDown();
		Host.idle(downloader);

		assertEquals(CANCELLED, service.getItem(key).status);
		assertFalse(service.isCached(key));
		assertFalse(file.exists());
		assertNull(heard("DOWNLOADED"));
	}

	@Test
	public void deleteRemovesCachedTrack() throws Exception {
		String key = "http://127.0.0.1/t4.mp3";
		// Builds a cached item by hand, with a real file at the path the cache itself would
		// choose.
		File file = track(service.cache.createPath(key));
		service.cache.setPath(key, file.getPath());
		service.setCached(key, true);
		controller.withIntent(new Intent(ACTION + "DELETE").putExtra(X + "FROM_URI", key)).startCommand(0, 1);
		// DELETED arrives after startCommand has returned, so the test polls for it.
		Host.await(() -> heard("DELETED") != null);

		assertNamed(heard("DELETED"), key, file.getPath());
		assertFalse(file.exists());
		assertFalse(service.isCached(key));
	}

	@Test
	public void savedCacheIsReadBack() throws Exception {
		String name = "t5.cache", key = "http://127.0.0.1/t5.mp3", path = service.cache.createPath(key);
		cached(service.cache, key, path);
		controller.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(X + "FILENAME", name)).startCommand(0, 1);
		// The save runs in a separate AudioCacheSaver service, which goes to the foreground under
		// its own notification.
		ServiceController<AudioCacheSaver> saver = Host.run(shadowOf(app).getNextStartedService());
		controllers.add(saver);
		assertEquals(R.id.audio_cache_notification, shadowOf(saver.get()).getLastForegroundNotificationId());
		assertEquals(name, heard("SAVED").getStringExtra(X + "FILENAME"));
		assertTrue(app.getFileStreamPath(name).exists());

		// Clears the entry held under this name before loading, so the checks that follow see only
		// what the load produced.
		AudioCacheService.putCache(name, null);
		controller.withIntent(new Intent(ACTION + "LOAD_CACHE").putExtra(X + "FILENAME", name)).startCommand(0, 2);
		Host.runStartedServices();
		// The loaded cache is a new object, not the service's own cache.
		assertNotSame(service.cache, AudioCacheService.getCache(name));
		assertItem(AudioCacheService.getCache(name), key, path);

		AudioCacheService.putCache(name, null);
		// A second service instance switching to the saved name reads the same item back.
		AudioCacheService other = start().get();
		client(other).switchCache(name);
		Host.runStartedServices();
		assertItem(other.cache, key, path);
		assertEquals(name, heard("LOADED").getStringExtra(X + "FILENAME"));
	}

	@Test
	public void mergeCacheFileFoldsItIntoCurrentCacheAndDeletesIt() throws Exception {
		String name = "t6.cache", mine = "http://127.0.0.1/t6a.mp3", theirs = "http://127.0.0.1/t6b.mp3";
		AudioCacheMap saved = new AudioCacheMap(null);
		cached(saved, theirs, "/music/t6b.mp3");
		saved.write(app, name);
		// A status the current cache already holds for its own key has to survive the merge.
		service.setStatus(mine, QUEUED);
		client(service).mergeCacheFile(name);
		Host.runStartedServices();
		// The merged cache file is deleted once the merge is done, so the test polls until it is
		// gone.
		Host.await(() -> !app.getFileStreamPath(name).exists());

		assertItem(service.cache, theirs, "/music/t6b.mp3");
		assertEquals(QUEUED, service.getItem(mine).status);
		assertEquals(name, heard("LOADED").getStringExtra(X + "FILENAME"));
		assertNull(AudioCacheService.getCache(name));
	}

	@Test
	public void downloadEndingAfterSwitchIsRecordedInItsCacheFile() throws Exception {
		String key = serve("audio/mpeg", bytes(2048), null, "/t7.mp3");
		AudioCacheController client = client(service);
		// The download starts while t7a.cache is current. The switch to t7b comes before the
		// download runs, so the result must land in t7a's file and not in the current cache.
		client.switchCache("t7a.cache");
		controller.withIntent(download(key)).startCommand(0, 1);
		String path = service.getPath(key);
		files.add(new File(path));
		client.switchCache("t7b.cache");
		Host.runStartedServices();

		assertItem(AudioCacheMap.read(app, "t7a.cache"), key, path);
		assertFalse(service.contains(key));
		assertNamed(heard("DOWNLOADED"), key, path);
	}

	@Test
	public void cacheHitLeavesNextDownloadToEndSavedOutOfForeground() throws Exception {
		String hit = serve("audio/mpeg", bytes(1024), null, "/t9a.mp3");
		String next = serve("audio/mpeg", bytes(2048), null, "/t9b.mp3");
		client(service).switchCache("t9.cache");
		controller.withIntent(download(hit)).startCommand(0, 1);
		Host.runStartedServices();
		// startId 2 is a cache hit and startId 3 is a new download. After both, the service must
		// still leave the foreground and save the new item.
		controller.withIntent(download(hit)).startCommand(0, 2);
		controller.withIntent(download(next)).startCommand(0, 3);
		Host.runStartedServices();
		files.add(new File(service.getPath(hit)));
		files.add(new File(service.getPath(next)));

		assertNamed(heard("DOWNLOADED"), next, service.getPath(next));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertItem(AudioCacheMap.read(app, "t9.cache"), next, service.getPath(next));
	}

	@Test
	public void firstSwitchKeepsItemsCachedBeforeIt() throws Exception {
		String key = serve("audio/mpeg", bytes(1024), null, "/t10.mp3");
		controller.withIntent(download(key)).startCommand(0, 1);
		Host.runStartedServices();
		String path = service.getPath(key);
		files.add(new File(path));
		client(service).switchCache("t10.cache");
		Host.runStartedServices();

		assertItem(service.cache, key, path);
	}

	@Test
	public void mergeKeepsOwnFileWhereBothCacheKeyInDifferentFiles() throws Exception {
		String key = "http://127.0.0.1/t8.mp3";
		File own = track(service.cache.getDirectory() + "/t8own.mp3");
		File theirs = track(service.cache.getDirectory() + "/t8theirs.mp3");
		List<String> deleted = new ArrayList<>();
		// The callback records each file the map deletes as key, path and success.
		AudioCacheMap map = new AudioCacheMap((k, p, success) -> deleted.add(k + " " + p + " " + success));
		AudioCacheMap other = new AudioCacheMap(null);
		cached(map, key, own.getPath());
		cached(other, key, theirs.getPath());
		// Both maps cache the key under different files. The merge keeps this map's own path and
		// deletes the other file.
		map.merge(other);
		Host.await(() -> !deleted.isEmpty());

		assertEquals(Collections.singletonList(key + " " + theirs.getPath() + " true"), deleted);
		assertTrue(own.exists());
		assertFalse(theirs.exists());
		assertEquals(own.getPath(), map.getPath(key));
	}

	private ServiceController<AudioCacheService> start() {
		ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
		controllers.add(c);
		return c;
	}

	private AudioCacheController client(AudioCacheService s) {
		// onBind returns a ServiceBinder, and its service is used through the AudioCacheController
		// interface.
		return (AudioCacheController) ((ServiceBinder<?>) s.onBind(new Intent(app, AudioCacheService.class))).getService();
	}

	private static Intent download(String key) {
		return new Intent(ACTION + "DOWNLOAD").putExtra(X + "FROM_URI", key);
	}

	/** Serves body at path on the test's one server; with a gate, sends the first half and waits for the gate before the rest. */
	private String serve(String type, byte[] body, CountDownLatch gate, String path) throws IOException {
		if (server == null) {
			// Port 0 lets the system pick a free port, which the return statement reads back.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// The Content-Length is always the full body, so the client knows the total even when
			// the gate holds back the second half.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// With a gate, 64 KiB is sent as 32768 bytes first and the rest after the gate
				// opens.
				int half = gate == null ? body.length : body.length / 2;
				out.write(body, 0, half);
				out.flush();
				if (gate != null) {
					// The 10-second bound keeps the handler from hanging if a test never opens the
					// gate.
					gate.await(10, TimeUnit.SECONDS);
					out.write(body, half, body.length - half);
				}
			} catch (IOException | InterruptedException e) {
				// The client has gone: a cancelled download.
			}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private File track(String path) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes(1024));
		files.add(file);
		return file;
	}

	private static byte[] bytes(int size) {
		byte[] bytes = new byte[size];
		// Seeding with the size makes the bytes repeat for the same size and differ between sizes.
		new Random(size).nextBytes(bytes);
		return bytes;
	}

	/**
	 * Puts an item into the state a finished download leaves it in.
	 */
	private static void cached(AudioCacheMap map, String key, String path) {
		map.setPath(key, path);
		map.setCached(key, true);
		map.setStatus(key, DOWNLOADED);
	}

	private static void assertItem(AudioCacheMap map, String key, String path) {
		CacheItem item = map.getItem(key);
		assertEquals(DOWNLOADED, item.status);
		assertTrue(item.cached);
		assertEquals(path, item.path);
	}

	private static void assertNamed(Intent intent, String key, String path) {
		assertEquals(key, intent.getStringExtra(X + "FROM_URI"));
		assertEquals(path, intent.getStringExtra(X + "TO_PATH"));
	}

	/** The last AudioCache broadcast of that name, or null. */
	private Intent heard(String name) {
		// Searching from the end finds the most recent broadcast of that name.
		for (int i = heard.size() - 1; i >= 0; i--) {
			if ((BROADCAST + name).equals(heard.get(i).getAction())) {
				return heard.get(i);
			}
		}
		return null;
	}
}
