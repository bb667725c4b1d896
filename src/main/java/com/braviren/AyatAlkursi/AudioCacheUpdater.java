/*
 * Records a finished download in a cache file other than the active one, on an IntentService
 * worker thread and as a foreground service. It takes the map from memory or from disk and marks
 * the key as stored and downloaded at the given path. It then writes the file back with
 * AudioCacheSaver.write and broadcasts the outcome.
 */
package com.braviren.AyatAlkursi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one
 * (SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH), and replies SAVED with the extras it
 * got, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.getNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and gets no reply.
        if (intent == null || !"com.example.AyatAlkursi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.example.AyatAlkursi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.AyatAlkursi.extra.KEY");
        String path = intent.getStringExtra("com.example.AyatAlkursi.extra.PATH");
        // Starts as the error reply; only a completed write switches it to SAVED.
        Intent reply = new Intent("com.example.AyatAlkursi.AudioCacheUpdater.broadcast.ERROR");
        try {
            // The map in memory, else the one in the file, else a new one.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the entry goes into a new map, which then
                    // becomes the file.
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // A map taken from memory is changed in place, and its status listener, if set, runs
            // on this worker thread.
            cacheMap.setPath(key, path);
            cacheMap.setStored(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cacheMap);
            reply.setAction("com.example.AyatAlkursi.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtras(intent.getExtras());
        } catch (IOException e) {
            e.printStackTrace();
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY is set again so that the error reply also carries it.
        reply.putExtra("com.example.AyatAlkursi.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
