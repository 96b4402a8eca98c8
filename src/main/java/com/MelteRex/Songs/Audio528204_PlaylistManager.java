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
 * An {@link IntentService} subclass for handling asynchronous tasks in
 * a service on a separate handler thread.
 * 
 * This class can handle four kinds of intents:
 * [1] Intents for loading a playlist asynchronously, 
 * [2] Intents for asynchronously converting a compact playlist definition to a playlist containing specific tracks,
 * [3] Intents for saving the current playlist, and
 * [4] Intents for cancelling an asynchronous operation.  These intents should have
 * the action {@link #ACTION_LOAD}, {@link #ACTION_EXPAND}, {@link #ACTION_SAVE} and {@link #ACTION_CANCEL},
 * respectively.
 * 
 */

public class Audio528204_PlaylistManager extends IntentService {
	/**
	 * The current playlist loaded by this object or a null reference.
	 */
	private static Playlist currentPlaylist = null;

	/*
	 * Parameters used in Intents sent to or received from callers.
	 */
	static final String EXTRA_FILENAME = "com.MelteRex.Songs.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.MelteRex.Songs.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.MelteRex.Songs.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MelteRex.Songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.MelteRex.Songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MelteRex.Songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.MelteRex.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.MelteRex.Songs.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.MelteRex.Songs.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The broadcast manager is used to broadcast messages to callers about successful and unsuccessful completion of asynchronous tasks.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * A playlist store, for reading playlists from storage and writing them to it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * 	A playlist expander, for converting a compact playlist definition
	 *  into a playlist of specific tracks.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Status of the current playlist; this status is shared
	 * in a user preference so it can be consulted from outside
	 * the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * True if cancellation of the current task has been requested; otherwise, false.
	 */
	private volatile boolean cancelled; 

	/**
	 * Max age 0 turns off the age check in loadPlaylist, so intents built here load a file of any
	 * age instead of using the one-day default.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		// Create an intent to load a playlist.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio528204_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough; every other outcome returns
	 * null. For example, a file saved 25 hours ago with a one-day limit has an age of 90,000,000
	 * ms, which is above 86,400,000, so it is STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maximumAgeMilliseconds) {
		// Attempt to load the playlist.
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can cancel the load from the main
		// thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so time spent loading does not count toward
				// the age.
				long millisecondsNow = System.currentTimeMillis();
				loader.load(this, filename);
				// Consult the loader to see whether we should give up
				if (loader.isCancelled() || loader.hasFailed()) {
					// A cancel sets no status here; the caller checks loader.isCancelled() itself.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Check whether the file is up to date.
				long age = millisecondsNow - loader.savedTimeMillis;
				// A maximum of zero or less accepts any age. A negative age means the save time is
				// later than now, and it is treated as stale.
				if (maximumAgeMilliseconds > 0 && (age < 0 || age > maximumAgeMilliseconds)) {
					// The playlist file is not up to date.
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// Build the playlist from the loaded data.
					playlist = loader.readPlaylist(this);
					// Consider the playlist current and notify the audio service.
					setStatus(PlaylistStatus.FRESH);
					// Runs on the service's worker thread, not the main thread.
					AudioService.onPlaylistLoaded(playlist);
				 }
			} 
			catch (final FileNotFoundException e) {
				// The playlist file does not exist.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				// Unable to read the playlist file.
				e.printStackTrace();
				// FileNotFoundException is a subclass of IOException, so it must stay caught first
				// to keep NOT_FOUND distinct from ERROR_LOADING.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the value setStatus writes; the preferences file name and the key must match those in
	 * setStatus.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// The default status value is UNKNOWN, which would not be
		// found in the shared preferences file.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The service shares its status in a single user preference
		// named "STATUS".
		SharedPreferences preferences =
			context.getSharedPreferences("com.MelteRex.Songs.Audio528204.PlaylistManager", MODE_PRIVATE);
		// A missing key yields UNKNOWN, so callers see UNKNOWN until the first setStatus.
		if (preferences != null && preferences.contains("STATUS")) {
			// Get the name of the stored status constant.
			String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()); 
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant, so renaming a constant breaks reading values stored
			// earlier.
			result = PlaylistStatus.valueOf(name);
		} 
		return result;
	}

	/**
	 * Every action and broadcast name is built from this prefix, so changing it changes what
	 * receivers must register for. It can be used in the initializers of the constants declared at
	 * the end of the class.
	 */
	public static String getActionPrefix() {
		return "com.MelteRex.Songs.Audio528204.PlaylistManager.";
	}

	/**
	 * Static, so the playlist outlives a single service instance and is shared with callers in the
	 * same process.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted status, so they work from outside the service and report the last
	 * committed value.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * IntentService gives this name to its worker thread.
	 */
	public Audio528204_PlaylistManager() {
		super("Audio528204_PlaylistManager");
	}

	@Override
	public void onCreate() {
		// Set here so it exists before any intent reaches onHandleIntent.
		super.onCreate();
		// Initialize the broadcast manager for sending completion 
		// notifications to parts of the application that are
		// in the main thread.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save in progress is not cancelled, because during SAVING the loader holds the playlist
	 * being written.
	 */
	@Override
	public void onDestroy() {
		// If loading the playlist from a disk file,
		// cancel loading the file.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// If expanding a playlist, cancel expansion.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    /**
     * IntentService runs this on one worker thread, one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
    		String filename = null;
    		long maximumAge = 0;
    		
            if (ACTION_LOAD.equals(action)) {
        		// When the extra is absent, the maximum age is 24 * 3600 * 1000 = 86,400,000 ms,
        		// one day.
        		setStatus(PlaylistStatus.LOADING);
        		
        		// The intent may specify the name of the file to load.
        		filename = intent.getStringExtra(EXTRA_FILENAME);
        		
        		// The intent may specify the maximum age of a file to load,
        		// in milliseconds; one day by default.
        		maximumAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
                
        		// Attempt to load the playlist.
        		boolean success = filename != null && !("").equals(filename);
        		// A null or empty filename skips loading and reports ERROR_LOADING.
        		if (success) {
        			Playlist playlist = loadPlaylist(filename, maximumAge);
				
					// Check whether the user has requested cancellation.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// A cancel request takes precedence even if a playlist was built.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					// Otherwise, return the result of the attempt.
					else if (playlist != null) {
						// Create an intent for broadcasting the playlist.
						Intent messageIntent = new Intent();
						// Load the intent's action and category.
						messageIntent.setAction(PLAYLIST_LOADED);
						// LocalBroadcastManager delivers an intent only to filters that
						// contain all of its categories, so receivers must include
						// CATEGORY_DEFAULT.
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Save the playlist for later access.
						currentPlaylist = playlist;
						// Specify how the caller can find the playlist.
						messageIntent.putExtra(EXTRA_FILENAME, filename);
						messageIntent.putExtra(EXTRA_PLAYLIST_ID,  playlist.id);
						// currentPlaylist is assigned before sending, so a receiver reading
						// getCurrentPlaylist() gets this playlist; the ID lets it confirm
						// which one it has.
						broadcastManager.sendBroadcast(messageIntent);
					} 
			        else {
						// Create an intent for broadcasting a failure message.
						Intent messageIntent = new Intent();
						// Load the intent's action.
						messageIntent.setAction(PLAYLIST_NOT_LOADED);
						// Add the type of filter.
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Specify the playlist status and file name.
						messageIntent.putExtra(EXTRA_STATUS, status.name());
						// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing was loaded.
						messageIntent.putExtra(EXTRA_FILENAME, filename);
						// Send the message.
						broadcastManager.sendBroadcast(messageIntent);
			        }
        		}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
        	}
        	else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		
        		// Find a compact playlist.
        		Playlist usedPlaylist = currentPlaylist;
        		Playlist expandedPlaylist = null;
        		// Expansion works on the playlist last loaded or expanded; without one it reports
        		// ERROR_EXPANDING with no filename or ID.
        		if (usedPlaylist != null) {
        			// Captured now for the error broadcasts below.
        			String playlistID = usedPlaylist.id;
        			// The resource ID of the file names.
        			int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			// The resource ID of the track titles.
          			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          			// The resource ID of the track descriptions.
          			int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          			// The resource ID of the track types.
          			int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          			// The name of the playlist file in storage (optional).
          			filename = intent.getStringExtra(EXTRA_FILENAME);
          			// A flag specifying whether the playlist should be saved to storage
          			// after it has been expanded.
          			boolean saveAfterExpanding = (!("").equals(filename) &&
          				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          			
        			// Check whether the user has requested cancellation.
        			if (cancelled) {
						// Cancellation is seen before expansion starts, so no expander is created.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, usedPlaylist.id);
						return;
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in a field so onStartCommand can call cancel() while expand
							// runs.
							expander = new Playlist.PlaylistExpander(usedPlaylist.id, usedPlaylist.title);
							if (expander != null) {
								// All four resource ID extras are required. Their default of 0 is
								// not a valid resource ID, and getStringArray throws
								// Resources.NotFoundException for it.
								String[] names = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] types = resources.getStringArray(trackTypesResID);
								// Copy the compact playlist's details to the expander.
								expander.description = usedPlaylist.description;
								expander.source = usedPlaylist.source;
								expander.creator = usedPlaylist.creator;
								expander.image = usedPlaylist.image;
								
								// expand may stop early when cancelled; the result is checked
								// below.
								expandedPlaylist = expander.addTracks(names, titles, descriptions, types).build();
							}
						}
					}
									
					// Make sure the user hasn't clicked the cancel button.
					if (expander != null && expander.isCancelled()) {
						// Cancellation during expansion is reported even if a playlist was built.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Notify the audio service.
						AudioService.onPlaylistExpanded(usedPlaylist);
						
						// Return the expanded playlist to the caller.
						// Create an intent for broadcasting the expanded playlist.
						Intent messageIntent = new Intent();
						// Load the intent's action.
						messageIntent.setAction(PLAYLIST_EXPANDED);
						// Add the type of filter.
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Specify that the current playlist has been expanded. 
						currentPlaylist = expandedPlaylist;
						// currentPlaylist is replaced before the broadcast, so a later
						// ACTION_SAVE writes the expanded playlist.
						messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						// Send the message.
						broadcastManager.sendBroadcast(messageIntent);
						
						// Save the current playlist if necessary.
						if (saveAfterExpanding) {
							// Moves the status on from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING. A null filename passes the flag test above but is
							// rejected here with ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						// Expansion failed.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					// There is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Find the name of the playlist file.
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Save the playlist to storage.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
    }
    
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while the worker is still busy with an earlier intent. stopSelf() without a start ID
	 * stops the service even with intents still queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = (intent != null) ? intent.getAction() : "";
		// If the user wants to cancel an asynchronous
		// activity that he requested, cancel it.
		if (intent != null && ACTION_CANCEL.equals(action)) {
			// Make a note of this event for the rest of the program 
			// to see.
			cancelled = true;
			
			// If loading the playlist from a disk file, 
			// cancel loading the file.
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			// If expanding a playlist, cancel expansion.
			if (expander != null)
				expander.cancel();
			// Stop ourselves.
			stopSelf();
		}
		// Let the superclass handle the intent as usual.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Requires a non-null playlist and a non-empty filename; anything else, or an IOException,
	 * ends in ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
      	// Attempt to save the playlist.
		boolean success = playlist != null && filename != null && !("").equals(filename);
		if (success) {
			// loader is replaced with a saving store; onDestroy checks for SAVING so it does not
			// cancel it.
			setStatus(PlaylistStatus.SAVING);
			// Create a store that can save the playlist.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Create an intent for broadcasting the success.
				Intent messageIntent = new Intent();
				// Specify the action, category and file name.
				messageIntent.setAction(PLAYLIST_SAVED);
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				messageIntent.putExtra(EXTRA_FILENAME, filename);
				// Send the message.
				broadcastManager.sendBroadcast(messageIntent);
				// Returning here skips the error path below.
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached on invalid arguments or on an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the shared preference together. commit() writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Get a handle to the shared user preferences.
		SharedPreferences preferences = getSharedPreferences("com.MelteRex.Songs.Audio528204.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				// Record the status.
				editor.putString("STATUS", status.name());
				// Save the changes.
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS is read from the field at send time, so callers set the status first.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		// Create an intent for broadcasting the failure.
		Intent messageIntent = new Intent();
		// Load the intent's action.
		messageIntent.setAction(ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Send the current status and, if known, the file name and playlist ID.
		messageIntent.putExtra(EXTRA_STATUS, status.name());
		// The filename and playlist ID are added only when known; receivers must handle their
		// absence.
		if (filename != null)
			messageIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		// Send the message.
		broadcastManager.sendBroadcast(messageIntent);
	}
	
	/**
	 * Intent saying to load the names of mp3 tracks, and related information, 
	 * from a playlist saved in a file in internal storage.
	 * 
	 * Required extra parameters: EXTRA_FILENAME
	 * Optional extra parameters: EXTRA_MAX_AGE_MILLISECS
	 */
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Intent saying to load the names of mp3 tracks, and related information, 
	 * from a playlist expanded from a compact playlist definition.
	 * 
	 * Required extra parameters: EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID
	 * Optional extra parameters: EXTRA_FILENAME, EXTRA_SAVE_AFTER_EXPANDING
	 */
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Intent saying to save the detailed playlist that the service
	 * has most recently loaded or expanded to a file in permanent
	 * storage.  Requires EXTRA_FILENAME.
	 */
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	/**
	 * Intent saying to cancel loading, expanding, or saving a playlist.
	 */
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Calling activities register to receive this message in order to be notified 
	 * after the service successfully loads a playlist.
	 */
	static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Calling activities register to receive this message in order to be notified 
	 * if the service has expanded a compact playlist definition into specific track information.
	 */
	static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Calling activities register to receive this message in order to be notified 
	 * after the service has successfully saved the current playlist.
	 */
	static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Calling activities register to receive this message in order to be notified 
	 * after the service has attempted to load a playlist but has been unsuccessful.
	 */
	static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Calling activities register to receive this message from the service 
	 * when it encounters an error or a cancellation while attempting some 
	 * asynchronous task.
	 */
	static final String ERROR = getActionPrefix() + "broadcast.ERROR";
}
