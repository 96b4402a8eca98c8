package com.MelteRex.Songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread. Each
 * step's status is stored in shared preferences, so other components can query it through the
 * static getters, and results go out as local broadcasts.
 */
public class Audio528206_PlaylistManager extends IntentService {

    // Constants
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * getActionPrefix() only returns a literal, so these static initializers can call it.
     * ACTION_CANCEL is handled in onStartCommand, not in onHandleIntent.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME = "com.MelteRex.Songs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.MelteRex.Songs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.MelteRex.Songs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MelteRex.Songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.MelteRex.Songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.MelteRex.Songs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.MelteRex.Songs.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MelteRex.Songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.MelteRex.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * setStatus writes the status to this preferences file and getStatus reads it back, so both
     * must use the same name.
     */
    private static final String SHARED_PREFS_FILENAME = "com.MelteRex.Songs.Audio528206.PlaylistManager";
    public static final String SHARED_PREF_NAME_STATUS = "STATUS";

    // Members
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Written on the main thread and read on the worker thread. Once set it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * broadcastError copies this value into EXTRA_STATUS, so setStatus must run before
     * broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance but not the process. It is replaced after a
     * successful load or expand, or through setLastPlaylist.
     */
    private static Playlist lastPlaylist;

    public static String getActionPrefix() {
        return "com.MelteRex.Songs.Audio528206.PlaylistManager.";
    }

    public Audio528206_PlaylistManager() {
        super("Audio528206_PlaylistManager");
    }

