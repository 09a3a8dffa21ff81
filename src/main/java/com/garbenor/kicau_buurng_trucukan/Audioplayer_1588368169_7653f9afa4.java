/*
 * Player screen wired to AudioPlayerPlaylistManager, with its per-tap callbacks as nested classes.
 * One keeps track-list errors and forwards lists to the base screen. Three runnables, run on the
 * UI thread, finish a track-info read by removing progress dialog 3 and then either fill the info
 * fields and show dialog 2 or show a toast. The info fields hold the name, tags and path that
 * trackInfoText formats.
 */
package com.garbenor.kicau_buurng_trucukan;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen; its playlist is kept by AudioPlayerPlaylistManager.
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
    /**
     * False until the first info or no-info result; no code in this class sets it back to false,
     * so the menu item stays enabled for later taps.
     */
    boolean trackInfoReady;

    public Audioplayer_1588368169_7653f9afa4() {
        // The prefix and the class are used apart: the prefix names the broadcasts onCreate
        // listens for, while the class is where the EXPAND request is sent.
        super("com.garbenor.kicau_buurng_trucukan.Audioplayer_1588368169_7653f9afa4.PlaylistManager",
                AudioPlayerPlaylistManager.class, "Audioplayer_1588368169_7653f9afa4",
                R.array.audioplayer_1588368169_7653f9afa4_files, R.array.audioplayer_1588368169_7653f9afa4_titles,
                R.array.audioplayer_1588368169_7653f9afa4_descriptions,
                R.array.audioplayer_1588368169_7653f9afa4_track_types);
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
        return new TrackListListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new ItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new NoTrackInfo(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new TrackInfoFailed(this);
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

    private static final class TrackListListener implements TrackListLoader.LoadListener {
        final Audioplayer_1588368169_7653f9afa4 activity;
        final AudioItem item;

        TrackListListener(Audioplayer_1588368169_7653f9afa4 activity,
                AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackList result) {
            // The result is passed on together with the item captured when this callback was created,
            // so it stays paired with its request.
            activity.showTrackList(item, result);
        }

        /**
         * For any other code the last kept message stays, and it is what showTrackList shows for a
         * null list.
         */
        @Override
        public final void onError(String message, int code) {
            // Only the messages for an empty or unreadable list are kept
            if (code == TrackListLoader.ERROR_EMPTY || code == TrackListLoader.ERROR_UNREADABLE) {
                activity.lastErrorMessage = message;
            }
        }
    }

    private static final class ItemTrackInfoCallback implements TrackInfoCallback {
        final Audioplayer_1588368169_7653f9afa4 activity;
        final AudioItem item;

        ItemTrackInfoCallback(Audioplayer_1588368169_7653f9afa4 activity,
                AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown.
            activity.removeDialog(3);
            // The base method cancels whatever future trackInfoFetch holds at this moment and
            // clears the field.
            activity.stopTrackInfoFetch();
            activity.infoName = item.name;
            // A null info clears title, artist and album, so values from a previous item are not
            // shown. Name and path always come from the item.
            if (info != null) {
                activity.infoTitle = info.title;
                activity.infoArtist = info.artist;
                activity.infoAlbum = info.album;
            } else {
                activity.infoTitle = "";
                activity.infoArtist = "";
                activity.infoAlbum = "";
            }
            // The comment is always cleared, since nothing in TrackInfo is used for it.
            activity.infoComment = "";
            activity.infoPath = item.path;
            // applyTrackInfo only updates dialog 2 when it already exists; otherwise showDialog
            // below builds it from these fields.
            activity.applyTrackInfo();
            // The ready flag is set before dialog 2 is shown.
            activity.trackInfoReady = true;
            // Rebuilding the menu enables the track info item, so dialog 2 can be opened again
            // later.
            activity.refreshTrackInfoState();
            // showDialog(2) reuses the dialog made on the first show, which is why applyTrackInfo
            // ran first.
            activity.showDialog(2);
        }
    }

    /**
     * Used for items whose path holds ://, which the base screen does not try to read.
     */
    private static final class NoTrackInfo implements Runnable {
        final Audioplayer_1588368169_7653f9afa4 activity;
        final AudioItem item;

        NoTrackInfo(Audioplayer_1588368169_7653f9afa4 activity,
                AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same result as a null TrackInfo: the tag fields are cleared, and name and path are taken
            // from the item before dialog 2 is shown.
            activity.removeDialog(3);
            activity.stopTrackInfoFetch();
            activity.infoName = item.name;
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoComment = "";
            activity.infoPath = item.path;
            activity.applyTrackInfo();
            activity.trackInfoReady = true;
            activity.refreshTrackInfoState();
            activity.showDialog(2);
        }
    }

    private static final class TrackInfoFailed implements Runnable {
        final Audioplayer_1588368169_7653f9afa4 activity;

        TrackInfoFailed(Audioplayer_1588368169_7653f9afa4 activity) {
            this.activity = activity;
        }

        /**
         * Unlike the other two results, it leaves trackInfoFetch, the info fields and the ready
         * flag as they were, so dialog 2 and the menu keep the previous item's state.
         */
        @Override
        public final void run() {
            activity.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
