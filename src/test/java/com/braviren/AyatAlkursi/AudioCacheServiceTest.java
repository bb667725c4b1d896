/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server that answers every
 * path with the same 50000-byte body, typed as HTML when the path ends in ".html" and as MPEG
 * audio otherwise. Each test either starts the service through intents or binds it to call its
 * methods directly. It then waits with Host.runUntil on the local broadcasts recorded since setUp,
 * and checks files, cache items and saved cache files. Cache maps are held per filename through
 * the static getCacheMap and putCacheMap, which the save and load tests clear or inspect.
 */
package com.braviren.AyatAlkursi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.braviren.AyatAlkursi.Host.app;
import static com.braviren.AyatAlkursi.Host.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes to which the tests append action, broadcast and extra names, such as ACTION +
     * "DOWNLOAD" or EXTRA + "FROM_URI".
     */
    private static final String ACTION = "com.example.AyatAlkursi.AudioCache.action.";
    private static final String BROADCAST = "com.example.AyatAlkursi.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.AyatAlkursi.extra.";
    /**
     * Body sent for every request; its length is also the Content-Length the server declares.
     */
    private static final byte[] AUDIO = new byte[50000];

    private HttpServer server;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // Filling with 7 means the byte comparison of a downloaded file cannot pass on a zeroed
        // file of the right length.
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port, which url() reads back; backlog 0 asks for the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The suffix alone picks the content type, which is how htmlAnswerEndsInError gets a
            // text/html answer.
            String type = exchange.getRequestURI().getPath().endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg";
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(AUDIO);
            }
        });
        server.start();
        // Host is reset before the recording starts, so broadcasts from an earlier test are not in
        // the list.
        Host.reset();
        broadcasts = Host.record(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED",
                BROADCAST + "LOADED");
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private AudioCacheService startService(String action) {
        return Host.start(AudioCacheService.class, new Intent(ACTION + action, null, app(), AudioCacheService.class));
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // The service is created but never started, and the bound API is reached through the
        // LocalServiceBinder that onBind returns, hence the unchecked cast.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        return ((LocalServiceBinder<AudioCacheService>) service.onBind(new Intent(app(), AudioCacheService.class))).getService();
    }

    /**
     * Waits until a broadcast with this action carries the extra equal to value, then returns the
     * first match; null comes back only if runUntil returns while no such broadcast exists.
     */
    private Intent awaitBroadcast(String action, String extra, String value) throws Exception {
        Host.runUntil(() -> broadcasts.stream().anyMatch(b -> b.getAction().equals(BROADCAST + action)
                && value.equals(b.getStringExtra(EXTRA + extra))));
        for (Intent b : broadcasts)
            if (b.getAction().equals(BROADCAST + action) && value.equals(b.getStringExtra(EXTRA + extra)))
                return b;
        return null;
    }

    private void download(AudioCacheService service, String key) throws Exception {
        // A true result means the service accepted the key; the DOWNLOADED broadcast then marks
        // the end of the fetch.
        assertTrue(service.download(key));
        awaitBroadcast("DOWNLOADED", "FROM_URI", key);
    }

    private void switchCache(AudioCacheService service, String filename) throws Exception {
        service.switchCache(filename, false);
        // A cache file not written yet ends its load in an ERROR broadcast.
        Host.runUntil(() -> find(broadcasts, BROADCAST + "ERROR") != null || find(broadcasts, BROADCAST + "LOADED") != null);
        // Clearing here leaves only the broadcasts the test itself causes, so later find calls
        // cannot pick up the load's ERROR or LOADED.
        broadcasts.clear();
    }

    @Test
    public void downloadIntentFetchesStoresPlaysAndSavesTheCache() throws Exception {
        AudioCacheService service = startService("START");
        switchCache(service, "download-cache");
        String key = url("track.mp3");
        // This intent is handed over as AUTOPLAY_INTENT and is checked below as the first
        // broadcast the app sends.
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent(ACTION + "DOWNLOAD", null, app(), AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", key)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        // The progress the notification shows as each PROGRESS of the downloader is handled.
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> shown = new ArrayList<>();
        // Adding the default category keeps the filter matching if the PROGRESS intents carry that
        // category.
        IntentFilter progressFilter = new IntentFilter("com.example.AyatAlkursi.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent progress) {
                // Reads the notification at the moment each PROGRESS is received, so shown records
                // the progress values in order.
                Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                shown.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, progressFilter);
        // The intent goes straight to onStartCommand, here with start id 2, instead of through the
        // system.
        service.onStartCommand(intent, 0, 2);

        Intent downloaded = awaitBroadcast("DOWNLOADED", "FROM_URI", key);
        assertNotNull(find(broadcasts, BROADCAST + "DOWNLOADING"));
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(service.getFilePath(key), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isDownloaded(key));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
        assertEquals("test.AUTOPLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        // The last progress shown equals the byte count, so with the 50000-byte body the bar ends
        // at 50000, not at 100.
        assertEquals(AUDIO.length, (int) shown.get(shown.size() - 1));
        // The last download ended: the current cache file is saved.
        awaitBroadcast("SAVED", "FILENAME", "download-cache");
        assertTrue(AudioCacheLoader.read(app(), "download-cache").hasStoredFile(key));
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        // Bound only, without a start intent.
        AudioCacheService service = bind();
        String key = url("page.html");
        assertTrue(service.download(key));

        Host.runUntil(() -> find(broadcasts, BROADCAST + "ERROR") != null);
        Intent error = find(broadcasts, BROADCAST + "ERROR");
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(key, error.getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(key).status);
        // A refused HTML answer leaves no file at the path the key maps to.
        assertFalse(new File(service.getFilePath(key)).exists());
    }

    @Test
    public void storedFileIsAlreadyInCache() throws Exception {
        AudioCacheService service = bind();
        String key = url("kept.mp3");
        // The first download stores the file, so the second request for the same key is answered
        // from the cache.
        download(service, key);

        assertTrue(service.download(key));
        Intent already = awaitBroadcast("ALREADY_IN_CACHE", "FROM_URI", key);
        assertEquals(service.getFilePath(key), already.getStringExtra(EXTRA + "TO_PATH"));
        // Neither that answer nor a refused key leaves the download notification up.
        assertTrue(shadowOf(service).isForegroundStopped());
        // An empty key is refused with false, and it too leaves foreground stopped.
        assertFalse(service.download(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void boundApiBroadcastsStatusChanges() throws Exception {
        AudioCacheService service = bind();
        // Sets progress 40 and status DOWNLOADING in one call, which must both create the item and
        // broadcast the change.
        service.setProgress("key", 40, CacheItem.Status.DOWNLOADING);

        Intent change = awaitBroadcast("STATUS_CHANGE", "FILE", "key");
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertTrue(service.hasItem("key"));
        assertEquals(40, service.getItem("key").progress);
        assertFalse(service.hasItem("other"));
    }

    @Test
    public void deleteIntentRemovesTheFile() throws Exception {
        AudioCacheService service = startService("START");
        String key = url("deleted.mp3");
        download(service, key);
        File file = new File(service.getFilePath(key));

        // Without a component the intent could not be resolved by the system, but that does not
        // matter because onStartCommand is called directly.
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", key), 0, 3);
        Intent deleted = awaitBroadcast("DELETED", "FROM_URI", key);
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(key));
        // The item stays in the map after deletion, now as READY.
        assertEquals(CacheItem.Status.READY, service.getItem(key).status);
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedFile() throws Exception {
        AudioCacheService service = bind();
        String key = url("oldest.mp3");
        download(service, key);
        File file = new File(service.getFilePath(key));

        // After the downloaded key, defaultCacheSize new keys give the map one entry more than its
        // default size, so the least recently used entry, the downloaded file, is evicted and its
        // file deleted while key0 stays.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++)
            service.setStatus("key" + i, CacheItem.Status.READY);
        awaitBroadcast("DELETED", "FROM_URI", key);
        assertFalse(file.exists());
        assertFalse(service.hasItem(key));
        assertTrue(service.hasItem("key0"));
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        AudioCacheService service = bind();
        switchCache(service, "saved-cache");
        // One item with a non-default status and one marked downloaded, so both fields must
        // survive the save and load.
        service.setStatus("a", CacheItem.Status.CANCELLED);
        service.setDownloaded("b", true);
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved-cache"), 0, 4);
        awaitBroadcast("SAVED", "FILENAME", "saved-cache");

        // As in a new process: no map in memory.
        AudioCacheService.putCacheMap("saved-cache", null);
        AudioCacheService other = bind();
        other.switchCache("saved-cache", false);
        awaitBroadcast("LOADED", "FILENAME", "saved-cache");
        assertEquals(CacheItem.Status.CANCELLED, other.getItem("a").status);
        assertTrue(other.isDownloaded("b"));
    }

    @Test
    public void missingCacheFileEndsInError() throws Exception {
        // No file of this name was written, so the load must end in ERROR and never in LOADED.
        bind().switchCache("missing-cache", false);
        awaitBroadcast("ERROR", "FILE", "");
        assertNull(find(broadcasts, BROADCAST + "LOADED"));
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        AudioCacheService service = bind();
        switchCache(service, "first-cache");
        String key = url("late.mp3");
        assertTrue(service.download(key));
        // Switching while the fetch still runs: the result is written to first-cache, and the item
        // is not in the map of second-cache.
        service.switchCache("second-cache", false);

        awaitBroadcast("DOWNLOADED", "FROM_URI", key);
        assertTrue(AudioCacheLoader.read(app(), "first-cache").hasStoredFile(key));
        assertFalse(service.hasItem(key));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIn() throws Exception {
        AudioCacheService service = bind();
        switchCache(service, "other-cache");
        service.setStatus("from-other", CacheItem.Status.READY);
        service.saveItem("other-cache");
        awaitBroadcast("SAVED", "FILENAME", "other-cache");
        switchCache(service, "main-cache");
        service.setStatus("from-main", CacheItem.Status.READY);

        // The loader merges the items of other-cache into the current map of main-cache and then
        // removes other-cache.
        Host.start(AudioCacheLoader.class, new Intent(app(), AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other-cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        awaitBroadcast("LOADED", "FILENAME", "other-cache");
        assertTrue(service.hasItem("from-other"));
        assertTrue(service.hasItem("from-main"));
        // The file is removed after LOADED is sent, so the test waits for it separately.
        Host.runUntil(() -> !app().getFileStreamPath("other-cache").exists());
        assertNull(AudioCacheService.getCacheMap("other-cache"));
        // The removal also sets the notfound_ flag for that filename in the service's preferences.
        assertTrue(app().getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other-cache", false));
    }
}
