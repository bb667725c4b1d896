/*
 * A mutable per-file record with public fields, which AudioCacheMap reads and writes under its
 * lock. A new item is READY, not stored, with zero progress.
 */
package com.braviren.AyatAlkursi;

/**
 * One entry of an AudioCacheMap: the state of one downloadable file.
 */
public class CacheItem {

    /**
     * The names go out in STATUS_CHANGE broadcasts.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    // True while the downloaded file is kept at path.
    public boolean stored;
    public String path = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
