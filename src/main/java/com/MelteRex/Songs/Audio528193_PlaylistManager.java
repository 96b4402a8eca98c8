/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Callers start the service with an action
 * intent, for loads the one built by createLoadIntent. onHandleIntent dispatches on the action and
 * records progress in a status that is also persisted. It keeps the last loaded or expanded
 * playlist in a static field, which expand and save then read, so a load must succeed, or
 * setCurrentPlaylist be called, before either has a playlist to work on. Cancel requests skip the
 * queue in onStartCommand and flag the running loader or expander.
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

public class Audio528193_PlaylistManager extends IntentService {
	private static final String ACTION_CANCEL = "com.MelteRex.Songs.Audio528193.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.MelteRex.Songs.Audio528193.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD   = "com.MelteRex.Songs.Audio528193.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE   = "com.MelteRex.Songs.Audio528193.PlaylistManager.action.SAVE";
	private static final String BROADCAST_ERROR           = "com.MelteRex.Songs.Audio528193.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.MelteRex.Songs.Audio528193.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED     = "com.MelteRex.Songs.Audio528193.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.MelteRex.Songs.Audio528193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED      = "com.MelteRex.Songs.Audio528193.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.MelteRex.Songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME                   = "com.MelteRex.Songs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID               = "com.MelteRex.Songs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS          = "com.MelteRex.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID                = "com.MelteRex.Songs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.MelteRex.Songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS                     = "com.MelteRex.Songs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID              = "com.MelteRex.Songs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID         = "com.MelteRex.Songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PREF_FILENAME    = "com.MelteRex.Songs.Audio528193.PlaylistManager";
	private static final String PREF_STATUS_NAME = "STATUS";
	/**
	 * Shared by every instance and read by ACTION_EXPAND and ACTION_SAVE. It is replaced only
	 * after a successful load or expansion, so a failed request leaves the previous playlist in
	 * place.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These volatile fields are written by onStartCommand and onDestroy on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the status; setStatus also persists it so the static getStatus can read it
	 * without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio528193_PlaylistManager() {
		super("Audio528193_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio528193_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 bypasses the stale check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Opens the file, applies the age check, then reads the playlist and notifies AudioService on
	 * success. A stale, missing, failed or cancelled load returns null, and for each but
	 * cancellation the status names the cause.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			PlaylistStatus failure;
			try {
				// Taken before loading, so the time spent reading the file is not counted in the
				// age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = now - this.loader.savedTimeMillis;
					// Example: with maxAgeMillis of one day (86,400,000) and a file saved two days
					// ago, age is 172,800,000, so the result is STALE. A save time later than now
					// gives a negative age and is also STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.loader.readPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled open returns null without changing the status; the caller reports it.
				return playlist;
			}
			catch (FileNotFoundException ex) {
				failure = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ex) {
				ex.printStackTrace();
				failure = PlaylistStatus.ERROR_LOADING;
			}
			// Only reached when load or readPlaylist threw; null is returned with the status
			// naming the failure.
			this.setStatus(failure);
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so any context can query it even when no service
	 * instance exists; it is UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS_NAME)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return "com.MelteRex.Songs.Audio528193.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename,
	 * or an IOException all end in ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException ioE) {
				ioE.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a caller polling getStatus sees the new value once this
		// returns.
		SharedPreferences prefs = this.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS_NAME, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Used for errors and cancellations. Receivers read the cause from the status extra, and only
	 * a non-null filename or playlist id is attached.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This check and the two below read the persisted status, so they reflect the last value
	 * written by any instance of the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up before any intent is handled, since every outcome is reported through this local
		// broadcast manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish, while a pending or running load is flagged as
		// cancelled and a pending or running expansion is cancelled.
		if (this.status != PlaylistStatus.SAVING
				&& loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			// Request that loading be cancelled
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default max age is one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
					// Checked before the null test, so a cancelled load is reported as
					// CANCELLED_LOADING through the error broadcast rather than as
					// PLAYLIST_NOT_LOADED.
					if (this.cancelled || this.loader != null && this.loader.isCancelled()
							|| this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					}
					if (playlist == null) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why the load failed: STALE, NOT_FOUND or
						// ERROR_LOADING.
						intent2.putExtra(EXTRA_STATUS, this.status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(intent2);
					} else {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers that call getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						intent2.putExtra(EXTRA_FILENAME, filename);
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intent2);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist = Audio528193_PlaylistManager.getCurrentPlaylist();
				// Expansion builds on the static current playlist, so nothing can be done until a
				// load or setCurrentPlaylist has set it.
				if (originalPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				String originalPlaylistId = originalPlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so saving then depends only on the
				// extra; savePlaylist rejects the null name with ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				// A cancel that arrived before this point stops the expansion before anything is
				// built.
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, originalPlaylist.id);
					return;
				} else {
					Resources res = this.getResources();
					if (res != null) {
						this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
						if (this.expander != null) {
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							this.expander.description = originalPlaylist.description;
							this.expander.category = originalPlaylist.category;
							this.expander.author = originalPlaylist.author;
							this.expander.coverImage = originalPlaylist.coverImage;
							// The expanded copy keeps the original id, title, description,
							// category, author and cover image, with tracks added from the four
							// string arrays.
							expandedPlaylist = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that reached the expander while it was building discards the result, so
				// a partly built playlist is not published.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, originalPlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(originalPlaylist);
					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast so receivers and the save that may follow see
					// the expanded playlist.
					currentPlaylist = expandedPlaylist;
					intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(intent2);
					// The save runs after the EXPANDED broadcast and moves the status on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (save) {
						this.savePlaylist(expandedPlaylist, filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, originalPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last load or expand left in the static field.
				Playlist playlist = Audio528193_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (this.loader != null) {
					// Request that loading be cancelled
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
