/*
 * Player screen wired to Audioplayer_1588368168_58ebc976af_PlaylistManager through the base
 * class's constructor arguments and overrides. The track fields and showTrackDialog are the state
 * that trackInfoText and isTrackInfoReady read. The three package methods forward to
 * showTrackList, applyTrackInfo and refreshTrackInfoState under names of their own.
 */
package com.garbenor.kicau_buurng_trucukan;

import android.content.Intent;

/**
 * A player screen; its playlist is kept by Audioplayer_1588368168_58ebc976af_PlaylistManager.
 */
public class Audioplayer_1588368168_58ebc976af extends AudioPlayerScreen {
    /** The message of the last track list that failed to load. */
    String loadErrorMessage = "";
    /**
     * The six track fields are formatted in this order by trackInfoText, and all start empty so
     * dialog 2 can be built before any info arrives.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackDescription = "";
    /** Set once track info is ready to show. */
    boolean showTrackDialog;

    public Audioplayer_1588368168_58ebc976af() {
        // The arrays go in the order files, titles, descriptions, track types, which is how the
        // base class sends them in the EXPAND request.
        super("com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368168_58ebc976af.PlaylistManager",
                Audioplayer_1588368168_58ebc976af_PlaylistManager.class, "Audioplayer_1588368168_58ebc976af",
                R.array.audioplayer_1588368168_58ebc976af_files, R.array.audioplayer_1588368168_58ebc976af_titles,
                R.array.audioplayer_1588368168_58ebc976af_descriptions,
                R.array.audioplayer_1588368168_58ebc976af_track_types);
    }

    void updateTrackList(AudioItem item, TrackList trackList) {
        // Passes through the base check, so a list for an item that is no longer current is
        // dropped.
        showTrackList(item, trackList);
    }

    void trackInfoChanged() {
        applyTrackInfo();
    }

    void currentTrackChanged() {
        // Rebuilds the menu so the track info item follows showTrackDialog.
        refreshTrackInfoState();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1588368168_58ebc976af_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1588368168_58ebc976af_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588368168_58ebc976af_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackListLoader.LoadListener trackListListener(AudioItem item) {
        return new AudioItemLoadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new AudioItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new AudioItemStateRunnable(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    String trackInfoText() {
        return getString(R.string.track_info_58ebc976af, trackTitle, trackArtist, trackAlbum, trackYear,
                trackComment, trackDescription);
    }

    @Override
    boolean isTrackInfoReady() {
        return showTrackDialog;
    }

    @Override
    String trackListMessage() {
        // The message the listener kept, empty until one is set.
        return loadErrorMessage;
    }
}
