/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeps the result in a process-wide static playlist, and reports each outcome through local
 * broadcasts. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can poll it through the static is...() helpers without binding
 * to the service. Load reads a file and may reject it as stale. Expand builds a new playlist from
 * the current one plus four string-array resources and may then save it, and save writes the
 * current playlist. A cancel request is handled in onStartCommand on the main thread: it flags the
 * running loader or expander and stops the service.
 */
package com.MelteRex.Songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio528203_PlaylistManager extends IntentService {
	
	// Intent actions to be handled.
	private static final String ACTION_LOAD 		= Audio528203_PlaylistManager.getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND 		= Audio528203_PlaylistManager.getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE 		= Audio528203_PlaylistManager.getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL 		= Audio528203_PlaylistManager.getActionPrefix() + "action.CANCEL";
	
	// Messages to be broadcasted
	private static final String ACTION_ERROR 		    = Audio528203_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED  = Audio528203_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED  = Audio528203_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = Audio528203_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED 	= Audio528203_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	// Extras that can be passed in to the service
	protected static final String EXTRA_FILENAME 				  = "com.MelteRex.Songs.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_FILES_RES_ID 			  = "com.MelteRex.Songs.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID 			  = "com.MelteRex.Songs.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID 	  = "com.MelteRex.Songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
	protected static final String EXTRA_TRACK_TYPES_RES_ID 		  = "com.MelteRex.Songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING 	  = "com.MelteRex.Songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Read as a long. Zero or less accepts a file of any age, and when the extra is absent the
	 * load handler uses one day (86,400,000 ms).
	 */
	protected static final String EXTRA_MAX_AGE_MILLISECS		  = "com.MelteRex.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Extras that may be put into broadcasted intents
	protected static final String EXTRA_STATUS 					  = "com.MelteRex.Songs.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID 			  = "com.MelteRex.Songs.PlaylistManager.extra.PLAYLIST_ID";

	
	/**
	 * Shared-preferences file that holds only the last status, stored under KEY_STATUS as the
	 * enum's name.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES_FILENAME = "com.MelteRex.Songs.Audio528203.PlaylistManager";
	private static final String KEY_STATUS 						  	  = "STATUS";
	
	
	/**
	 * Static, so the playlist outlives single intents and service instances in the same process;
	 * it is replaced by a successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the stored status; broadcasts read it for EXTRA_STATUS, and onDestroy
	 * checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Kept in fields so that a cancel or onDestroy on the main thread can reach the job running on
	 * the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio528203_PlaylistManager() {
		// The argument to the super constructor is used to name the worker thread.
		super("Audio528203_PlaylistManager");
	}
	
	
	/**
	 * Make an intent that can be used to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio528203_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename); // file to load
		// Zero turns off the age check, so a saved file of any age is loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // maximum file age
		return intent;
	}
	
	
	/**
	 * @param maxAgeMilliseconds If not positive, indicates that any age is fine.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// Stays null unless the file loads without cancel or failure and is young enough; callers
		// treat null as not loaded.
		Playlist newPlaylist = null;
		
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				long t0 = System.currentTimeMillis();
				fileLoader.load(this, filename);
				// On a cancel the status is left as the caller set it; an error reported without an
				// exception is ERROR_LOADING.
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					// Age runs from the time stored in the file to the start of this load. With a
					// limit of 86,400,000 ms, a file saved two hours earlier has age 7,200,000 and
					// is read; a stored time later than t0 gives a negative age and STALE.
					long age = t0 - fileLoader.savedTimeMillis;
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
						newPlaylist = fileLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told before the caller stores the playlist or
						// broadcasts it.
						AudioService.onPlaylistLoaded(newPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status and no stack trace, unlike other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}
	
	
	/**
	 * Works from any ContextWrapper, so activities can read the status without the service
	 * running; returns UNKNOWN when no status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			ret = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;	
	}

	
	public static String getActionPrefix() {
		return "com.MelteRex.Songs.Audio528203.PlaylistManager.";
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips to ERROR_SAVING and an error
		// broadcast at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing fileLoader lets a later cancel or onDestroy see the saving loader.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				boolean saved = true;
				try {
					fileLoader.save(this, filename);
				} catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}
				if (saved) {
					setStatus(PlaylistStatus.SAVED);
					// Broadcast the fact that we successfully saved the playlist.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Returning here keeps the error path below from also running after a
					// successful save.
					return;
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so the stored value is current before any broadcast that
		// follows, and readers polling readStatus see it.
		SharedPreferences preferences = this.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers set the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before any intent is handled, since all results go out through this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override 
	public void onDestroy() {
		// While a save runs, the loader is not marked cancelled, so the write is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is processed
	 * at a time, but the processing happens on a worker thread that runs independently from other application
	 * logic. So, if this code takes a long time, it will hold up other requests to the same IntentService, but
	 * it will not hold up anything else. When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@code stopSelf()}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored first so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default of one day: 1*24*60*60*1000 = 86,400,000 ms.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1*24*60*60*1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// A cancel from onStartCommand can arrive during the load, so all three markers
				// are checked; any one of them turns the result into CANCELLED_LOADING.
				if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						// Broadcast the fact that we successfully loaded the playlist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// Broadcast the fact that the playlist was not loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The shared playlist is read once, so later changes to currentPlaylist do not
				// affect this request.
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				String oldPlaylistId = null;
				String newPlaylistId = null;
				
				boolean savePlaylistAfterExpanding = false;
				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;
					int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test; if saving is then requested,
					// savePlaylist ends in ERROR_SAVING.
					if (!"".equals(filename)) {
						savePlaylistAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); // False by default
					}
					
					if (!cancelled) {
						if (oldPlaylist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
								if (expander != null) {
									// The intent must supply all four resource ids, since missing
									// extras default to 0.
									String filesArray[] = resources.getStringArray(filesArrayResId);
									String[] titlesArray = resources.getStringArray(titlesArrayResId);
									String[] descriptionsArray = resources.getStringArray(descriptionsArrayResId);
									String[] trackTypesArray = resources.getStringArray(trackTypesArrayResId);
									// Metadata apart from id and title is copied from the old
									// playlist; addTracks then appends the resource arrays, and
									// build creates the new playlist.
									expander.description = oldPlaylist.description;
									expander.date = oldPlaylist.date;
									expander.creator = oldPlaylist.creator;
									expander.image = oldPlaylist.image;
									newPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}
					} else {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The expander may be cancelled from the main thread during addTracks or build.
				if (expander != null && expander.isCancelled()) {
					// Cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Called with the old playlist, before currentPlaylist is switched to the new
					// one.
					AudioService.onPlaylistExpanded(oldPlaylist);
					// Broadcast the fact that we successfully expanded the playlist.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					newPlaylistId = currentPlaylist.id;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
					broadcastManager.sendBroadcast(broadcastIntent);
					if (savePlaylistAfterExpanding) {
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// The save runs after the expanded broadcast, so receivers get EXPANDED
						// first and then SAVED or an error.
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load, expand or setCurrentPlaylist left in place; if
				// that is null, the result is ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread as the intent arrives, so the cancel takes effect at once
			// instead of waiting in the queue behind the job it cancels.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels a loader or expander that is
				// still pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still queued for the worker thread, where onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
