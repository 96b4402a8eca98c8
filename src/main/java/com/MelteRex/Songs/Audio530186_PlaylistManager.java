/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts whose actions share INTENT_ACTION_PREFIX. A LOAD request reads
 * a saved playlist and keeps it only if it is recent enough. An EXPAND request builds a larger
 * playlist from the current one plus string-array resources and may then save it. A SAVE request
 * writes the current playlist. Each phase is written as a PlaylistStatus name to private
 * SharedPreferences so the static is* helpers can query it, the static currentPlaylist is replaced
 * after a successful load or expand, and CANCEL is acted on in onStartCommand through the volatile
 * fields the worker checks.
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

public class Audio530186_PlaylistManager extends IntentService {
    /**
     * Replaced by each load and save; volatile because onStartCommand and onDestroy read and
     * cancel it on the main thread while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and not cleared anywhere in this class, so later LOAD and EXPAND
     * requests on the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Action names are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE",
     * "action.CANCEL" or "broadcast.*"; getActionPrefix exposes it so receivers can build matching
     * filters.
     */
    private static final String INTENT_ACTION_PREFIX =
            "com.MelteRex.Songs.Audio530186.PlaylistManager.";
    // Extras use a prefix without the audio id
    private static final String EXTRA_PREFIX =
            "com.MelteRex.Songs.PlaylistManager.extra.";
    /**
     * This preferences file holds a single key, "STATUS", written by updateStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME =
            "com.MelteRex.Songs.Audio530186.PlaylistManager";

    /**
     * Static so it survives between service instances; EXPAND and SAVE read it, and a successful
     * LOAD or EXPAND overwrites it.
     */
    private static Playlist currentPlaylist;

    public Audio530186_PlaylistManager() {
        super("Audio530186_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so any saved copy is accepted;
     * intents built without this extra get one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(INTENT_ACTION_PREFIX + "action.LOAD", null, context, Audio530186_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only after setting FRESH; otherwise returns null with status STALE,
     * ERROR_LOADING or NOT_FOUND, or still LOADING when the loader was cancelled, which
     * onHandleIntent then turns into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        try {
            if (loader != null) {
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The timestamp is taken before load, so load time is not counted in the age.
                    long age = timestamp - loader.savedTimeMillis;

                    // With maxAge one day (86,400,000 ms), a copy saved 2 hours earlier has age
                    // 7,200,000 and is FRESH, while one saved 2 days earlier is STALE. A negative
                    // age, meaning the save time is ahead of the clock, is STALE unless maxAge is
                    // 0 or less.
                    if (maxAgeMillisecs <= 0 || (0 <= age && age <= maxAgeMillisecs)) {
                        playlist = loader.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException noFileEx) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus foundStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException unless the stored string is the name of a
            // PlaylistStatus constant.
            foundStatus = PlaylistStatus.valueOf(statusString);
        }

        return foundStatus;
    }

    public static String getActionPrefix() {
        return INTENT_ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist= playlist;
    }

    /**
     * Ends in either SAVED with a PLAYLIST_SAVED broadcast or ERROR_SAVING with an ERROR
     * broadcast; a null playlist, or a null or empty filename, goes straight to the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            try {
                if (loader != null) {
                    loader.save(this, filename);
                    success = true;
                    updateStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    localBroadcastManager.sendBroadcast(intent);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached both when the inputs were rejected and when save threw an IOException.
        if (!success) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this returns the new
     * value; the field copy feeds the STATUS extra in broadcastError and PLAYLIST_NOT_LOADED.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so each caller sets the specific error
     * status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Like isExpanding, this reads the persisted status, so it reflects the last phase written
     * even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a write in progress is left to
        // finish when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService delivers intents here one at a time on its worker thread, so a LOAD, EXPAND or
     * SAVE queued behind another waits for it to finish.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist playlist;

        if (intent != null) {
            String action = intent.getAction();

            if ((INTENT_ACTION_PREFIX + "action.LOAD").equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // An empty filename is treated as missing and reported as ERROR_LOADING with an
                // ERROR broadcast.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a cancel overrides even a
                    // playlist that loadPlaylist already marked FRESH.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING; the STATUS extra tells
                        // receivers which one.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                        broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ((INTENT_ACTION_PREFIX + "action.EXPAND").equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Taken as a local copy because currentPlaylist is static and can be replaced by
                // other callers while the expansion runs.
                Playlist preExpandedPlaylist = currentPlaylist;

                if (preExpandedPlaylist != null) {
                    String preExpandedPlaylistId = preExpandedPlaylist.id;
                    playlist = null;
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A null filename passes this check, so with the boolean extra set,
                    // savePlaylist still runs and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));

                    // A CANCEL already seen by onStartCommand stops the request here before any
                    // resources are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, preExpandedPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(preExpandedPlaylist.id, preExpandedPlaylist.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = preExpandedPlaylist.description;
                                expander.artwork = preExpandedPlaylist.artwork;
                                expander.artist = preExpandedPlaylist.artist;
                                expander.genre = preExpandedPlaylist.genre;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander can be cancelled from onStartCommand or onDestroy while
                    // addTracks and build run, so its state is checked after building.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, preExpandedPlaylistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(preExpandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        // Saving happens only after the EXPANDED broadcast has gone out and
                        // currentPlaylist has been replaced, so receivers learn of the expansion
                        // even if the save then fails.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, preExpandedPlaylistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((INTENT_ACTION_PREFIX + "action.SAVE").equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is reached in the queue,
                // which may be the result of an earlier LOAD or EXPAND.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            } else if ((INTENT_ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, whereas
        // onHandleIntent would see CANCEL only after the current work finished. The intent is
        // still passed to super, where onHandleIntent does nothing with it.
        if (intent != null && (INTENT_ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
