/*
 * Completes a track-info fetch for one item. It removes dialog 3, stops the fetch, and fills the
 * activity's track-info fields from the item and the returned TrackInfo, using blanks when there
 * is none. It then applies them, marks the info ready and shows dialog 2.
 */
package com.garbenor.kicau_buurng_trucukan;

final class AudioTrackInfoCallback implements TrackInfoCallback {
    final AudioPlayerActivity audioplayer;
    final AudioItem item;

    AudioTrackInfoCallback(final AudioPlayerActivity audioplayer,
            final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioplayer.removeDialog(3);
        audioplayer.stopTrackInfoFetch();
        audioplayer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audioplayer.trackInfoArtist = trackInfo.artist;
            audioplayer.trackInfoAlbum = trackInfo.album;
            audioplayer.trackInfoGenre = trackInfo.genre;
        } else {
            audioplayer.trackInfoArtist = "";
            audioplayer.trackInfoAlbum = "";
            audioplayer.trackInfoGenre = "";
        }
        audioplayer.trackInfoComment = "";
        audioplayer.trackInfoDescription = item.description;
        audioplayer.applyTrackInfo();
        // The info is marked ready only after applyTrackInfo, so refreshTrackInfoState sees
        // applied values.
        audioplayer.trackInfoReady = true;
        audioplayer.refreshTrackInfoState();
        audioplayer.showDialog(2);
    }
}
