/*
 * Writes one in-memory cache map back to its app file on an IntentService worker thread. It runs
 * as a foreground service, so the work shows in a notification. AudioCacheUpdater shares write and
 * getNotification with it.
 */
package com.braviren.AyatAlkursi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService holds under FILENAME to the app file of that name, and
 * replies SAVED, or ERROR when there is no map or writing fails.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's 3, so the two services' notifications do not replace each
     * other.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started as a foreground service, so it shows a notification on AudioCacheService's channel
     * while it works. The updater shows one too.
     */
    static Notification getNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE replaces any earlier content, and the stream is closed even when writing
        // throws.
        OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
        try {
            cacheMap.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called once per service instance, before any intent is handled.
        startForeground(NOTIFICATION_ID, getNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.example.AyatAlkursi.extra.FILENAME");
        String result = "ERROR";
        // Null when AudioCacheService holds no map under this name, which gives ERROR without
        // touching the file.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap != null) {
            try {
                // AudioCacheMap.write holds the map's lock, so changes from other threads wait
                // until the whole map is written.
                write(this, filename, cacheMap);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.example.AyatAlkursi.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.AyatAlkursi.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
