/*
 * Loads a saved playlist from disk, adds tracks to the current playlist from string-array
 * resources, and saves it, one intent at a time on the IntentService worker thread. Each step
 * records a PlaylistStatus in a field and in private shared preferences, so other components can
 * poll progress through the static getStatus helpers. Results are reported through local
 * broadcasts. A successful load or expand is kept in the static currentPlaylist, and later expand
 * and save intents read it from there. A cancel intent is acted on in onStartCommand, so it
 * reaches a loader or expander that is still running rather than waiting behind it in the queue.
 */
package com.MelteRex.Songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio529798_PlaylistManager extends IntentService {

	/**
	 * Shared by the action and broadcast names, and exposed through getPrefix so receivers can
	 * match them.
	 */
	private static final String PREFIX = "com.MelteRex.Songs.Audio529798.PlaylistManager.";

	private static final String SHARED_PREF = "com.MelteRex.Songs.Audio529798.PlaylistManager";
	/**
	 * Preference key holding the name() of the last PlaylistStatus written by setStatus.
	 */
	private static final String STATUS = "STATUS";

	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.MelteRex.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.MelteRex.Songs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.MelteRex.Songs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.MelteRex.Songs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.MelteRex.Songs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.MelteRex.Songs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MelteRex.Songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.MelteRex.Songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MelteRex.Songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static String getPrefix () {
		return PREFIX;
	}

	/**
	 * Static, so it stays available after the service stops itself once its queue is empty. Only a
	 * successful load or expand sets it inside this class.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	static void setCurrentPlaylist (Playlist _playlist) {
		currentPlaylist = _playlist;
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a cancel intent sets this, and nothing clears it. Any load or expand handled later by
	 * the same instance therefore ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the persisted status. Error and not-loaded broadcasts read it to fill
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns UNKNOWN when the preferences or the key are missing. Otherwise it parses a name that
	 * setStatus wrote from the enum, so valueOf gets it back as the same constant.
	 */
	static PlaylistStatus getStatus (ContextWrapper _context) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = _context.getSharedPreferences(SHARED_PREF, MODE_PRIVATE);
		if (settings == null) {
			return returnStatus;
		}

		if (!settings.contains(STATUS)) {
			return returnStatus;
		}

		returnStatus = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

		return returnStatus;
	}

	static boolean isExpanding (ContextWrapper _context) {
		return getStatus(_context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper _context) {
		PlaylistStatus status = getStatus(_context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper _context) {
		PlaylistStatus status = getStatus(_context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Assigned in onCreate, so broadcasts can only be sent after onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * A constructor is required, and must call the superclass constructor
	 * with a name for the worker thread.
	 */

	public Audio529798_PlaylistManager () {
		super("Audio529798_PlaylistManager");
	}

	@Override
	public void onCreate () {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy () {

		// Cancel loading of the playlist, unless it is being saved.
		if (status != PlaylistStatus.SAVING) {
			// savePlaylist reuses the loader field, so skipping this while SAVING keeps a write in
			// progress from being marked cancelled.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Cancel expanding of the playlist.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		// Call super onDestroy (should be the last thing to do).
		super.onDestroy();
	}

	/**
	 * The IntentService calls this default implementation after the
	 * the {@link #onCreate()} and {@link #onStart(Intent, int)} methods
	 * have returned, but not if the process was killed in the meantime.
	 * Called in a worker thread in a sequential order.
	 *
	 * @param intent
	 *            The value passed to
	 *            {@link android.content.Context#startService(Intent)}.
	 */

	@Override
	protected void onHandleIntent (Intent intent) {

		// Without an intent there is nothing to do, and no status is written.
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		// Load ............................................................................................................
		if (ACTION_LOAD.equals(action)) {

			Playlist returnPlaylist = null;
			String filename = "";

			// Written before the filename is checked, so isLoadingOrExpanding reports true as soon
			// as the intent is handled.
			setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra(EXTRA_FILENAME);

			// Defaults to one day when the extra is absent. buildLoadIntent passes 0, which turns
			// off the age check in loadPlaylist.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			// When the filename is null, broadcastError leaves the filename extra out.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			returnPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
			// Checked after loading, so a cancel that arrives during the load throws away even a
			// good result. A cancelled expander from an earlier expand in this instance also
			// counts.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			else {
				// The status stays FRESH, as set by loadPlaylist.
				if (returnPlaylist != null) {
					// Keep the loaded playlist and broadcast its id.
					Intent passingIntent = new Intent();
					passingIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					passingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(returnPlaylist);
					passingIntent.putExtra(EXTRA_FILENAME, filename);
					passingIntent.putExtra(EXTRA_PLAYLIST_ID, returnPlaylist.id);
					broadcastManager.sendBroadcast(passingIntent);
					return;
				}
				else {
					// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					// Receivers tell these apart through EXTRA_STATUS.
					Intent passingIntent = new Intent();
					passingIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					passingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					passingIntent.putExtra(EXTRA_STATUS, status.name());
					passingIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(passingIntent);
					return;
				}
			}
		}

		// Expand ..........................................................................................................
		else if (ACTION_EXPAND.equals(action)) {
			String originalPlaylistId = "";
			String newFilename = "";
			Playlist returnPlaylist = null;

			setStatus(PlaylistStatus.EXPANDING);

			// An expand needs a playlist that an earlier load or expand has stored. Without one
			// the intent ends with ERROR_EXPANDING and no playlist id.
			Playlist savedPlaylist = getCurrentPlaylist();
			if (savedPlaylist != null) {
				originalPlaylistId = savedPlaylist.id;
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Each id defaults to 0 when its extra is missing, so callers are expected to supply
			// all four array resources.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			newFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test because "".equals(null) is false. With the flag
			// set, the save then runs, and savePlaylist rejects the null name and reports
			// ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(newFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, savedPlaylist.id);
				return;
			}
			else {
				Resources res = getResources();
				if (res != null) {
					// The expander takes the id and title from the saved playlist, and the next
					// lines copy its date, state, version and creation time. The rebuilt playlist
					// keeps that identity while addTracks adds the resource tracks.
					expander = new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.title);
					if (expander != null) {
						String files[] = res.getStringArray(filesResId);
						String titles[] = res.getStringArray(titlesResId);
						String descriptions[] = res.getStringArray(descriptionsResId);
						String trackTypes[] = res.getStringArray(trackTypesResId);

						expander.date = savedPlaylist.date;
						expander.state = savedPlaylist.state;
						expander.version = savedPlaylist.version;
						expander.creationTimeMillis = savedPlaylist.creationTimeMillis;
						returnPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// onStartCommand can cancel the expander while addTracks or build is still running, so
			// the result is only used after this check.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}
			else {
				if (returnPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The listener receives the playlist as it was before expanding, while
					// currentPlaylist becomes the expanded one.
					AudioService.onPlaylistExpanded(savedPlaylist);

					// Keep the expanded playlist and broadcast its id.
					Intent passingIntent = new Intent();
					passingIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					passingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(returnPlaylist);
					passingIntent.putExtra(EXTRA_PLAYLIST_ID, returnPlaylist.id);
					broadcastManager.sendBroadcast(passingIntent);

					// Saving happens after the expanded broadcast, so receivers see EXPANDED first
					// and then SAVING and SAVED, or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(returnPlaylist, newFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				return;
			}
		}

		// Save ............................................................................................................
		else if (ACTION_SAVE.equals(action)) {
			// If no playlist has been stored yet, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(getCurrentPlaylist(), filename);
			return;
		}

		// Cancel ..........................................................................................................
		else if (ACTION_CANCEL.equals(action)) {
			// Handled directly in onStartCommand().
		}
	}

	/**
	 * Runs on the main thread for every intent before it is queued. This lets a cancel set the
	 * flags at once while earlier work is still running. The cancel intent is still passed to
	 * super and queued, and onHandleIntent ignores it. stopSelf then leads to onDestroy, which
	 * cancels the loader and expander again.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);

	}

	/**
	 * Loads a {@link Playlist} from disk.
	 * 
	 * @param playlistFilename
	 *            The name of the playlist.
	 * @param maxAgeMilliSecs
	 *            If > 0 then the playlist is only returned if it is younger
	 *            than this in milliseconds. If <= 0 then the playlist is
	 *            returned regardless how old it is.
	 * @return The loaded playlist, or null if there was a error.
	 */
	private Playlist loadPlaylist (String playlistFilename, long maxAgeMilliSecs) {

		Playlist returnedPlaylist = null;

		// Load the saved playlist.
		loader = new Playlist.PlaylistLoader();
		// Any cancel applied to this loader from now on is seen by the isCancelled check after
		// load returns.
		if (loader != null) {
			try {
				// The time is taken before the load, so the time spent reading the file does not
				// count toward the playlist's age.
				long millisXactCurrent = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// Returns null; a cancel leaves the status to the caller.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading or expanding cancelled or progress stopped.
					if (loader.hasFailed()) {
						// A cancel leaves the status at LOADING, and onHandleIntent then sets
						// CANCELLED_LOADING.
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				long millisXactObtained = loader.savedTimeMillis;
				// For example, now = 100000 and saved = 40000 gives an elapsed time of 60000 ms.
				long elapsedMillis = millisXactCurrent - millisXactObtained;

				// With a one-day maximum (86400000 ms), 60000 elapsed passes as fresh and 90000000
				// is stale. A negative elapsed time, meaning the save time is later than now, is
				// also treated as stale. A maximum of 0 or less accepts any age.
				if (maxAgeMilliSecs > 0 && (elapsedMillis < 0 || elapsedMillis > maxAgeMilliSecs)) {
					// Playlist too old.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				else {
					// Current playlist still valid.
					returnedPlaylist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The listener is told only about playlists that passed the age check.
					AudioService.onPlaylistLoaded(returnedPlaylist);
					return returnedPlaylist;
				}
			}
			catch (FileNotFoundException fnfe) {
				// This catch comes before IOException because FileNotFoundException is a subclass
				// of it. The null result lets onHandleIntent send PLAYLIST_NOT_LOADED with
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return returnedPlaylist;
	}

	/**
	 * Saves a playlist to disk.
	 * 
	 * @param playlistToSave
	 *            The playlist to save.
	 * @param newFilename
	 *            The filename to save the playlist to.
	 */
	private void savePlaylist (Playlist playlistToSave, String newFilename) {

		// A save needs both a playlist and a non-empty filename. Failing either, or an
		// IOException, reaches the ERROR_SAVING path below.
		if (playlistToSave != null && newFilename != null && !("".equals(newFilename))) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces any loader left from a load. While status is SAVING, onDestroy leaves this
			// one running.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			try {
				loader.save(this, newFilename);
				setStatus(PlaylistStatus.SAVED);

				Intent passingIntent = new Intent();
				passingIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				passingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				passingIntent.putExtra(EXTRA_FILENAME, newFilename);
				broadcastManager.sendBroadcast(passingIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when the preconditions fail or the write throws, because success returns
		// early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(newFilename, null);
	}

	/**
	 * The field is updated first, then the value is committed synchronously on the calling thread.
	 * A getStatus call made after this returns sees the new value.
	 */
	private void setStatus (PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences settings = getSharedPreferences(SHARED_PREF, MODE_PRIVATE);
		if (settings == null) {
			return;
		}

		SharedPreferences.Editor settingsEditor = settings.edit();
		if (settingsEditor == null) {
			return;
		}

		settingsEditor.putString(STATUS, newStatus.name());
		settingsEditor.commit();
	}

	/**
	 * The current status is always included. The filename and playlist id are added only when they
	 * are not null.
	 */
	private void broadcastError (String fileName, String playlistId) {
		Intent passingIntent = new Intent();
		passingIntent.setAction(BROADCAST_ERROR);
		passingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		passingIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			passingIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			passingIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(passingIntent);
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the saved playlist however old it is.
	 */
	static Intent buildLoadIntent (Context context, String filename) {
		Intent simpleLoadIntent = new Intent(ACTION_LOAD, null, context, Audio529798_PlaylistManager.class);
		simpleLoadIntent.putExtra(EXTRA_FILENAME, filename);
		simpleLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return simpleLoadIntent;
	}
}
