/*
 * Keeps the most recently loaded or expanded playlist in one volatile static field, so a read on
 * any thread sees the latest one handed over.
 */
package com.braviren.AyatAlkursi;

/**
 * Stand-in for the app's player service, which is not part of this code: it keeps the playlist
 * the PlaylistManager hands it as the one to play.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
