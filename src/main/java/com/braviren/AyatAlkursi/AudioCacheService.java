/*
 * Runs a background service that keeps the audio cache map for one cache file and coordinates
 * helper services that download files and load, save and update cache files. Commands arrive
 * through onStartCommand and go to startDownload, deleteItem, saveItem or startLoader, which start
 * the helpers with intents. The helpers' results come back as local broadcasts. Four inner
 * receivers turn them into status changes on currentCache and into the service's own broadcasts
 * for the UI. A static map of cache maps, keyed by file name, is shared across the service group,
 * and the service registers a map there before it starts a save. The service stays in the
 * foreground while activeDownloads is above zero, and it saves the current map once the count
 * falls back to zero.
 */
package com.braviren.AyatAlkursi;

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
import android.support.annotation.MainThread;
import android.support.annotation.UiThread;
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
 * The AudioCacheService is the leading service in the audio download and cache service group.
 * The service keeps a map of the files that have been downloaded or are currently available for
 * download. The service group manages loading and saving the map to/from disk, and downloading
 * individual files. Status changes are broadcast so that the user interface can display the
 * status of files.
 */

public class AudioCacheService extends Service implements AudioCacheApi {
    // An in-memory static map of caches, one for each persisted cache file.
    private static Map<String, AudioCacheMap> audioCacheMaps = null;

