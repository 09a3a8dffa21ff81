/*
 * Player screen wired to Audioplayer_1588368169_82e0ede829_PlaylistManager. The constructor passes
 * that manager's action prefix, its playlist id and the four default-playlist string arrays, and
 * the overrides route loading and current-playlist access to the manager's static methods. The
 * track-info fields below are the state that trackInfoText formats for dialog 2 and that
 * isTrackInfoReady reports.
 */
package com.garbenor.kicau_buurng_trucukan;

import android.content.Intent;

/**
 * A player screen; its playlist is kept by Audioplayer_1588368169_82e0ede829_PlaylistManager.
 */
public class AudioPlayerActivity extends AudioPlayerScreen {
    /** The message of the last track list that failed to load. */
    String loadErrorMessage = "";
    /**
     * The six track-info fields start empty, so dialog 2 can be formatted before any info arrives.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoGenre = "";
    String trackInfoComment = "";
    String trackInfoDescription = "";
    /**
     * Read by isTrackInfoReady to enable the track info menu item; it is false until set, so the
     * item starts disabled.
     */
    boolean trackInfoReady;

    public AudioPlayerActivity() {
        // The arrays must come in the order files, titles, descriptions, track types, because the
        // base class sends defaultPlaylist[0] to [3] under those extra names.
        super("com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368169_82e0ede829.PlaylistManager",
                Audioplayer_1588368169_82e0ede829_PlaylistManager.class, "Audioplayer_1588368169_82e0ede829",
                R.array.audioplayer_1588368169_82e0ede829_files, R.array.audioplayer_1588368169_82e0ede829_titles,
                R.array.audioplayer_1588368169_82e0ede829_descriptions,
                R.array.audioplayer_1588368169_82e0ede829_track_types);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1588368169_82e0ede829_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1588368169_82e0ede829_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588368169_82e0ede829_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each tap gets new listener and callback objects bound to the tapped item, so showTrackList
     * can check a late reply against currentTrack.
     */
    @Override
    TrackListLoader.LoadListener trackListListener(AudioItem item) {
        return new AudioLoadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new AudioTrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new AudioTrackInfoUpdate(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new AudioTrackInfoFailed(this);
    }

    @Override
    String trackInfoText() {
        // The six values fill the string resource's format arguments in this order.
        return getString(R.string.track_info_82e0ede829, trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoGenre, trackInfoComment, trackInfoDescription);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }

    @Override
    String trackListMessage() {
        return loadErrorMessage;
    }
}
