/*
 * Static holder of the last playlist loaded or expanded: both setters overwrite the same volatile
 * field, so getPlaylist returns whichever came last, from any thread.
 */
package com.garbenor.kicau_buurng_trucukan;

/**
 * Keeps the playlist that the playlist managers last handed on, for the player.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
