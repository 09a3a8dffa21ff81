/*
 * Single-method callback that delivers a TrackInfo, which may be null.
 */
package com.garbenor.kicau_buurng_trucukan;

/**
 * Told on the main thread of a local file's track info, or of null when the file has no tag.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
