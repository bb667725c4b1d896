/*
 * An immutable playlist built by one of two helpers. PlaylistLoader parses a saved JSON file into
 * its fields, or wraps a playlist to save it. PlaylistExpander collects tracks from parallel
 * arrays. Both keep a volatile state that another thread can set to cancelled, and both check it
 * between steps, so a cancel stops the work early.
 */
package com.braviren.AyatAlkursi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes one as an app file; PlaylistExpander
 * builds one with tracks from resource arrays.
 */
public class Playlist {

    /**
     * Immutable; each field is stored exactly as given, null included.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String title;
    public final String description;
    public final String artwork;
    public final String author;
    public final String category;
    public final List<Track> tracks;

    private Playlist(String id, String title, String description, String artwork, String author, String category, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.artwork = artwork;
        this.author = author;
        this.category = category;
        // The list is copied, so later changes to a helper's list do not reach the playlist, and
        // callers cannot modify tracks.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * The playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        this(loader.id, loader.title, loader.description, loader.artwork, loader.author, loader.category, loader.tracks);
    }

    /**
     * Reads a playlist from an app file, or wraps one to write it there. The JSON file holds the
     * time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Volatile because PlaylistManager sets it to CANCELLED from the main thread while load
         * runs on its worker thread.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        // When the file was saved, in milliseconds since the epoch.
        public long timestamp;

        private String id;
        private String title;
        private String description;
        private String artwork;
        private String author;
        private String category;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            description = playlist.description;
            artwork = playlist.artwork;
            author = playlist.author;
            category = playlist.category;
            tracks.addAll(playlist.tracks);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Content that does not parse sets FAILED; a cancel stops the load.
         *
         * @throws java.io.FileNotFoundException when the app has no file of that name.
         */
        public void load(Context context, String name) throws IOException {
            // A loader cancelled before it starts never opens the file.
            if (isCancelled())
                return;
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // When the file is missing, this throws after state has become RUNNING, and state
            // stays RUNNING.
            InputStream in = context.openFileInput(name);
            try {
                byte[] buffer = new byte[8192];
                // A cancel stops the reading. State stays CANCELLED whatever the parse below does,
                // because FINISHED and FAILED are only set when the loader is not cancelled.
                for (int count; (count = in.read(buffer)) > 0 && !isCancelled(); )
                    bytes.write(buffer, 0, count);
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp, id and tracks are required; a missing one throws JSONException, which
                // gives FAILED. The other fields are optional.
                timestamp = json.getLong("timestamp");
                id = json.getString("id");
                title = json.optString("title");
                description = json.optString("description");
                artwork = json.optString("artwork");
                author = json.optString("author");
                category = json.optString("category");
                JSONArray array = json.getJSONArray("tracks");
                // Tracks are appended to the list, so loading twice with one loader doubles them.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.optString("file"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                if (!isCancelled())
                    state = LoaderState.FINISHED;
            } catch (JSONException e) {
                if (!isCancelled())
                    state = LoaderState.FAILED;
            }
        }

        /**
         * Writes the playlist with the current time.
         */
        public void save(Context context, String name) throws IOException {
            // The timestamp is updated even when writing then fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray array = new JSONArray();
                for (Track track : tracks)
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                // org.json drops a key whose value is null, so a null field is left out of the
                // file.
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", id)
                        .put("title", title).put("description", description).put("artwork", artwork)
                        .put("author", author).put("category", category).put("tracks", array);
                // The file is opened only after the JSON is built, so a JSON failure leaves the
                // old file as it was; MODE_PRIVATE replaces its content.
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist with tracks from four parallel arrays; a cancel makes build() give null.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile for the same cross-thread cancel as the loader's state.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String description;
        public String artwork;
        public String author;
        public String category;

        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * One track per file, with the title, description and type at the same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander stays CANCELLED. The loop also stops at the first cancel,
            // keeping the tracks added so far.
            if (!isCancelled())
                state = ExpanderState.RUNNING;
            // Every array must be at least as long as files, or indexing throws. Example: three
            // files give three tracks, each taking entry i of the other arrays.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        /**
         * @return the playlist, or null once cancelled.
         */
        public Playlist build() {
            if (isCancelled())
                return null;
            // The playlist copies the tracks collected so far; a later addTracks call does not
            // change it.
            state = ExpanderState.FINISHED;
            return new Playlist(id, title, description, artwork, author, category, tracks);
        }
    }
}
