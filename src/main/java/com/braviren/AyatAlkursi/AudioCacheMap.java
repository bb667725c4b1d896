/*
 * Keeps cache entries in a LinkedHashMap in access order, so every get or put of a key moves it to
 * the most recent end and eviction takes the oldest. Setters create the entry on demand through
 * obtain, so any write can trigger an eviction. An evicted entry with a stored file has that file
 * removed by a FileDeleter task, whose outcome reaches deleteListener. write and read turn the map
 * into a JSON array and back while keeping the recency order. merge copies another map's entries
 * in.
 */
package com.braviren.AyatAlkursi;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by download URI. It holds at most its size in entries
 * and drops the least recently used first, deleting that entry's stored file. The services of the
 * cache group use it from the main thread and from their worker threads, so every call is
 * synchronized.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Stands for "no map".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read once into a local in setStatus, so replacing or clearing it from another thread between
     * the check and the call cannot cause a NullPointerException.
     */
    public AudioCacheApi.AudioCacheStatusListener statusCallback;
    public FileDeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, selects access order, which is what makes eviction
        // least-recently-used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion. Example with size 2: put A, B, then C gives three
                // entries, so A, the eldest, is removed. With size zero, as in EMPTY, every entry
                // is evicted as soon as it is put, so that map stays empty.
                if (size() <= size)
                    return false;
                if (eldest.getValue().stored)
                    deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        new FileDeleter(new FileDeleter.FileDeleteCallback() {
            @Override
            public void onResult(boolean result) {
                if (deleteListener != null)
                    deleteListener.onFileDeleted(key, path, result);
            }
        }).execute(path);
    }

    /**
     * Not synchronized itself, so every caller must hold the lock. Creating the entry counts as a
     * put, so it may evict the eldest.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * containsKey does not change the recency order.
     */
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean hasStoredFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.stored;
    }

    /**
     * An empty item when the key has none.
     */
    public synchronized CacheItem getItem(String key) {
        // get counts as an access, so reading an item makes it the most recent.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized void setStored(String key, boolean stored) {
        obtain(key).stored = stored;
    }

    /**
     * The listener is called after the lock is released, so listener code never runs while holding
     * this map's lock.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        AudioCacheApi.AudioCacheStatusListener callback = statusCallback;
        if (callback != null)
            callback.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Progress is set first, so a listener woken by the status change sees the new progress.
     */
    public void setProgress(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized String getFileName(String key) {
        // An item without a path gives an empty name.
        return new File(getPath(key)).getName();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AyatAlkursi").getPath();
    }

    /**
     * A path in getDirectory named after the last segment of the key.
     */
    public String makePath(String key) {
        // Example: a key ending in /audio/x.mp3 gives the AyatAlkursi folder path plus x.mp3. The
        // key must have a path segment, because a null child makes the File constructor throw.
        return new File(getDirectory(), Uri.parse(key).getLastPathSegment()).getPath();
    }

    /**
     * Puts every entry of other into this map; other's entry wins on a key both hold.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // Copies other's entries under its lock, then adds them under this one, so the two locks
        // are never held together. The CacheItem objects are shared, not copied, and adding them
        // may evict entries of this map.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /**
     * Writes the entries as a JSON array, least recently used first.
     */
    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Iterating entrySet does not count as an access, so writing leaves the order
            // unchanged.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("status", item.status.name())
                        .put("stored", item.stored)
                        .put("path", item.path)
                        .put("progress", item.progress));
            }
            out.write(array.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Adds the entries that write() wrote.
     */
    public synchronized void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, count);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // obtain puts entries in file order, so the oldest written comes back as the least
                // recent. More entries than the size evict the earliest ones read and delete their
                // stored files.
                CacheItem item = obtain(object.getString("key"));
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.stored = object.getBoolean("stored");
                item.path = object.getString("path");
                item.progress = object.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
