/*
 * Keeps one audio cache map as the current cache, starts downloads into it and stays in step with
 * the loader, saver, updater and file downloader services, which report back only through local
 * broadcasts. Clients reach it by binding, through the AudioCacheController methods, or by start
 * commands handled in onStartCommand. Four inner receivers, registered in onCreate, update item
 * statuses, the pending key set and the active download count; when that count reaches zero a
 * changed cache is saved and the service leaves the foreground. A static map from file name to
 * cache map hands maps to and from the loader and saver. The lastChangeTime, lastSaveTime and
 * saveStartTime fields decide whether a save is needed.
 */
package com.MelteRex.Songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance and call the controller and cache
 * methods directly; started clients send actions to onStartCommand. Both paths end in the same
 * download, load, save and switch logic, all driven by broadcasts on the main thread.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheController
{
    /**
     * The cache counts as changed when lastChangeTime is later than lastSaveTime. Status changes
     * and loads move the first; SAVED from the saver moves the second to the time that save started.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set by startSaving just before the saver starts, and copied into lastSaveTime when SAVED
     * arrives. Example: a change at 100, a save started at 200, another change at 250 and SAVED at
     * 300 leave lastSaveTime at 200, so 250 > 200 and hasChanges still reports the change made
     * during the save.
     */
    private long saveStartTime;
    /**
     * Keys whose downloads belong to the current cache. It is null rather than empty once the last
     * key goes, so every reader checks for null or goes through isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so every instance and the loader and saver services see the same registry through
     * getCache and putCache; it is created on first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file the current map belongs to; empty until the first switch. It travels
     * with each download and cancel request so the downloader receiver can tell whether a report
     * is for this cache.
     */
    private String currentFile = "";
    /**
     * Name of the save in flight. startSaving ignores a second request for the same name, and the
     * saver receiver acts only on reports whose name matches, then clears it.
     */
    private String savingFile;
    /**
     * Name of the load in flight. loadCache ignores a second request for the same name, and loader
     * reports for other names are mostly ignored.
     */
    private String loadingFile;
    /**
     * A non-empty value is loaded once the running save ends, by any of its three outcomes;
     * loadCache and the LOADED handler clear it when they reach that name.
     */
    private String queuedFile = "";
    /**
     * When set, gets each status change after the broadcast has gone out; null skips it.
     */
    private StatusListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started by download() that have not yet ended. While above zero the service runs
     * in the foreground; each end report lowers it and it is clamped at zero so surplus reports
     * cannot push it negative.
     */
    private int activeDownloads;
    /**
     * Given to each map this service adopts, so deletions done inside a map reach clients as
     * DELETED on success or as an ERROR carrying the unable_to_delete_file text and the path.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener()
            {
                @Override
                public final void onDeleted(String key, String path,
                                            boolean success)
                {
                    if (success)
                    {
                        sendDeleted(key, path);
                    }
                    else
                    {
                        sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
    /**
     * Built by the field initializer before onCreate runs; onCreate keeps it unless it is null or
     * AudioCacheMap.EMPTY. setCurrent and the merge path replace it, and onDestroy sets it to
     * null, which the public accessors handle.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Attached as statusListener to each map that becomes current. Any status change stamps
     * lastChangeTime, which makes hasChanges true until a later save has started after it.
     */
    private StatusListener broadcastListener =
            new StatusListener()
            {
                @Override
                public final void onStatusChanged(String key, CacheItem.CacheStatus status)
                {
                    // Stamped before broadcasting, so a receiver that reacts to the broadcast by
                    // asking for a save with ONLY_IF_CHANGED already sees the change.
                    lastChangeTime = System.currentTimeMillis();

                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.MelteRex.Songs.AudioCache.broadcast.STATUS_CHANGE");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.MelteRex.Songs.extra.STATUS", status.name());
                    statusIntent.putExtra("com.MelteRex.Songs.extra.FILE", key);
                    broadcastManager.sendBroadcast(statusIntent);

                    if (listener != null)
                    {
                        // The optional listener is called after the local broadcast has gone out.
                        listener.onStatusChanged(key, status);
                    }
                }
            };
    /**
     * Set in onCreate; every send method and receiver uses it, so none of them can run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Handles AudioCacheLoader results. A plain load, started by loadCache, and a merge-and-delete
     * load, started by mergeCacheFile, are told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.MelteRex.Songs.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String file = intent.getStringExtra("com.MelteRex.Songs.extra.FILENAME");

                // Reports without a file name are dropped, since there is no load to match them
                // to.
                if (file != null && file.length() > 0)
                {
                    if (intent.getBooleanExtra("com.MelteRex.Songs.extra.MERGE_AND_DELETE", false))
                    {
                        // Merging the cache with the current one and deleting the
                        // file.

                        boolean success = false;

                        // A merge request for the current file itself does nothing and sends no
                        // LOADED.
                        if (!file.equals(currentFile))
                        {
                            // Reads whatever map is registered under the merged file's name;
                            // without one the merge ends with no broadcast and no not-found flag.
                            AudioCacheMap map = getCache(file);

                            if (map != null)
                            {
                                map.deleteListener = deleteListener;
                                map.statusListener = broadcastListener;

                                // The loaded map takes in the current items and then becomes
                                // current, registered under currentFile, so the next save of the
                                // current file writes both sets of items.
                                if (map != cache && cache != null)
                                {
                                    map.merge(cache);
                                }

                                cache = map;

                                putCache(currentFile, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file is deleted on a background task whose
                                // result is not used.
                                File cacheFile = getFileStreamPath(file);
                                final String oldPath = cacheFile.getAbsolutePath();

                                if (cacheFile.exists())
                                {
                                    new FileDeleter(new FileDeleter.DeleteCallback()
                                    {
                                        @Override
                                        public final void onFinished(boolean success)
                                        {
                                        }
                                    }).execute(oldPath);
                                }

                                // Flagging the name keeps mergeCacheFile from asking for this file
                                // again, whether or not the background delete succeeds.
                                setNotFound(AudioCacheService.this, file);

                                if (cacheMaps != null)
                                {
                                    // Drops the map under the old name, since its items now live
                                    // under currentFile.
                                    cacheMaps.remove(file);
                                }

                                success = true;
                            }
                        }

                        if (success)
                        {
                            // Marks the merged map as changed so the next saveIfChanged writes it
                            // out.
                            lastChangeTime = System.currentTimeMillis();

                            sendLoaded(file);
                        }
                    }
                    else if (file.equals(currentFile))
                    {
                        // getCache returns the map registered under this name; when it differs
                        // from cache, the items gathered during the load are merged into it and it
                        // becomes current, and when it is the same map nothing is merged.
                        setCurrent(file, true);

                        if (file.equals(queuedFile))
                        {
                            queuedFile = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        sendLoaded(file);

                        loadingFile = "";
                    }
                    else if (file.equals(loadingFile))
                    {
                        loadingFile = "";
                    }
                }
            }
            else if ("com.MelteRex.Songs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("com.MelteRex.Songs.extra.FILENAME");

                // A cancel counts only for the load in flight; stale reports for other names are
                // ignored.
                if (file != null && file.equals(loadingFile))
                {
                    sendCancelled(file);

                    loadingFile = "";
                }
            }
            else if ("com.MelteRex.Songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String file = intent.getStringExtra("com.MelteRex.Songs.extra.FILENAME");

                // In merge mode a missing file is flagged so it is never requested again, and
                // clients hear nothing; a missing file on a plain load becomes a generic ERROR.
                if (intent.getBooleanExtra("com.MelteRex.Songs.extra.MERGE_AND_DELETE", false))
                {
                    setNotFound(AudioCacheService.this, file);
                }
                else
                {
                    if (file != null && file.equals(loadingFile))
                    {
                        sendError();

                        loadingFile = "";
                    }
                }
            }
            else if ("com.MelteRex.Songs.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("com.MelteRex.Songs.extra.FILENAME");

                // Merge-mode errors are silent and leave no flag, so a later mergeCacheFile call
                // retries that file.
                if (!intent.getBooleanExtra("com.MelteRex.Songs.extra.MERGE_AND_DELETE", false))
                {
                    if (file != null && file.equals(loadingFile))
                    {
                        sendError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles AudioCacheSaver results. Each of the three outcomes acts only on the save named in
     * savingFile, clears it and then starts any queued load, so a queued load starts only after
     * the running save has ended.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.MelteRex.Songs.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String file = intent.getStringExtra("com.MelteRex.Songs.extra.FILENAME");

                // Reports for a name other than savingFile, such as an earlier save replaced by a
                // newer one, are ignored.
                if (file != null && file.equals(savingFile))
                {
                    // Moving lastSaveTime to the save's start makes hasChanges false until a status
                    // change made after that start.
                    lastSaveTime = saveStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.MelteRex.Songs.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.MelteRex.Songs.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Clearing the name lets startSaving accept a new save of the same file.
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        // loadCache clears queuedFile itself; the assignment below covers the case
                        // where loadCache skipped it because that name was already loading.
                        loadCache(queuedFile);

                        queuedFile = "";
                    }
                }
            }
            else if ("com.MelteRex.Songs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("com.MelteRex.Songs.extra.FILENAME");

                if (file != null && file.equals(savingFile))
                {
                    sendCancelled(file);

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadCache(queuedFile);

                        queuedFile = "";
                    }
                }
            }
            else if ("com.MelteRex.Songs.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("com.MelteRex.Songs.extra.FILENAME");

                if (file != null && file.equals(savingFile))
                {
                    sendError();

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadCache(queuedFile);

                        queuedFile = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles AudioCacheUpdater results. The updater records downloads into cache files other than
     * the current one; the downloader receiver starts it, and these reports settle the pending set
     * and active count for keys that were pending here.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.MelteRex.Songs.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // Autoplay if requested.

                String key = intent.getStringExtra("com.MelteRex.Songs.extra.KEY");

                // An empty key cannot be matched to a pending download, so the report is dropped.
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.MelteRex.Songs.extra.PATH");

                    if (intent.getBooleanExtra("com.MelteRex.Songs.extra.AUTOPLAY", false))
                    {
                        // The autoplay request is read from the updater's broadcast; a cancelled
                        // PendingIntent is ignored so the rest of the handling still runs.
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.MelteRex.Songs.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignore)
                            {

                            }
                        }
                    }

                    // isPending returned true, so pendingDownloads is not null in this branch.
                    // Example: with one download active the count goes from 1 to 0, a changed
                    // cache is saved and the foreground notification is removed.
                    if (isPending(key))
                    {
                        // The download is still pending for the current cache.

                        // Remove it from pending and send downloaded.

                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }

                        sendDownloaded(key, path);

                        // Update active count.

                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // A key that is not pending only gets the DOWNLOADED broadcast; the active
                        // count stays as it is.
                        sendDownloaded(key, path);
                    }
                }
            }
            else if ("com.MelteRex.Songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Not updated.

                String key = intent.getStringExtra("com.MelteRex.Songs.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    // Unlike SAVED, a cancel or error from the updater sends nothing to clients;
                    // it only settles the pending set and count.
                    if (isPending(key))
                    {
                        // The download is still pending for the current cache.

                        if (pendingDownloads != null)
                        {
                            // Remove it from pending.

                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // Update active count.

                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.MelteRex.Songs.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Not updated.

                String key = intent.getStringExtra("com.MelteRex.Songs.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        // The download is still pending for the current cache.

                        if (pendingDownloads != null)
                        {
                            // Remove it from pending.

                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // Update active count.

                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles FileDownloader reports. A report is taken for this cache when its
     * AUDIO_CACHE_FILENAME equals currentFile, or when the current map already holds the key.
     * Example: a download started under cache a finishes after a switch to b; unless b holds the
     * key its status is left alone and the result is forwarded to the updater.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Current file? It is possible that is a download for another
            // cache.

            final boolean currentFile;

            String file = intent.getStringExtra("com.MelteRex.Songs.extra.AUDIO_CACHE_FILENAME");

            // This local shadows the field of the same name, so the field is reached through
            // AudioCacheService.this.
            currentFile = file != null && file.equals(AudioCacheService.this.currentFile);

            String action = intent.getAction();

            // Each action string matches exactly one of the following independent if blocks, so at
            // most one of them runs per report.
            if ("com.MelteRex.Songs.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.MelteRex.Songs.extra.FROM_URI");

                if (key != null && key.length() > 0 &&
                        (currentFile || cache.contains(key)))
                {
                    String path = intent.getStringExtra("com.MelteRex.Songs.extra.TO_PATH");

                    // Marking the key pending here covers downloads started by another client, not
                    // only those started by download(); the set ignores a key already added.
                    cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);

                    addPending(key);

                    // Sending the downloading.

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.MelteRex.Songs.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.MelteRex.Songs.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.MelteRex.Songs.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // A DOWNLOADED report can update the current map and also be forwarded to the updater,
            // when the key is in the current map but the report names another cache.
            if ("com.MelteRex.Songs.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                boolean saveLater = false;

                String key = intent.getStringExtra("com.MelteRex.Songs.extra.FROM_URI");

                if (key != null && key.length() > 0)
                {
                    if (currentFile || cache.contains(key))
                    {
                        String path = intent.getStringExtra("com.MelteRex.Songs.extra.TO_PATH");

                        // The file is marked present before the DOWNLOADED status is set.
                        cache.setCached(key, true);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.MelteRex.Songs.extra.AUTOPLAY", false);

                        if (autoplay)
                        {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.MelteRex.Songs.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    // A cancelled autoplay target is ignored so the cache update
                                    // and broadcast still happen.
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignore)
                                {

                                }
                            }
                        }

                        // Read before the key leaves the pending set, since isPending would be
                        // false afterwards.
                        saveLater = currentFile || isPending(key);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(key, path);

                        if (saveLater)
                        {
                            // Only downloads of this cache, or still pending here, lower the
                            // count; reports forwarded from other caches leave it alone.
                            --activeDownloads;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    if (!currentFile)
                    {
                        // The download belongs to another cache: let the updater
                        // record it in that cache.

                        String path = intent.getStringExtra("com.MelteRex.Songs.extra.TO_PATH");

                        // All of the cache name, key and path must be non-empty, since the updater
                        // needs each of them to record the download in the other file.
                        if (file != null && !file.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty())
                        {
                            Intent updateIntent = new Intent("com.MelteRex.Songs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            // Copying the original extras carries AUTOPLAY and AUTOPLAY_INTENT
                            // along; the updater receiver reads those from the updater's SAVED
                            // broadcast.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.MelteRex.Songs.extra.AUDIO_CACHE_FILENAME", file);
                            updateIntent.putExtra("com.MelteRex.Songs.extra.KEY", key);
                            updateIntent.putExtra("com.MelteRex.Songs.extra.PATH", path);

                            // The updater is started as a foreground service.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.MelteRex.Songs.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.MelteRex.Songs.extra.FROM_URI");

                if (key != null && key.length() > 0 &&
                        (currentFile || cache.contains(key)))
                {
                    long progress = intent.getLongExtra("com.MelteRex.Songs.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.MelteRex.Songs.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra("com.MelteRex.Songs.extra.TO_PATH");

                    // Example: "/data/files/song.mp3" gives "song.mp3"; a path without '/' falls
                    // back to '\\', and one with neither separator is shown whole.
                    String fileName = "";

                    if (path != null)
                    {
                        int lastSlash = path.lastIndexOf('/');

                        if (lastSlash < 0)
                        {
                            lastSlash = path.lastIndexOf('\\');
                        }

                        if (lastSlash >= 0)
                        {
                            fileName = path.substring(lastSlash + 1);
                        }
                        else
                        {
                            fileName = path;
                        }
                    }

                    // Both byte counts are cast to int for setProgress, which takes the maximum
                    // first; a missing TOTAL_BYTES extra reads as 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the same id as startForeground in download(), so progress replaces the
                    // foreground notification instead of adding one.
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }
            }

            if ("com.MelteRex.Songs.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.MelteRex.Songs.extra.FROM_URI");

                if (key != null && key.length() > 0 &&
                        (currentFile || cache.contains(key)))
                {
                    // A cancel sends no broadcast of its own; clients learn of it through the
                    // CANCELLED status broadcast from the status listener.
                    cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);

                    boolean decrement = currentFile || isPending(key);

                    if (decrement)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.MelteRex.Songs.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.MelteRex.Songs.extra.FROM_URI");

                if (key != null && key.length() > 0 &&
                        (currentFile || cache.contains(key)))
                {
                    cache.setStatus(key, CacheItem.CacheStatus.ERROR);

                    String message = intent.getStringExtra("com.MelteRex.Songs.extra.ERROR_MESSAGE");

                    // The downloader's message is passed on with the key; without one a generic
                    // ERROR with an empty FILE extra goes out.
                    if (message != null && message.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.MelteRex.Songs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.MelteRex.Songs.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.MelteRex.Songs.extra.FILE", key);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        sendError();
                    }

                    // Same rule as for cancels: only downloads of this cache, or still pending
                    // here, lower the count and may trigger the save.
                    boolean decrement = currentFile || isPending(key);

                    if (decrement)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Example: a change at 500 after a save started at 400 gives true; a save that starts at 600
     * and reports SAVED moves lastSaveTime to 600 and gives false.
     */
    private boolean hasChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A null or empty name is ignored; a null map unregisters the name.
     */
    public static void putCache(String fileName, AudioCacheMap map)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (map != null)
            {
                cacheMaps.put(fileName, map);
            }
            else
            {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, an unset registry or an unknown name.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        AudioCacheMap map = null;

        if (fileName != null && fileName.length() > 0)
        {
            if (cacheMaps != null)
            {
                map = cacheMaps.get(fileName);
            }
        }

        return map;
    }

    /**
     * Sets "notfound_<fileName>" to true in private preferences. mergeCacheFile skips any file
     * with that flag.
     */
    private static void setNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following mergeCacheFile already sees the flag.
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor =
                        preferences.edit();

                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name so the saver can fetch it through getCache, then records
     * savingFile and saveStartTime before starting it. A different name while a save runs replaces
     * savingFile, so the earlier save's report is then ignored.
     */
    private void startSaving(String fileName, AudioCacheMap map)
    {
        if (fileName != null && fileName.length() > 0 && map != null &&
                !fileName.equals(savingFile))
        {
            Intent saverIntent =
                    new Intent(this, AudioCacheSaver.class);

            putCache(fileName, map);

            saverIntent.putExtra("com.MelteRex.Songs.extra.FILENAME", fileName);

            savingFile = fileName;
            saveStartTime = System.currentTimeMillis();

            // The saver is started as a foreground service; its result arrives at the saver
            // receiver.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Saves the current map under currentFile only when hasChanges is true; with no current file
     * startSaving does nothing.
     */
    private void saveIfChanged()
    {
        if (hasChanges())
        {
            startSaving(currentFile, cache);
        }
    }

    /**
     * When no map is registered yet, a new one replaces the current cache and a load is started;
     * with saveCurrent set, it starts with the current items. currentFile is updated in both cases.
     */
    private void setCurrent(String fileName, boolean saveCurrent)
    {
        AudioCacheMap map = getCache(fileName);

        if (map == null)
        {
            // Creating a new cache, holding the current items when saveCurrent is set.

            AudioCacheMap current = cache;
            // The previous map is only read when saveCurrent is set; otherwise its items stay
            // behind in it.
            cache = new AudioCacheMap(deleteListener);
            if (saveCurrent && current != null)
            {
                cache.merge(current);
            }
            cache.statusListener = broadcastListener;

            // Registered before the load starts, so the name maps to this map while the load runs;
            // the LOADED handler then adopts whatever map the name maps to.
            putCache(fileName, cache);

            loadCache(fileName);
        }
        else
        {
            // Assigning the cache.

            map.deleteListener = deleteListener;
            map.statusListener = broadcastListener;

            if (saveCurrent && cache != null && map != cache)
            {
                map.merge(cache);
            }

            cache = map;
        }

        // Set in both branches, after the map is chosen, so loader reports for the new name are
        // recognised as current.
        currentFile = fileName;
    }

    /**
     * Built once and reused, so progress updates only change the text and bar. It uses the
     * audio_cache channel that onCreate creates on Android O and later, and is ongoing and alerts
     * only once.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Always saves the current map, under whatever name is given.
     */
    private void saveCache(String fileName)
    {
        startSaving(fileName, cache);
    }

    /**
     * Starts AudioCacheLoader with startService; the result comes back to the loader receiver. A
     * request for the name already loading is ignored.
     */
    void loadCache(String fileName)
    {
        // Loading a cache file in background.

        if (fileName != null && fileName.length() > 0)
        {
            if (!fileName.equals(this.loadingFile))
            {
                Intent loaderIntent =
                        new Intent(this, AudioCacheLoader.class);

                loaderIntent.putExtra("com.MelteRex.Songs.extra.FILENAME", fileName);

                // Recorded before the loader starts, so a report for this name is matched even if
                // it arrives quickly.
                loadingFile = fileName;

                startService(loaderIntent);

                if (fileName.equals(queuedFile))
                {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * The set is created on first use, since it becomes null again whenever it empties.
     */
    private void addPending(String key)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Safe to call with a null key or a null set; both give false.
     */
    boolean isPending(String key)
    {
        return pendingDownloads != null &&
                key != null &&
                pendingDownloads.contains(key);
    }

    public boolean download(String key)
    {
        // Defaults: no overwrite, no autoplay, no autoplay target.
        return download(key, false, false, null);
    }

    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean started = false;

        // Returns true in three cases: the key is already pending, its file is already present, or
        // a download was started. It returns false for a null or empty key, no current map, or no
        // network.
        if (isPending(key))
        {
            // Download is pending.

            started = true;
        }
        else
        {
            if (cache != null)
            {
                if (key != null && key.length() > 0)
                {
                    // overwrite only skips the cache check; the request sent to FileDownloader
                    // further down carries OVERWRITE false whatever was passed. Example: overwrite
                    // false with the key cached gives inCache true, then the file check decides.
                    boolean inCache = !overwrite && cache.isCached(key);
                    String path = null;

                    if (inCache)
                    {
                        path = cache.getPath(key);

                        File file = new File(path);

                        // A key marked cached whose file is gone falls through to a fresh
                        // download.
                        inCache = file.exists();
                    }

                    if (inCache)
                    {
                        // A hit sets READY and sends ALREADY_IN_CACHE, and leaves the active count
                        // and foreground state unchanged.
                        cache.setStatus(key, CacheItem.CacheStatus.READY);

                        Intent readyIntent = new Intent();
                        readyIntent.setAction("com.MelteRex.Songs.AudioCache.broadcast.ALREADY_IN_CACHE");
                        readyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        readyIntent.putExtra("com.MelteRex.Songs.extra.FROM_URI", key);
                        readyIntent.putExtra("com.MelteRex.Songs.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(readyIntent);

                        started = true;
                    }
                    else if (NetworkChecker.isAvailable())
                    {
                        // The key is QUEUED before the downloader starts, so cancelDownload can
                        // cancel it before DOWNLOADING arrives.
                        cache.setStatus(key, CacheItem.CacheStatus.QUEUED);

                        File savePath = new File(cache.getDirectory());

                        // Creates the cache directory if it does not exist yet.
                        savePath.mkdirs();

                        // A fresh path is created and stored for the key before it is passed to
                        // the downloader.
                        path = cache.createPath(key);
                        cache.setPath(key, path);

                        Intent fileDownloadIntent =
                                new Intent(this, FileDownloader.class);

                        fileDownloadIntent.putExtra("com.MelteRex.Songs.extra.FROM_URI", key);
                        fileDownloadIntent.putExtra("com.MelteRex.Songs.extra.TO_PATH", cache.getPath(key));
                        fileDownloadIntent.putExtra("com.MelteRex.Songs.extra.ACCEPT_HEADER", "audio/*");
                        fileDownloadIntent.putExtra("com.MelteRex.Songs.extra.AUTOPLAY", autoplay);
                        // The cache name travels with the request so the receiver can match the
                        // reports to this cache even after a switch.
                        fileDownloadIntent.putExtra("com.MelteRex.Songs.extra.AUDIO_CACHE_FILENAME", currentFile);
                        fileDownloadIntent.putExtra("com.MelteRex.Songs.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null)
                        {
                            fileDownloadIntent.putExtra("com.MelteRex.Songs.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        fileDownloadIntent.putExtra("com.MelteRex.Songs.extra.OVERWRITE", false);

                        ArrayList<String> types = new ArrayList<>();
                        types.add("text/html");
                        fileDownloadIntent.putStringArrayListExtra("com.MelteRex.Songs.extra.UNACCEPTABLE_MIME_TYPES",
                                types);

                        // The count rises and the service enters foreground only for a download
                        // that starts. The receivers lower the count when it ends.
                        ++activeDownloads;

                        // The service enters the foreground before the downloader starts, with
                        // empty text that PROGRESS reports fill in later.
                        startForeground(R.id.audio_download_notification,
                                getNotificationBuilder().setContentText("").build());

                        startService(fileDownloadIntent);

                        // Marked pending here as well as on DOWNLOADING, so an end report that
                        // comes without a DOWNLOADING report still lowers the count.
                        addPending(key);

                        started = true;
                    }
                }
            }
        }

        return started;
    }

    /**
     * After onDestroy has cleared cache this returns CacheItem.empty() rather than null.
     */
    public CacheItem getItem(String key)
    {
        if (cache != null)
        {
            return cache.getItem(key);
        }

        return CacheItem.empty();
    }

    public boolean contains(String key)
    {
        // False when no map is current.
        return cache != null && cache.contains(key);
    }

    public boolean isCached(String key)
    {
        return cache != null && cache.isCached(key);
    }

    public String getPath(String key)
    {
        if (cache != null)
        {
            return cache.getPath(key);
        }

        // Empty string when no map is current.
        return "";
    }

    /**
     * The next three setters do nothing when no map is current; a status change in a current map
     * goes through the status listener and so counts as a change.
     */
    public final void setStatus(String key, CacheItem.CacheStatus status)
    {
        if (cache != null)
        {
            cache.setStatus(key, status);
        }
    }

    public final void setValue(String key, int value)
    {
        if (cache != null)
        {
            cache.setValue(key, value);
        }
    }

    public final void setCached(String key, boolean cached)
    {
        if (cache != null)
        {
            cache.setCached(key, cached);
        }
    }

    /**
     * Only QUEUED and DOWNLOADING items are cancelled; the outcome comes back as a CANCELLED or
     * ERROR report, whose handler lowers the active count.
     */
    public void cancelDownload(String key)
    {
        if (cache != null && key != null && key.length() > 0)
        {
            CacheItem.CacheStatus status = cache.getStatus(key);

            if (status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING)
            {
                Intent cancel = new Intent("com.MelteRex.Songs.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);

                cancel.putExtra("com.MelteRex.Songs.extra.FROM_URI", key);
                cancel.putExtra("com.MelteRex.Songs.extra.TIMESTAMP", System.currentTimeMillis());
                // The cache name goes with the cancel in the same way as with the download
                // request.
                cancel.putExtra("com.MelteRex.Songs.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(cancel);
            }
        }
    }

    /**
     * Returns false without network and true whenever the key is cached, even when the path is
     * empty or the delete is still running; the delete outcome is reported later as DELETED or
     * ERROR.
     */
    public boolean deleteCached(final String key)
    {
        boolean success = false;

        if (cache != null && key != null && key.length() > 0)
        {
            if (NetworkChecker.isAvailable())
            {
                if (cache.isCached(key))
                {
                    final String path = cache.getPath(key);

                    if (path != null && path.length() > 0)
                    {
                        File file = new File(path);

                        if (file.exists())
                        {
                            // The file is deleted on a background task; the flag and status are
                            // reset only after a successful delete.
                            new FileDeleter(new FileDeleter.DeleteCallback()
                            {
                                @Override
                                public final void onFinished(boolean success)
                                {
                                    if (success)
                                    {
                                        cache.setCached(key, false);
                                        cache.setStatus(key, CacheItem.CacheStatus.READY);

                                        sendDeleted(key, path);
                                    }
                                    else
                                    {
                                        sendErrorMessage(key,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else
                        {
                            // The file is already gone, so the flag and status are reset at once
                            // and no DELETED broadcast goes out.
                            cache.setCached(key, false);
                            cache.setStatus(key, CacheItem.CacheStatus.READY);
                        }
                    }

                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Generic error: an empty FILE extra and no message, which tells receivers no file or key is
     * attached.
     */
    final void sendError()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.MelteRex.Songs.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.MelteRex.Songs.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Error with a message; the FILE extra holds whatever the caller passes, a key for deletions.
     */
    final void sendErrorMessage(String fileName, String message)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.MelteRex.Songs.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.MelteRex.Songs.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.MelteRex.Songs.extra.FILE", fileName);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Reports a removed file with its key and the path it had.
     */
    final void sendDeleted(String key, String path)
    {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.MelteRex.Songs.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.MelteRex.Songs.extra.FROM_URI", key);
        deletedIntent.putExtra("com.MelteRex.Songs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Reports a finished download with its key and the path it was saved to.
     */
    final void sendDownloaded(String key, String path)
    {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.MelteRex.Songs.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.MelteRex.Songs.extra.FROM_URI", key);
        downloadedIntent.putExtra("com.MelteRex.Songs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Reports a cache file that is loaded, or merged into the current cache.
     */
    final void sendLoaded(String fileName)
    {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.MelteRex.Songs.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.MelteRex.Songs.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Reports a cancelled load or save, naming the file.
     */
    final void sendCancelled(String fileName)
    {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.MelteRex.Songs.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.MelteRex.Songs.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Required by android
     */

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder wrapping this service, so bound clients call its methods
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must come first: the receivers and every send method use broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Channels exist from Android O; the low importance, secret lock-screen visibility and no
        // lights, vibration or badge keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create a notification channel.

            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // If there is no cache yet, create an empty one.

        if (cache == null ||
                cache == AudioCacheMap.EMPTY)
        {
            // A fresh map is used when none exists or only the shared EMPTY map is held, so the
            // listeners below never attach to EMPTY.
            cache = new AudioCacheMap(deleteListener);
        }
        // Attached in every case, so status changes made before any switchCache call still count
        // as changes and reach clients.
        cache.statusListener = broadcastListener;

        // Create the file downloader receiver.

        if (downloaderReceiver == null)
        {
            // Each receiver is registered only if its field is null, so a second onCreate on the
            // same instance cannot register it twice.
            IntentFilter filter = new IntentFilter("com.MelteRex.Songs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.MelteRex.Songs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.MelteRex.Songs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.MelteRex.Songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.MelteRex.Songs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Create the saver receiver.

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.MelteRex.Songs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.MelteRex.Songs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.MelteRex.Songs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            broadcastManager.registerReceiver(saverReceiver, filter);

            // Reset to empty together with registration, so no old save name can match a new
            // report.
            savingFile = "";
        }

        // Create the loader receiver.

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.MelteRex.Songs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.MelteRex.Songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.MelteRex.Songs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.MelteRex.Songs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            broadcastManager.registerReceiver(loaderReceiver, filter);

            // Reset to empty together with registration, for the same reason as savingFile.
            loadingFile = "";
        }

        // Create the updater receiver.

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.MelteRex.Songs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.MelteRex.Songs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.MelteRex.Songs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Destroy the broadcast receivers.

        if (downloaderReceiver != null)
        {
            // Receivers come off first, so reports arriving during teardown are not handled.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Cleared along with the saver receiver, so a later save of any name is accepted.
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save if needed and destroy the cache;

        saveIfChanged();

        // Destroy the cache.

        if (cache != null)
        {
            // Detach the listeners.

            cache.statusListener = null;
            // Detaching both listeners stops a map kept in cacheMaps from calling back into the
            // destroyed service.
            cache.deleteListener = null;
        }
        // Afterwards the public accessors return their empty defaults.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each request is told apart only by its action string.
        String action = intent.getAction();

        // START and SET_ITEM only keep the service started; no state changes.
        if (action.equals("com.MelteRex.Songs.AudioCache.action.START"))
        {
            // Nothing to do.
        }
        else if (action.equals("com.MelteRex.Songs.AudioCache.action.SAVE_CACHE"))
        {
            // Save the cache (optionally only if changed).

            String fileName = intent.getStringExtra("com.MelteRex.Songs.extra.FILENAME");

            // Without a FILENAME extra the current file is used; if that is empty too, startSaving
            // receives an empty name and nothing happens.
            if (fileName == null || fileName.length() == 0)
            {
                if (currentFile != null && currentFile.length() > 0)
                {
                    fileName = currentFile;
                }
            }

            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.MelteRex.Songs.extra.ONLY_IF_CHANGED", false);

            // Without ONLY_IF_CHANGED the save runs even when nothing changed.
            if (!onlyIfChanged || hasChanges())
            {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.MelteRex.Songs.AudioCache.action.LOAD_CACHE"))
        {
            // Load the cache.

            String fileName = intent.getStringExtra("com.MelteRex.Songs.extra.FILENAME");

            // Same fallback to the current file as SAVE_CACHE; an empty result makes loadCache do
            // nothing.
            if (fileName == null || fileName.length() == 0)
            {
                if (currentFile != null && currentFile.length() > 0)
                {
                    fileName = currentFile;
                }
            }

            loadCache(fileName);
        }
        else if (action.equals("com.MelteRex.Songs.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do.
        }
        else if (action.equals("com.MelteRex.Songs.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("com.MelteRex.Songs.extra.FROM_URI");

            boolean overwrite =
                    intent.getBooleanExtra("com.MelteRex.Songs.extra.OVERWRITE", false);

            boolean autoplay =
                    intent.getBooleanExtra("com.MelteRex.Songs.extra.AUTOPLAY", false);

            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.MelteRex.Songs.extra.AUTOPLAY_INTENT");

            // The return value is dropped; clients learn the outcome from the broadcasts.
            download(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.MelteRex.Songs.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.MelteRex.Songs.extra.FROM_URI");

            // The return value is dropped; the outcome arrives as DELETED or ERROR.
            deleteCached(key);
        }

        // START_NOT_STICKY keeps the system from restarting the service by itself after it is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind when a client binds again after all have
        // unbound.
        return true;
    }

    /* AudioCacheController */

    @Override
    public void switchCache(String fileName)
    {
        // An empty name is ignored. Switching to the current name does nothing. With a current
        // file, its map is registered and saved before the new one is set without merging. With no
        // current file yet, the new cache takes the items gathered so far. With no map at all, as
        // after onDestroy, the new one starts without merging.
        if (fileName.length() > 0)
        {
            if (cache != null)
            {
                if (fileName.equals(currentFile))
                {
                    // The current cache already is the one.

                    return;
                }
                else
                {
                    if (currentFile != null && currentFile.length() > 0)
                    {
                        // Save the current cache.

                        putCache(currentFile, cache);

                        // The save is started, and setCurrent below replaces cache, so the saver
                        // reads the old map through the name registered here.
                        saveCache(currentFile);
                    }
                    else
                    {
                        // No current file yet: keep the current items in the new cache.

                        setCurrent(fileName, true);

                        return;
                    }
                }
            }

            setCurrent(fileName, false);
        }
    }

    @Override
    public void mergeCacheFile(String fileName)
    {
        // Will load, merge and erase the cache file.

        if (fileName.length() > 0)
        {
            // Files earlier found missing in merge mode carry a not-found flag and are skipped for
            // good.
            boolean notFound = false;

            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null)
            {
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            }

            // The current file is never merged into itself; the result of this load goes to the
            // merge branch of the loader receiver.
            if (!notFound && !fileName.equals(currentFile))
            {
                Intent loaderIntent =
                        new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.MelteRex.Songs.extra.FILENAME", fileName);
                // This extra sends the loader's report to the merge handling instead of the plain
                // load handling.
                loaderIntent.putExtra("com.MelteRex.Songs.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }
}
