package com.garbenor.kicau_buurng_trucukan;

/**
 * Hands the loaded track list to the activity for this item. Artwork is kept only for status codes
 * -3 and -1.
 */
final class AudioLoadListener implements TrackListLoader.LoadListener {
    final AudioPlayerActivity audioplayer;
    final AudioItem item;

    AudioLoadListener(final AudioPlayerActivity audioplayer,
            final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackList trackList) {
        audioplayer.showTrackList(item, trackList);
    }

    @Override
    public final void onError(String artwork, int code) {
        if (code == -3
                || code == -1) {
            audioplayer.artwork = artwork;
        }
    }
}
