/*
 * Wraps the list of tracks an item resolves to, keeping the list as given without copying it.
 */
package com.garbenor.kicau_buurng_trucukan;

import java.util.List;

/**
 * The tracks that an item plays: those of an M3U list, or the item itself.
 */
final class TrackList {
    final List<AudioItem> tracks;

    TrackList(List<AudioItem> tracks) {
        this.tracks = tracks;
    }
}