    static boolean isLoadingOrExpanding(ContextWrapper callingActivity) {
        PlaylistStatus status = getStatus(callingActivity);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper callingActivity) {
        return getStatus(callingActivity) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper callingActivity) {
        PlaylistStatus status = getStatus(callingActivity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN if nothing has been stored yet. valueOf throws if the stored string is not a
     * PlaylistStatus name, so renaming a constant breaks values already on disk.
     */
    static PlaylistStatus getStatus(ContextWrapper callingActivity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = callingActivity.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREF_NAME_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get an instance of the broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING this field holds the loader created by savePlaylist, so it is left alone
        // and the save is not marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    static Intent createLoadIntent(Context context, String loadFilename) {

        // Load the playlist from the given filename, whatever its age
        // (overwrites the previous playlist in memory).

        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio528206_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, loadFilename);
        // Zero turns off the age check in loadPlaylist. Without this extra, onHandleIntent would
        // fall back to one day.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Load a playlist from a given filename.
     *
     * @param loadFilename The name of the file to load the playlist from.
     * @param maxAgeMillis Consider the playlist not loaded if it was saved more than maxAgeMillis
     *                     milliseconds ago, or has a future date.  If this value is zero or
     *                     negative, don't consider the date.
     *
     * @return The loaded playlist, if loading succeeded; otherwise null.
     */
    private Playlist loadPlaylist(String loadFilename, long maxAgeMillis) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Example with maxAgeMillis = 86,400,000 (one day): a file saved 2 h ago gives
                // ageMillis 7,200,000 and loads; one saved 25 h ago gives 90,000,000 and becomes
                // STALE.
                long timeNowMillis = System.currentTimeMillis();
                playlistLoader.load(this, loadFilename);
                // If the header read is cancelled, null is returned and the status is left as the
                // caller set it; if it fails, the status is ERROR_LOADING.
                if (! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {

                    // Check the file date against the given max. age, if specified
                    // (maxAgeMillis <= 0 skips the check)
                    boolean ignoreFile = false;
                    long ageMillis = timeNowMillis - playlistLoader.savedTimeMillis;
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        // File has an old date or an invalid (future) date
                        ignoreFile = true;
                        setStatus(PlaylistStatus.STALE);
                    }

                    if (! ignoreFile) {
                        // lastPlaylist is not set here; onHandleIntent sets it, and only after its
                        // cancel check.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }

                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;

    }

    /**
     * Expand the last loaded playlist with the given track arrays and broadcast the result.
     *
     * @param expandFilename     The name of the file to save the playlist to after expanding.
     * @param saveAfterExpanding If true, save the playlist to file on completion; otherwise don't.
     */
    private void expandAndBroadcastPlaylist(int trackFilesArrayId, int trackTitlesArrayId,
                                            int trackDescriptionsArrayId, int trackTypesArrayId,
                                            String expandFilename, boolean saveAfterExpanding)
    {
        Resources resources;
        Playlist playlist = null;

        // Set first, so isExpanding() is true for the whole run. Every exit path below overwrites
        // it.
        setStatus(PlaylistStatus.EXPANDING);

        // A local copy, so the checks and the expander all use one playlist even if
        // setLastPlaylist runs in the meantime.
        Playlist loadedPlaylist = lastPlaylist;
        if (loadedPlaylist == null) {
            // Nothing to expand
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        String playlistId = loadedPlaylist.id;

        // This only catches a cancel that arrived before expanding starts. A later one shows up
        // through playlistExpander.isCancelled() below.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
            return;
        } else {
            resources = getResources();
            if (resources != null) {
                // Expand the loaded playlist
                playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                if (playlistExpander != null) {
                    // An id of 0, the default for a missing extra, is no valid resource, so
                    // getStringArray throws Resources.NotFoundException.
                    String[] fileNamesArray = resources.getStringArray(trackFilesArrayId);
                    String[] titlesArray = resources.getStringArray(trackTitlesArrayId);
                    String[] descriptionsArray = resources.getStringArray(trackDescriptionsArrayId);
                    String[] trackTypesArray = resources.getStringArray(trackTypesArrayId);
                    // The current track, position, repeat and shuffle modes carry over into the
                    // expanded playlist.
                    playlistExpander.currentTrack = loadedPlaylist.currentTrack;
                    playlistExpander.repeatMode = loadedPlaylist.repeatMode;
                    playlistExpander.currentPosition = loadedPlaylist.currentPosition;
                    playlistExpander.shuffleMode = loadedPlaylist.shuffleMode;
                    playlist = playlistExpander.addTracks(fileNamesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                }
            }
        }

        if (playlistExpander != null && playlistExpander.isCancelled()) {
            // User cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        }
        else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(loadedPlaylist);

            // Broadcast an intent saying that the playlist has been expanded
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast, so receivers calling getLastPlaylist() get the
            // expanded playlist.
            lastPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);

            if (saveAfterExpanding) {
                savePlaylist(playlist, expandFilename);
            }
        } else {
            // Expanding failed
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    /**
     * Save the current playlist to the given filename.
     *
     * @param savePlaylist   The playlist to save.
     * @param saveFilename   The name of the file to save the playlist to.
     */
    private void savePlaylist(Playlist savePlaylist, String saveFilename) {
        // Null or empty input is reported as ERROR_SAVING. A null filename is simply left out of
        // the broadcast.
        if (savePlaylist == null || saveFilename == null || "".equals(saveFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This reuses the playlistLoader field and replaces any loader left from an earlier
            // load. onDestroy's SAVING check depends on this.
            playlistLoader = new Playlist.PlaylistLoader(savePlaylist);
            try {
                playlistLoader.save(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast an intent saying that the playlist has been saved.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(saveFilename, null);
            }
        }
    }

    /**
     * Keeps the in-memory copy and the stored copy the same. commit() writes synchronously, so a
     * getStatus() call that follows already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_NAME_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Null arguments add no extra. The status comes from the field, so it reflects the latest
     * setStatus call.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast an intent saying that loading, expanding or saving failed or was cancelled
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day. Zero or a negative value turns off the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (loadFilename == null || "".equals(loadFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFilename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(loadFilename, maxAgeMillis);
                    // A cancel wins over a successful load, and lastPlaylist keeps its old value
                    // then.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        // User cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFilename, null);
                    } else if (loadedPlaylist != null) {
                        // Broadcast an intent saying that the playlist has been loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, loadFilename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Broadcast an intent saying that the playlist was not loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, loadFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            else if (ACTION_EXPAND.equals(action)){

                // Resource IDs of the arrays of tracks, titles etc. to expand the playlist with
                final int trackFilesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int trackTitlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int trackDescriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String expandFilename = intent.getStringExtra(EXTRA_FILENAME);

                // An empty filename turns off saving. A null one does not, and savePlaylist then
                // reports ERROR_SAVING.
                boolean saveAfterExpanding = ! "".equals(expandFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                expandAndBroadcastPlaylist(trackFilesArrayId, trackTitlesArrayId, trackDescriptionsArrayId,
                        trackTypesArrayId, expandFilename, saveAfterExpanding);
            }

            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets this again, or replaces it with ERROR_SAVING if lastPlaylist
                // or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, unlike onHandleIntent(), so a cancel request takes effect
        // while another intent is still being handled; hence the volatile `cancelled` flag.

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Marks the running loader and expander as cancelled, so the handler on the worker
                // thread can notice without waiting.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Queued intents still waiting are dropped when the service stops, and onDestroy
                // cancels once more.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, but it matches no branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
