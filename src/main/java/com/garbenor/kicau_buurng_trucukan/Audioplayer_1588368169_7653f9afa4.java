package com.garbenor.kicau_buurng_trucukan;

import android.content.Intent;

/**
 * A player screen; its playlist is kept by AudioPlayerPlaylistManager. Its callbacks,
 * Audioplayer_1588368169_7653f9afa4$16 to $19, reach it through the static access methods, so it
 * holds fewer than 16 anonymous classes: their class files would take those names.
 */
public class Audioplayer_1588368169_7653f9afa4 extends AudioPlayerScreen {
    /** The message of the last track list that failed to load. */
    String lastErrorMessage = "";
    String infoName = "";
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoComment = "";
    String infoPath = "";
    boolean trackInfoReady;

    public Audioplayer_1588368169_7653f9afa4() {
        super("com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368169_7653f9afa4.PlaylistManager",
                AudioPlayerPlaylistManager.class, "Audioplayer_1588368169_7653f9afa4",
                R.array.audioplayer_1588368169_7653f9afa4_files, R.array.audioplayer_1588368169_7653f9afa4_titles,
                R.array.audioplayer_1588368169_7653f9afa4_descriptions,
                R.array.audioplayer_1588368169_7653f9afa4_track_types);
    }

    static void access$3300(Audioplayer_1588368169_7653f9afa4 activity, AudioItem item, TrackList trackList) {
        activity.showTrackList(item, trackList);
    }

    static void access$5300(Audioplayer_1588368169_7653f9afa4 activity) {
        activity.stopTrackInfoFetch();
    }

    static void access$5100(Audioplayer_1588368169_7653f9afa4 activity) {
        activity.applyTrackInfo();
    }

    static void access$5500(Audioplayer_1588368169_7653f9afa4 activity) {
        activity.refreshTrackInfoState();
    }

    @Override
    Intent loadIntent(String filename) {
        return AudioPlayerPlaylistManager.loadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return AudioPlayerPlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        AudioPlayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackListLoader.LoadListener trackListListener(AudioItem item) {
        return new Audioplayer_1588368169_7653f9afa4$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1588368169_7653f9afa4$17(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1588368169_7653f9afa4$18(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audioplayer_1588368169_7653f9afa4$19(this);
    }

    @Override
    String trackInfoText() {
        return getString(R.string.track_info_7653f9afa4, infoName, infoTitle, infoArtist, infoAlbum, infoComment,
                infoPath);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }

    @Override
    String trackListMessage() {
        return lastErrorMessage;
    }
}
