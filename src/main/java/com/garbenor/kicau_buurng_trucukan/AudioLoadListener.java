package com.garbenor.kicau_buurng_trucukan;

/**
 * Hands the loaded track list to the activity for this item. The error message is kept only for an
 * empty or unreadable list.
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
    public final void onError(String message, int code) {
        if (code == TrackListLoader.ERROR_EMPTY
                || code == TrackListLoader.ERROR_UNREADABLE) {
            audioplayer.loadErrorMessage = message;
        }
    }
}
