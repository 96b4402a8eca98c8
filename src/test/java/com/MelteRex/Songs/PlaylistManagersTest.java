/*
 * Runs each of six playlist manager services through Host and checks what it did, using the local
 * broadcasts it sends and the status it stores in shared preferences. The constructor finds the
 * class and its action prefix by reflection. Before each test, listen registers a receiver that
 * records every broadcast in order and sets the manager's static playlist to null. Tests set that
 * playlist, send EXPAND, LOAD, SAVE or CANCEL intents built by intent and expandIntent, and read
 * results through last. A file written by one SAVE is read back by a later LOAD in the same test.
 */
package com.MelteRex.Songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each of the six playlist managers, started as Android starts it, its results read from its
 * broadcasts and stored status.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Every extra key the tests put or read is this string plus a name such as FILENAME, STATUS or
	 * PLAYLIST_ID.
	 */
	private static final String EXTRA = "com.MelteRex.Songs.PlaylistManager.extra.";

	/**
	 * Each row holds five values: the screen name, the static method that returns the action
	 * prefix, the stem of the static playlist getter and setter, the status reader, and the
	 * space-separated Playlist fields that keep their value through EXPAND; "{0}" labels each run
	 * with the screen name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		return Arrays.asList(new Object[][] {
				{"Audio528193", "getPrefix", "CurrentPlaylist", "getStatus", "description category author coverImage"},
				{"Audio528203", "getActionPrefix", "CurrentPlaylist", "readStatus", "description date creator image"},
				{"Audio528204", "getActionPrefix", "CurrentPlaylist", "readStatus", "description source creator image"},
				{"Audio528206", "getActionPrefix", "LastPlaylist", "getStatus", "currentTrack repeatMode currentPosition shuffleMode"},
				{"Audio529798", "getPrefix", "CurrentPlaylist", "getStatus", "date state version creationTimeMillis"},
				{"Audio530186", "getActionPrefix", "CurrentPlaylist", "readStatus", "description artwork artist genre"},
		});
	}

	private final String screen;
	private final Class<?> manager;
	private final String prefix;
	private final String playlistAccessor;
	/**
	 * Names a static method that takes a ContextWrapper and returns the stored PlaylistStatus.
	 */
	private final String statusGetter;
	/**
	 * Metadata fields expected to keep their sample value after expansion; every other metadata
	 * field must come back as null or zero.
	 */
	private final List<String> copiedFields;
	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Filled in arrival order by the receiver registered in listen; last checks only its final
	 * entry.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	public PlaylistManagersTest(String screen, String prefixGetter, String playlistAccessor, String statusGetter, String copiedFields)
			throws ClassNotFoundException {
		this.screen = screen;
		// The class name is built from the screen, so Audio528193 resolves to
		// com.MelteRex.Songs.Audio528193_PlaylistManager; a missing class makes that row fail to
		// construct.
		this.manager = Class.forName("com.MelteRex.Songs." + screen + "_PlaylistManager");
		this.prefix = ReflectionHelpers.callStaticMethod(manager, prefixGetter);
		this.playlistAccessor = playlistAccessor;
		this.statusGetter = statusGetter;
		this.copiedFields = Arrays.asList(copiedFields.split(" "));
	}

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		// The receiver takes exactly these five actions under the manager's prefix, so broadcasts
		// from other managers are not recorded.
		for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		// An intent matches a filter when each of its categories is in the filter, so broadcasts
		// with no category or only the default one both get through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Tests start with no current playlist; expandAndSaveNeedACurrentPlaylist and
		// loadReportsWhyNothingLoaded depend on this.
		setCurrent(null);
	}

	private Playlist current() {
		// Calls getCurrentPlaylist or getLastPlaylist, depending on the row.
		return ReflectionHelpers.callStaticMethod(manager, "get" + playlistAccessor);
	}

	private void setCurrent(Playlist playlist) {
		// ClassParameter gives the declared type so that null can be passed and the setter still
		// found.
		ReflectionHelpers.callStaticMethod(manager, "set" + playlistAccessor, ClassParameter.from(Playlist.class, playlist));
	}

	private PlaylistStatus status() {
		// The Application is passed under the type ContextWrapper because the lookup matches the
		// declared parameter type.
		return ReflectionHelpers.callStaticMethod(manager, statusGetter, ClassParameter.from(ContextWrapper.class, context));
	}

	private Intent intent(String action, String filename) {
		// The explicit component is the manager class, which Host.run and runCancelled need to
		// find the service; filename is null for CANCEL and empty in one LOAD case.
		Intent intent = new Intent(prefix + "action." + action, null, context, manager);
		intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	private Intent expandIntent(String filename) {
		// The four extras are string-array resource ids the track fields are drawn from, and
		// SAVE_AFTER_EXPANDING makes a successful expansion end with PLAYLIST_SAVED.
		return intent("EXPAND", filename)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent last(String broadcast) {
		// With no broadcast recorded, this throws IndexOutOfBoundsException; the action check
		// ensures a read extra came from the expected broadcast.
		Intent intent = broadcasts.get(broadcasts.size() - 1);
		assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
		return intent;
	}

	private static List<Field> metadataFields() {
		List<Field> fields = new ArrayList<>();
		for (Field field : Playlist.class.getDeclaredFields()) {
			// A field that is static or final gives a nonzero mask and is skipped; the remaining
			// fields are treated as the playlist's metadata.
			if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0) {
				fields.add(field);
			}
		}
		return fields;
	}

	private static Object sample(Field field) {
		// String fields get "a " plus their name, for example "a description"; int fields get 7
		// and any other type gets 7L, so every metadata field is assumed to be a String, int or
		// long.
		return field.getType() == String.class ? "a " + field.getName() : field.getType() == int.class ? (Object) 7 : (Object) 7L;
	}

	@Test
	public void expandsTheCompactPlaylistSavesItAndLoadsItBack() throws Exception {
		Playlist compact = new Playlist("songs", "Songs");
		for (Field field : metadataFields()) {
			field.set(compact, sample(field));
		}
		setCurrent(compact);
		Host.run(expandIntent(screen + ".playlist"));

		// The first broadcast must be PLAYLIST_EXPANDED carrying the playlist id, and the last
		// must be PLAYLIST_SAVED because saving follows expansion.
		assertEquals("songs", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(screen + ".playlist", last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist expanded = current();
		assertEquals("Songs", expanded.title);
		Resources res = context.getResources();
		// Index 1 of each resource array must land in the matching field of the second track.
		assertEquals(3, expanded.tracks.size());
		AudioItem second = expanded.tracks.get(1);
		assertEquals(res.getStringArray(R.array.playlist_files)[1], second.path);
		assertEquals(res.getStringArray(R.array.playlist_titles)[1], second.title);
		assertEquals(res.getStringArray(R.array.playlist_descriptions)[1], second.description);
		assertEquals(res.getStringArray(R.array.playlist_track_types)[1], second.trackType);
		for (Field field : metadataFields()) {
			// For the Audio528193 row, description keeps "a description", while a String field not
			// listed must be null and a numeric one 0 or 0L.
			Object expected = copiedFields.contains(field.getName()) ? sample(field)
					: field.getType() == String.class ? null : field.getType() == int.class ? (Object) 0 : (Object) 0L;
			assertEquals(field.getName(), expected, field.get(expanded));
		}

		// Clearing the playlist first proves the reloaded playlist comes from the saved file and
		// not from memory.
		setCurrent(null);
		Host.run(intent("LOAD", screen + ".playlist"));
		Intent loaded = last("PLAYLIST_LOADED");
		assertEquals("songs", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(screen + ".playlist", loaded.getStringExtra(EXTRA + "FILENAME"));
		// A successful load leaves the status FRESH, where the expansion left it SAVED.
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist reloaded = current();
		assertEquals(expanded.title, reloaded.title);
		assertEquals(3, reloaded.tracks.size());
		assertEquals(second.path, reloaded.tracks.get(1).path);
		assertEquals(second.trackType, reloaded.tracks.get(1).trackType);
		for (Field field : metadataFields()) {
			// Every metadata field must survive the save and load unchanged, including the fields
			// cleared by expansion.
			assertEquals(field.getName(), field.get(expanded), field.get(reloaded));
		}
	}

	@Test
	public void saveWritesTheCurrentPlaylist() {
		Playlist playlist = new Playlist("mine", "Mine");
		playlist.tracks.add(new AudioItem("/music/a.mp3", "A", "First", "audio/mpeg"));
		setCurrent(playlist);
		Host.run(intent("SAVE", "mine.playlist"));
		assertEquals("mine.playlist", last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

		// Cleared so the later track path can only have been read from mine.playlist.
		setCurrent(null);
		Host.run(intent("LOAD", "mine.playlist"));
		assertEquals("mine", last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("/music/a.mp3", current().tracks.get(0).path);
	}

	@Test
	public void loadReportsWhyNothingLoaded() throws Exception {
		// A name with no file behind it gives NOT_FOUND.
		Host.run(intent("LOAD", "missing.playlist"));
		assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals("missing.playlist", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "FILENAME"));

		setCurrent(new Playlist("old", "Old"));
		Host.run(intent("SAVE", "old.playlist"));
		// Sleeping 20 ms makes the file older than the 10 ms MAX_AGE_MILLISECS given next, so the
		// load must report STALE.
		Thread.sleep(20);
		Host.run(intent("LOAD", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// openFileOutput writes into the app's files directory, the same place the managers' LOAD
		// finds the files written by SAVE.
		try (FileOutputStream out = context.openFileOutput("broken.playlist", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes());
		}
		Host.run(intent("LOAD", "broken.playlist"));
		assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// An empty filename gives an ERROR broadcast, not PLAYLIST_NOT_LOADED, with the status
		// still ERROR_LOADING.
		Host.run(intent("LOAD", ""));
		assertEquals("ERROR_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandAndSaveNeedACurrentPlaylist() {
		Host.run(expandIntent(screen + ".playlist"));
		assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
		Host.run(intent("SAVE", "none.playlist"));
		assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
		// Neither failed job leaves a playlist behind.
		assertNull(current());
	}

	@Test
	public void cancelEndsTheJobThatRuns() {
		setCurrent(new Playlist("songs", "Songs"));
		// Saved first so the cancelled LOAD has a real file to work on.
		Host.run(intent("SAVE", "songs.playlist"));

		runCancelled(intent("LOAD", "songs.playlist"));
		assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
		// A cancel that comes before the expansion has begun is reported once, and stays the status.
		broadcasts.clear();
		runCancelled(expandIntent("songs.playlist"));
		assertEquals(1, broadcasts.size());
		assertEquals("CANCELLED_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		// The playlist set above has no tracks, and the cancelled expansion added none.
		assertEquals(0, current().tracks.size());
	}

	/** Hands the job and then a CANCEL to one service while its worker is held. */
	private void runCancelled(Intent job) {
		// The service is only created here, so its worker looper exists and can be paused before
		// any intent reaches it.
		ServiceController<?> controller = Robolectric.buildService(manager.asSubclass(Service.class), job).create();
		Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		// Both startCommand calls happen while the worker is paused, so the job cannot have begun
		// when CANCEL is started.
		shadowOf(worker).pause();
		controller.startCommand(0, 1);
		// withIntent replaces the controller's intent, and start id 2 marks it as a second start
		// of the same service.
		controller.withIntent(intent("CANCEL", null)).startCommand(0, 2);
		shadowOf(worker).unPause();
		// Unpausing alone does not run the queued work; Host.idle drains the worker and then the
		// main looper so the broadcasts are delivered.
		Host.idle(controller);
	}

	@Test
	public void statusQueriesReadTheStoredStatus() {
		// Each answers row gives isExpanding, isLoadingOrExpanding and isSavingOrExpanding for the
		// status at the same index; LOADING, for example, gives false, true, false.
		String[] statuses = {"EXPANDING", "LOADING", "SAVING", "FRESH"};
		boolean[][] answers = {{true, true, true}, {false, true, false}, {false, false, true}, {false, false, false}};
		for (int i = 0; i < statuses.length; i++) {
			context.getSharedPreferences("com.MelteRex.Songs." + screen + ".PlaylistManager", Context.MODE_PRIVATE)
					.edit().putString("STATUS", statuses[i]).commit();
			assertEquals(PlaylistStatus.valueOf(statuses[i]), status());
			ClassParameter<ContextWrapper> wrapper = ClassParameter.from(ContextWrapper.class, context);
			assertEquals(answers[i][0], ReflectionHelpers.callStaticMethod(manager, "isExpanding", wrapper));
			assertEquals(answers[i][1], ReflectionHelpers.callStaticMethod(manager, "isLoadingOrExpanding", wrapper));
			assertEquals(answers[i][2], ReflectionHelpers.callStaticMethod(manager, "isSavingOrExpanding", wrapper));
		}
	}
}
