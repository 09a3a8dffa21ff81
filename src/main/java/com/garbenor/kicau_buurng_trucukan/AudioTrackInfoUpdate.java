/*
 * Runnable that stops the fetch and fills the track-info fields from the item's title and
 * description alone. Artist, album, genre and comment are set blank, then it applies them, marks
 * the info ready and swaps dialog 3 for dialog 2.
 */
package com.garbenor.kicau_buurng_trucukan;

/**
 * Same result as a null trackInfo in AudioTrackInfoCallback.
 */
final class AudioTrackInfoUpdate implements Runnable {
    final AudioPlayerActivity audioplayer;
    final AudioItem item;

    AudioTrackInfoUpdate(final AudioPlayerActivity audioplayer,
            final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        audioplayer.stopTrackInfoFetch();
        audioplayer.trackInfoTitle = item.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoGenre = "";
        audioplayer.trackInfoComment = "";
        audioplayer.trackInfoDescription = item.description;
        audioplayer.applyTrackInfo();
        audioplayer.trackInfoReady = true;
        audioplayer.refreshTrackInfoState();
        audioplayer.showDialog(2);
    }
}
