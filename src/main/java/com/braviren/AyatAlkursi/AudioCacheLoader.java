/*
 * Loads cache files one at a time on an IntentService worker thread. Each request parses one JSON
 * cache file with AudioCacheMap.read and registers the map with AudioCacheService.putCacheMap. It
 * then reports the outcome as a local broadcast whose action ends in the result word.
 * AudioCacheUpdater reuses read to fetch a map that is not in memory.
 */
package com.braviren.AyatAlkursi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a new map, puts it in AudioCacheService's maps under that
 * name and replies LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read.
 * Each reply carries FILENAME and MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * @throws FileNotFoundException when the app has no file of that name.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The map has no delete listener. If the file holds more entries than the default size,
        // the least recently used ones are dropped while reading, and their stored files are
        // deleted without any notice.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        InputStream in = context.openFileInput(filename);
        try {
            cacheMap.read(in);
        } finally {
            in.close();
        }
        return cacheMap;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.example.AyatAlkursi.extra.FILENAME");
        String result = "ERROR";
        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent("com.example.AyatAlkursi.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.AyatAlkursi.extra.FILENAME", filename);
        reply.putExtra("com.example.AyatAlkursi.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.AyatAlkursi.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