    /**
     * Creates the shared map lazily the first time a non-empty name is given. A null or empty name
     * does nothing. A null map removes the entry for that name instead of storing null, so
     * getCacheMap returns null for it afterwards.
     */
    @UiThread
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null)
                audioCacheMaps.put(filename, cacheMap);
            else
                audioCacheMaps.remove(filename);
        }
    }

    /**
     * A method that marks a file as "not found" in the SharedPreferences.
     */
    @MainThread
    private static void markNotFound(Context context, String filename) {
        // The do/while(false) block lets each failed check break out without nesting. Nothing is
        // written for a null or empty name, or if the preferences or editor are missing. For a
        // name like "a.json", the boolean key "notfound_a.json" is set to true in the private
        // "AudioCacheService" preferences. apply() queues the write to disk without blocking the
        // caller.
        do {
            if (filename == null || filename.length() <= 0)
                break;
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs == null)
                break;
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null)
                break;
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        } while (false);
    }

    /**
     * Returns null for a null or empty name, before any map has been put, or when no map is
     * registered under that name.
     */
    @UiThread
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && audioCacheMaps != null)
            return audioCacheMaps.get(filename);
        return null;
    }

    /**
     * Passed, through defaultCacheSize, as the first constructor argument of each new
     * AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * The service broadcast manager. Used to send events to sibling services and the UI.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The map that all item reads, writes and downloads in this service work on. switchCache and
     * the merge-on-load path replace it, and onDestroy sets it to null, after which the getters
     * return their default values.
     */
    AudioCacheMap currentCache;
    /**
     * Names the cache file the current map belongs to. It is the fallback name for SAVE_CACHE and
     * LOAD_CACHE, and downloads carry it so that their results can be matched back to this map.
     */
    String currentFilename = "";
    /**
     * A cache file name waiting to be loaded after the running save ends. Each saver result starts
     * its load and then clears it, and startLoader clears it when it starts that same name
     * directly.
     */
    private String queuedFilename = "";
    /**
     * hasChangedSinceSave compares the two times. For example, a status change at time 1000 and a
     * save at 900 count as unsaved, while a save at 1200 counts as saved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Holds the name of the cache file being written, or "" when no save is running. saveCache
     * skips a request for the same name, and each saver result broadcast clears it.
     */
    private String savingFilename;
    /**
     * Holds the name of the cache file being read, or "" when no load is running. startLoader
     * skips a request for the same name, and loader results compare against it to decide whether
     * they belong to this load.
     */
    private String loadingFilename;

    /**
     * Each receiver field is non-null only while that receiver is registered. onCreate registers a
     * receiver only when its field is null, and onDestroy unregisters it and sets the field back
     * to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Used to post progress updates under the same id as the foreground notification.
     */
    private NotificationManager notificationManager;

    // Keys of the downloads this service is waiting for.
    private Set<String> pendingDownloads;
    /**
     * Counts how many times this service has entered the foreground for downloads.
     * startForegroundNotification adds one. Each path that ends a download takes one away, and
     * once the count reaches zero or below it is reset to 0, the map is saved if it changed, and
     * the service leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Built once and reused, so progress updates change one notification instead of creating a new
     * one each time.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * If set, it is called with each status change after the change has been broadcast.
     */
    private AudioCacheApi.AudioCacheStatusListener statusListener;

    /**
     * Turns a map's delete result into a DELETED broadcast on success, or an ERROR broadcast that
     * carries a message naming the path on failure. It is attached to every map this service makes
     * current.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @MainThread
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Attached to the current map so that every status change is broadcast. Each change also
     * updates lastChangeTime, which makes the next saveCurrent write the map.
     */
    private AudioCacheApi.AudioCacheStatusListener statusCallback = new AudioCacheApi.AudioCacheStatusListener() {
        @MainThread
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // The time is recorded before the broadcast, so a listener that asks for a save while
            // handling the broadcast already sees the map as changed.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();

            intent.setAction("com.example.AyatAlkursi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its enum constant name, so a receiver must use valueOf on the
            // same enum to read it back.
            intent.putExtra("com.example.AyatAlkursi.extra.STATUS", status.name());
            intent.putExtra("com.example.AyatAlkursi.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Sets up everything in the order later calls depend on: the broadcast manager, the
     * notification channel, a current map with its status callback, and the four receivers. All of
     * this must be in place before onStartCommand sends any work to a helper.
     */
    @MainThread
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O, notifications need a channel. The id "audio_cache" must match the one
        // getNotificationBuilder uses. The channel is low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces both a missing map and the shared EMPTY map with a fresh one, so the service
        // never changes the shared instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        // Without this callback, status changes on the map would not be broadcast and would not
        // mark the map as changed.
        currentCache.statusCallback = statusCallback;

        // The null checks keep a receiver from being registered twice if onCreate runs again while
        // the fields are still set.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.AyatAlkursi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.AyatAlkursi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.AyatAlkursi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.AyatAlkursi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.AyatAlkursi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.AyatAlkursi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.AyatAlkursi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.AyatAlkursi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Starts with no save in progress, so the first saveCache call is not skipped.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.AyatAlkursi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.AyatAlkursi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.AyatAlkursi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.AyatAlkursi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.AyatAlkursi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.AyatAlkursi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.AyatAlkursi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM do no extra work, apart from keeping
     * the service started. Every branch returns START_NOT_STICKY.
     */
    @MainThread
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.AyatAlkursi.AudioCache.action.START"))
            ;
        else if (action.equals("com.example.AyatAlkursi.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.AyatAlkursi.extra.FILENAME");
            // When the intent carries no file name, the current cache file is used. If that is
            // also empty, the name stays empty, and saveCache and startLoader then do nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // When ONLY_IF_CHANGED is true, the save happens only if a status change came after
            // the last confirmed save. When it is absent or false, the save always happens.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.AyatAlkursi.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasChangedSinceSave())
                saveItem(filename);
        } else if (action.equals("com.example.AyatAlkursi.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.AyatAlkursi.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            startLoader(filename);
        } else if (action.equals("com.example.AyatAlkursi.AudioCache.action.SET_ITEM"))
            ;
        else if (action.equals("com.example.AyatAlkursi.AudioCache.action.DOWNLOAD")) {
            // The download key is the source URI, and it also identifies the item in the map.
            String key = intent.getStringExtra("com.example.AyatAlkursi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.AyatAlkursi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.AyatAlkursi.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.AyatAlkursi.extra.AUTOPLAY_INTENT");

            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.AyatAlkursi.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.example.AyatAlkursi.extra.FROM_URI");

            deleteItem(key);
        }

        // If we get killed after returning from here, don't restart
        return Service.START_NOT_STICKY;
    }

    /**
     * Unregisters the receivers before saving, so that no helper result can change the map while
     * it is being torn down. Clearing savingFilename first makes sure the final save is not
     * skipped as a duplicate. The saver's reply to that save is no longer received here.
     */
    @MainThread
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Has to run while currentCache is still set, because saveItem hands currentCache to the
        // saver.
        saveCurrent();

        // The map can still be held in the static map. Clearing its callbacks stops it from
        // calling back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusCallback = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Each bind returns a new LocalServiceBinder built around this service instance.
     */
    @MainThread
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returns false when there is no map, the key is empty, there is no connection, or nothing is
     * stored for the key. Otherwise it returns true at once, even when the file deletion is still
     * running in the background. A stored item with no path is left as it is.
     */
    @MainThread
    public final boolean deleteItem(final String key) {
        do {
            if (currentCache == null || key == null || key.length() <= 0 || !ConnectivityChecker.isConnected() || !currentCache.hasStoredFile(key))
                break;

            String path = currentCache.getPath(key);
            if (path == null || path.length() <= 0)
                ; // no stored path, nothing to delete
            else {
                File file = new File(path);
                if (file.exists()) {
                    // Runs after the background deletion finishes. On success it clears the stored
                    // flag, sets the status to READY and broadcasts DELETED. On failure it
                    // broadcasts an error that names the path.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                        @UiThread
                        @Override
                        public void onResult(boolean result) {
                            if (!result)
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            else {
                                currentCache.setStored(key, false);
                                currentCache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            }
                        }
                    });
                    deleter.execute(path);
                } else { // no file on disk
                    // The file is already gone from disk, so only the map is corrected. No DELETED
                    // broadcast is sent on this path.
                    currentCache.setStored(key, false);
                    currentCache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        } while (false);
        return false;
    }

    /**
     * A plain download that does not overwrite or autoplay.
     */
    @UiThread
    @Override
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * A key that is already pending returns true at once and does not change the count. Otherwise
     * the count goes up by one. For example, from 0 it goes to 1, and if the file is already
     * cached it drops back to 0, the map is saved and the service leaves the foreground. A
     * download that is queued keeps the count up until a result broadcast for its key arrives.
     */
    @UiThread
    @Override
    public final boolean startDownload(final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Are we already downloading or queued to download?
        if (isPending(key))
            return true;

        // The service enters the foreground before any of the checks below. Each call that gets
        // this far adds one to activeDownloads, and takes it off again if it queues no download.
        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(n);

        do {
            if (currentCache == null || key == null || key.length() <= 0)
                break;
            // An existing stored file is reported as already in the cache, and no network request
            // is made, unless overwrite is set. If the map lists the file but it is not on disk,
            // the code falls through to a new download.
            if (!overwrite && currentCache.hasStoredFile(key)) {
                String path = currentCache.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    currentCache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // With no connection, control breaks to the cleanup at the end, which undoes the count
            // and returns false.
            if (!ConnectivityChecker.isConnected())
                break;
            // The status is set to QUEUED before the downloader starts, so the UI shows the item
            // as waiting until a DOWNLOADING broadcast arrives.
            currentCache.setStatus(key, CacheItem.Status.QUEUED);

            // Creates the cache directory before the path is made. The result of mkdirs is not
            // checked.
            File dir = new File(currentCache.getDirectory());
            dir.mkdirs();

            // The target path is stored in the map before the downloader starts, so the TO_PATH
            // extra below is read back from the map.
            final String path = currentCache.makePath(key);

            currentCache.setPath(key, path);

            // Start the download.
            Intent urlIntent = new Intent(this, FileDownloader.class);

            urlIntent.putExtra("com.example.AyatAlkursi.extra.FROM_URI", key);
            urlIntent.putExtra("com.example.AyatAlkursi.extra.TO_PATH", currentCache.getPath(key));
            urlIntent.putExtra("com.example.AyatAlkursi.extra.ACCEPT_HEADER", "audio/*");
            urlIntent.putExtra("com.example.AyatAlkursi.extra.AUTOPLAY", autoplay);
            urlIntent.putExtra("com.example.AyatAlkursi.extra.AUDIO_CACHE_FILENAME", currentFilename); // this is the file name we need to use to update the map later
            urlIntent.putExtra("com.example.AyatAlkursi.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                urlIntent.putExtra("com.example.AyatAlkursi.extra.AUTOPLAY_INTENT", autoplayIntent);
            urlIntent.putExtra("com.example.AyatAlkursi.extra.OVERWRITE", false);

            // MIME types the download must not have.
            ArrayList<String> mimes = new ArrayList<>();
            mimes.add("text/html");
            urlIntent.putStringArrayListExtra("com.example.AyatAlkursi.extra.UNACCEPTABLE_MIME_TYPES", mimes);

            // The key is added to the pending set after the start request. Both happen within this
            // main-thread call, so the downloader's broadcasts are handled only after the key is
            // pending.
            this.startService(urlIntent);
            addPending(key);

            return true;
        } while (false);
        // Reached whenever no download was queued. This balances the increment made by
        // startForegroundNotification.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
        return false;
    }

    /**
     * With no current map, every getter returns a neutral value: false, CacheItem.empty(), or an
     * empty string.
     */
    @Override
    public final boolean hasItem(String key) {
        if (currentCache != null)
            return currentCache.hasItem(key);
        return false;
    }

    @Override
    public final boolean isDownloaded(String key) {
        if (currentCache != null)
            return currentCache.hasStoredFile(key);
        return false;
    }

    @Override
    public final CacheItem getItem(String key) {
        if (currentCache != null)
            return currentCache.getItem(key);
        return CacheItem.empty();
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setStatus(key, status);
    }

    @Override
    public final void setDownloaded(String key, boolean stored) {
        if (currentCache != null)
            currentCache.setStored(key, stored);
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (currentCache != null)
            currentCache.setProgress(key, progress);
    }

    @Override
    public final void setProgress(String key, int progress, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setProgress(key, progress, status);
    }

    /**
     * The same path that startDownload stored with setPath, or "" when there is no map.
     */
    @Override
    public final String getFilePath(String key) {
        if (currentCache != null)
            return currentCache.getPath(key);
        return "";
    }

    @Override
    public final String getFileName(String key) {
        if (currentCache != null)
            return currentCache.getFileName(key);
        return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (currentCache != null)
            return currentCache.getDirectory();
        return "";
    }

    /**
     * The count goes up before startForeground, and every path that ends a download takes it down
     * again. The same notification id is reused for progress, so PROGRESS updates replace this
     * notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Skips a null or empty name, and a name that is already loading. loadingFilename is set
     * before the loader starts, so a second request for the same name made right away is dropped.
     * A queued load for the same name is cleared because this call covers it.
     */
    @MainThread
    void startLoader(final String filename) {
        do {
            if (filename == null || filename.length() <= 0)
                break;
            if (filename.equals(this.loadingFilename)) // already loading this file
                break;
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.AyatAlkursi.extra.FILENAME", filename);
            loadingFilename = filename;
            this.startService(loaderIntent);
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        } while (false);
    }

    // save the current cache to disk
    @MainThread
    private void saveCurrent() {
        // Saves only when a status change came after the last confirmed save, and always to
        // currentFilename.
        if (hasChangedSinceSave()) {
            saveItem(currentFilename);
        }
    }

    /**
     * Compares the two times strictly. Equal times count as unchanged, and both start at 0, so a
     * new service reports no change.
     */
    @MainThread
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    @MainThread
    void saveItem(String filename) {
        saveCache(filename, currentCache);
    }

    /**
     * Skips a null map, an empty name, and a name that is already being saved. The map is
     * registered under the name before the saver starts, so getCacheMap finds it by that name. The
     * saver is started as a foreground service through ContextCompat.
     */
    @MainThread
    private void saveCache(String filename, AudioCacheMap cacheMap) {
        do {
            if (filename == null || filename.length() <= 0 || cacheMap == null) // nothing to save
                break;
            if (filename.equals(savingFilename)) // already saving this file
                break;

            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            savingFilename = filename;
            saverIntent.putExtra("com.example.AyatAlkursi.extra.FILENAME", filename);

            ContextCompat.startForegroundService(this, saverIntent);
        } while (false);
    }

    /**
     * If a map is already registered for the name, it becomes current, gets this service's
     * callbacks, and has the previous map merged into it when merge is true. If none is
     * registered, a fresh empty map becomes current, is registered under the name, and a load is
     * started. currentFilename changes in both cases.
     */
    @MainThread
    void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache != null) {
            AudioCacheMap prior = currentCache;

            cache.deleteListener = deleteListener;
            cache.statusCallback = statusCallback;
            // Merging is skipped when the registered map is the current map itself, so a map never
            // merges with itself.
            if (merge && prior != null && cache != prior)
                cache.merge(prior);

            currentCache = cache;
        } else {
            // Start a new cache
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusCallback = statusCallback;
            putCacheMap(filename, currentCache);

            // start loading the cache file
            startLoader(filename);
        }
        currentFilename = filename;
    }

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks Android to call onRebind, instead of onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Sends an ERROR with an empty FILE extra and no ERROR_MESSAGE. This is used when there is no
     * key or no message to report.
     */
    @MainThread
    void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.example.AyatAlkursi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.AyatAlkursi.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    @MainThread
    void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();

        intent.setAction("com.example.AyatAlkursi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.AyatAlkursi.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.AyatAlkursi.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells the UI that the named cache file is now part of the current map.
     */
    @MainThread
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.example.AyatAlkursi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.AyatAlkursi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @MainThread
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.example.AyatAlkursi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.AyatAlkursi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds the file already on disk. The key goes
     * under FROM_URI and the path under TO_PATH.
     */
    @MainThread
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.example.AyatAlkursi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.AyatAlkursi.extra.FROM_URI", key);
        intent.putExtra("com.example.AyatAlkursi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads into the current map and for downloads that AudioCacheUpdater
     * recorded in another cache file.
     */
    @MainThread
    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.example.AyatAlkursi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.AyatAlkursi.extra.FROM_URI", key);
        intent.putExtra("com.example.AyatAlkursi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    @MainThread
    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.example.AyatAlkursi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.AyatAlkursi.extra.FROM_URI", key);
        intent.putExtra("com.example.AyatAlkursi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the five downloader actions. A broadcast is treated as current when its cache file
     * name equals currentFilename. Otherwise DOWNLOADING, PROGRESS, CANCELLED and ERROR are
     * handled only for keys already in the current map. An intent carries a single action, so at
     * most one of the separate if blocks runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @UiThread
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.example.AyatAlkursi.extra.AUDIO_CACHE_FILENAME");
            // Downloads carry the cache file name from the moment they started. If currentFilename
            // has changed since then, the download belongs to another cache file.
            boolean isCurrent = (filename != null && filename.equals(currentFilename));

            if ("com.example.AyatAlkursi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.example.AyatAlkursi.extra.FROM_URI");
                do {
                    if (key == null || key.length() <= 0 || (!isCurrent && !currentCache.hasItem(key)))
                        break;
                    String path = intent.getStringExtra("com.example.AyatAlkursi.extra.TO_PATH");
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);

                    // Marks the key as pending, so that later DOWNLOADED, CANCELLED or ERROR
                    // broadcasts for it take the pending path.
                    addPending(key);

                    Intent downloading = new Intent();

                    downloading.setAction("com.example.AyatAlkursi.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.example.AyatAlkursi.extra.FROM_URI", key);
                    downloading.putExtra("com.example.AyatAlkursi.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloading);
                } while (false);
            }

            // For a current or known key, this marks the file stored and DOWNLOADED, runs any
            // autoplay intent, and sends DOWNLOADED. It lowers the count if the download was
            // current or pending. A download that belongs to another cache file is also handed to
            // AudioCacheUpdater.
            if ("com.example.AyatAlkursi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean activeDownload = false;

                do {
                    String key = intent.getStringExtra("com.example.AyatAlkursi.extra.FROM_URI");
                    if (key == null || key.length() <= 0)
                        break;
                    if (isCurrent || currentCache.hasItem(key)) {
                        String path = intent.getStringExtra("com.example.AyatAlkursi.extra.TO_PATH");
                        currentCache.setStored(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // Run the autoplay intent if this file was auto-downloaded.
                        if (intent.getBooleanExtra("com.example.AyatAlkursi.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.example.AyatAlkursi.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException exception) {
                                    // ignore
                                }
                            }
                        }
                        // This is worked out before the key is removed from the pending set,
                        // because isPending would return false after the removal.
                        activeDownload = (isCurrent || isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // The set is reset to null when it empties, so null always means no
                            // pending downloads.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);

                        if (activeDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // The result belongs to a different cache file, so it is forwarded to
                    // AudioCacheUpdater with all the original extras. The updater's reply comes
                    // back to AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        // Update the cache file this download belongs to.
                        String path = intent.getStringExtra("com.example.AyatAlkursi.extra.TO_PATH");

                        do {
                            // Nothing is forwarded unless the file name, key and path are all
                            // non-empty.
                            if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty())
                                break;

                            Intent update = new Intent("com.example.AyatAlkursi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                update.putExtras(intent.getExtras());
                            update.putExtra("com.example.AyatAlkursi.extra.AUDIO_CACHE_FILENAME", filename);
                            update.putExtra("com.example.AyatAlkursi.extra.KEY", key);
                            update.putExtra("com.example.AyatAlkursi.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        } while (false);
                    }
                } while (false);
            }

            // Updates the foreground notification with the downloaded file's name and a byte
            // progress bar. The byte counts are cast to int for setProgress.
            if ("com.example.AyatAlkursi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.AyatAlkursi.extra.FROM_URI");
                do {
                    if (key == null || key.length() <= 0 || (!isCurrent && !currentCache.hasItem(key)))
                        break;
                    long progress = intent.getLongExtra("com.example.AyatAlkursi.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.AyatAlkursi.extra.TOTAL_BYTES", 0);

                    String fileName = "";
                    String path = intent.getStringExtra("com.example.AyatAlkursi.extra.TO_PATH");
                    if (path != null) {
                        fileName = path;
                        // Keeps only the text after the last '/', or after the last '\\' if there
                        // is no '/'. For example, "/data/files/audio/a.mp3" becomes "a.mp3", and a
                        // path with neither separator is left whole.
                        int index = fileName.lastIndexOf('/');
                        if (index < 0)
                            index = fileName.lastIndexOf('\\');
                        if (index >= 0)
                            fileName = fileName.substring(index + 1);
                    }

                    Notification n = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification's content.
                    notificationManager.notify(R.id.audio_download_notification, n);
                } while (false);
            }

            // Sets the status to CANCELLED for any handled key. The count goes down only for
            // downloads that are current or pending, so a broadcast for a download this service
            // did not track leaves the count unchanged.
            if ("com.example.AyatAlkursi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.AyatAlkursi.extra.FROM_URI");
                do {
                    if (key == null || key.length() <= 0 || (!isCurrent && !currentCache.hasItem(key)))
                        break;
                    currentCache.setStatus(key, CacheItem.Status.CANCELLED);

                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                } while (false);
            }

            if ("com.example.AyatAlkursi.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.AyatAlkursi.extra.FROM_URI");
                do {
                    if (key == null || key.length() <= 0 || (!isCurrent && !currentCache.hasItem(key)))
                        break;
                    currentCache.setStatus(key, CacheItem.Status.ERROR);
                    // The message is forwarded under ERROR_MESSAGE with the key under FILE. An
                    // empty message sends the generic error instead.
                    String message = intent.getStringExtra("com.example.AyatAlkursi.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent error = new Intent();

                        error.setAction("com.example.AyatAlkursi.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.example.AyatAlkursi.extra.ERROR_MESSAGE", message);
                        error.putExtra("com.example.AyatAlkursi.extra.FILE", key);
                        broadcastManager.sendBroadcast(error);
                    } else
                        broadcastError();

                    // As with CANCELLED, only current or pending downloads release a foreground
                    // slot.
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                } while (false);
            }
        }
    }

    /**
     * Reacts only to results for the file in savingFilename, so results of other saves are
     * ignored. Each of the three outcomes clears savingFilename and then starts the queued load,
     * if there is one. SAVED also records the save time and broadcasts SAVED.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @UiThread
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.AyatAlkursi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.AyatAlkursi.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The time is taken when the reply arrives. A status change recorded before
                    // this moment counts as saved, even if it happened while the save was running.
                    lastSaveTime = System.currentTimeMillis();

                    Intent saved = new Intent();

                    saved.setAction("com.example.AyatAlkursi.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.example.AyatAlkursi.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saved);

                    // Cleared before the queued load starts, so a save requested while that load
                    // runs is not skipped as a duplicate.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.AyatAlkursi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.AyatAlkursi.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.AyatAlkursi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.AyatAlkursi.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED has two modes. With MERGE_AND_DELETE, a map loaded for another file is merged with
     * the current map and then takes its place under currentFilename, and the other file is
     * deleted and marked not found. Without the flag, only a load of the current file is used,
     * through switchCache with merge on.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        @MainThread
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.AyatAlkursi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.AyatAlkursi.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.AyatAlkursi.extra.MERGE_AND_DELETE", false)) {
                    boolean deleted = false;

                    // merge the cache if necessary
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap cache = getCacheMap(filename);
                        if (cache != null) {
                            cache.deleteListener = deleteListener;
                            cache.statusCallback = statusCallback;
                            // The current map's entries are merged into the loaded map. The loaded
                            // map then becomes current and is registered under currentFilename, so
                            // the next save of the current file writes the combined map.
                            if (cache != currentCache && currentCache != null)
                                cache.merge(currentCache);
                            currentCache = cache;
                            putCacheMap(currentFilename, currentCache);

                            {
                                // delete the merged cache file
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // Whether or not a file existed, the name is marked not found in
                                // the preferences and dropped from the shared map.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && audioCacheMaps != null)
                                    audioCacheMaps.remove(filename);
                                deleted = true;
                            }
                        }
                    }

                    if (deleted) {
                        // Marks the map as changed, so the next saveCurrent writes the merged
                        // result.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // Loads of any file other than the current one are ignored here.
                    if (filename != null && filename.length() > 0 && filename.equals(currentFilename)) {
                        // Makes the registered map for this file current. If it is a different
                        // object than the current map, the current map's entries are merged into
                        // it first.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        // Marks the map as changed so that it is saved again, then clears
                        // loadingFilename last, after the broadcast.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.AyatAlkursi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.AyatAlkursi.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.AyatAlkursi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.AyatAlkursi.extra.FILENAME");
                // In merge mode, a missing file is only marked not found, and no error is
                // broadcast.
                if (intent.getBooleanExtra("com.example.AyatAlkursi.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, filename);
                else
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.example.AyatAlkursi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.AyatAlkursi.extra.FILENAME");
                // Errors from merge-mode loads are ignored. Only an error for the file in
                // loadingFilename is reported.
                if (!intent.getBooleanExtra("com.example.AyatAlkursi.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads recorded in another cache file. SAVED
     * runs any autoplay intent and always broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR each
     * clear a pending key and lower the count, but only when the key is pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        @MainThread
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.AyatAlkursi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.AyatAlkursi.extra.KEY");
                do {
                    if (key == null || key.length() <= 0)
                        break;
                    String path = intent.getStringExtra("com.example.AyatAlkursi.extra.PATH");
                    // Run any PendingIntent in the extras
                    boolean autoplay = intent.getBooleanExtra("com.example.AyatAlkursi.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.AyatAlkursi.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException exception) {
                                // ignore
                            }
                        }
                    }
                    // A key that is not pending still gets DOWNLOADED, but does not change the
                    // count, because no foreground slot is held for it.
                    if (!isPending(key)) {
                        broadcastDownloaded(key, path);
                    } else {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                } while (false);
            } else if ("com.example.AyatAlkursi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.AyatAlkursi.extra.KEY");
                do {
                    if (key == null || key.length() <= 0)
                        break;
                    // Non-pending keys are ignored, because there is no status or count to undo.
                    if (!isPending(key))
                        break;
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                } while (false);
            } else if ("com.example.AyatAlkursi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.AyatAlkursi.extra.KEY");
                do {
                    if (key == null || key.length() <= 0)
                        break;
                    if (!isPending(key))
                        break;
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                } while (false);
            }
        }
    }

    /**
     * Creates the set lazily. Adding a key that is already present changes nothing, so a key
     * released once stays released.
     */
    private void addPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Returns false for a null key, or when no set exists because nothing is pending.
     */
    boolean isPending(String key) {
        do {
            if (pendingDownloads == null || key == null)
                break;
            if (pendingDownloads.contains(key))
                return true;
        } while (false);
        return false;
    }

    /**
     * Builds the notification once on the "audio_cache" channel created in onCreate. It is
     * ongoing, has no timestamp, and alerts only once, so repeated progress updates stay silent.
     * The builder is shared, so content text from PROGRESS remains until startDownload sets it
     * back to "".
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        return notificationBuilder;
    }
}
