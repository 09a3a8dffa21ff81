package com.garbenor.kicau_buurng_trucukan;

/**
 * Same result as a null trackInfo in AudioTrackInfoCallback, except that refreshTrackInfoState
 * runs before the fields are set and before trackInfoReady.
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
        audioplayer.refreshTrackInfoState();
        audioplayer.trackInfoTitle = item.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoGenre = "";
        audioplayer.trackInfoComment = "";
        audioplayer.trackInfoDescription = item.description;
        audioplayer.applyTrackInfo();
        audioplayer.trackInfoReady = true;
        audioplayer.showDialog(2);
    }
}
