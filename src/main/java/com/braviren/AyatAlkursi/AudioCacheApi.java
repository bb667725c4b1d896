/*
 * Declares what a bound client of the audio cache can do: queue downloads, read and change per-key
 * CacheItem state, and ask where files live. AudioCacheStatusListener is the callback type that
 * AudioCacheMap.setStatus calls after each status change.
 */
package com.braviren.AyatAlkursi;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on AudioCacheService. Items are keyed by their download URI.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of an item.
     */
    interface AudioCacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean download(String key);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean hasItem(String key);

    boolean isDownloaded(String key);

    CacheItem getItem(String key);

    void setStatus(String key, CacheItem.Status status);

    void setDownloaded(String key, boolean stored);

    void setProgress(String key, int progress);

    void setProgress(String key, int progress, CacheItem.Status status);

    String getFilePath(String key);

    String getFileName(String key);

    String getCacheDirectory();
}
