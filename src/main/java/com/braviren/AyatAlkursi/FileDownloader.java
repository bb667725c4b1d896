/*
 * Streams an HTTP response into a file on an IntentService worker thread, so requests run one
 * after another in arrival order. It rejects non-2xx codes and unwanted content types before
 * writing anything. It then copies the body chunk by chunk and broadcasts progress after each
 * chunk. A failure or a service shutdown removes the file, and the final DOWNLOADED broadcast
 * hands back AUTOPLAY and AUTOPLAY_INTENT.
 */
package com.braviren.AyatAlkursi;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH for AudioCacheService, one intent at a time, and reports each
 * step as a local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. Every
 * broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME as received.
 */
public class FileDownloader extends IntentService {

    // Set when the service is destroyed; a download still running stops and removes its file.
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Set before the superclass shuts the worker down. A download already inside
        // onHandleIntent keeps running until the loop checks this flag.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fromUri = intent.getStringExtra("com.example.AyatAlkursi.extra.FROM_URI");
        String acceptHeader = intent.getStringExtra("com.example.AyatAlkursi.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.AyatAlkursi.extra.UNACCEPTABLE_MIME_TYPES");
        // TO_PATH is required: a null path makes the File constructor throw before any broadcast
        // is sent.
        File file = new File(intent.getStringExtra("com.example.AyatAlkursi.extra.TO_PATH"));

        // Sent before connecting, so DOWNLOADING always comes before any final event.
        send(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            // getResponseCode performs the request. Example: a 404 gives ERROR with a message such
            // as "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The type without its parameters, e.g. "text/html" of "text/html; charset=utf-8".
            String type = connection.getContentType();
            // Only the response type is lowercased, so entries in the list must already be
            // lowercase to match.
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                sendError(intent, "Unacceptable content type " + type + " for " + fromUri);
                return;
            }
            // HttpURLConnection gives -1 when the length is unknown, and TOTAL_BYTES then carries
            // -1.
            long total = connection.getContentLength();
            long progress = 0;
            InputStream in = connection.getInputStream();
            // Creates or truncates the file. A missing parent directory makes this throw
            // FileNotFoundException, which ends in ERROR.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Checked after each read and before writing, so a cancel costs at most one
                    // chunk. Returning still runs both finally blocks, which close the streams and
                    // the connection.
                    if (cancelled) {
                        file.delete();
                        send(reply(intent, "CANCELLED"));
                        return;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // One PROGRESS per chunk of up to 16384 bytes. Example: a 40000-byte body
                    // gives at least three, the last with PROGRESS_BYTES 40000.
                    Intent progressIntent = reply(intent, "PROGRESS");
                    progressIntent.putExtra("com.example.AyatAlkursi.extra.PROGRESS_BYTES", progress);
                    progressIntent.putExtra("com.example.AyatAlkursi.extra.TOTAL_BYTES", total);
                    send(progressIntent);
                }
            } finally {
                out.close();
                in.close();
            }
            Intent downloaded = reply(intent, "DOWNLOADED");
            downloaded.putExtra("com.example.AyatAlkursi.extra.AUTOPLAY", intent.getBooleanExtra("com.example.AyatAlkursi.extra.AUTOPLAY", false));
            downloaded.putExtra("com.example.AyatAlkursi.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.example.AyatAlkursi.extra.AUTOPLAY_INTENT"));
            send(downloaded);
        } catch (IOException e) {
            // Also reached after a partial write, and sendError then removes the partial file.
            sendError(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent reply(Intent request, String event) {
        // Only these three extras are copied, so receivers match a broadcast to its request
        // through them.
        Intent intent = new Intent("com.example.AyatAlkursi.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.AyatAlkursi.extra.FROM_URI", request.getStringExtra("com.example.AyatAlkursi.extra.FROM_URI"));
        intent.putExtra("com.example.AyatAlkursi.extra.TO_PATH", request.getStringExtra("com.example.AyatAlkursi.extra.TO_PATH"));
        intent.putExtra("com.example.AyatAlkursi.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.example.AyatAlkursi.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    // No file is left at TO_PATH after an error.
    private void sendError(Intent request, String message) {
        // Deletes whatever is at TO_PATH, including a file from an earlier download, even when the
        // error came before anything was written.
        new File(request.getStringExtra("com.example.AyatAlkursi.extra.TO_PATH")).delete();
        Intent error = reply(request, "ERROR");
        error.putExtra("com.example.AyatAlkursi.extra.ERROR_MESSAGE", message);
        send(error);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
