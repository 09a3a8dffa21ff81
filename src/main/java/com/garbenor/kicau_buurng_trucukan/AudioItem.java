/*
 * Immutable record of one playlist entry, with its display name cut from the path.
 */
package com.garbenor.kicau_buurng_trucukan;

/**
 * One track of a playlist.
 */
class AudioItem {
    final String title;
    final String description;
    /** A file path or a URL. */
    final String path;
    /** The file name at the end of the path. */
    final String name;
    final String trackType;

    AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
        // Takes everything after the last slash; a path with no slash is its own name, since
        // lastIndexOf gives -1 and substring then starts at 0.
        this.name = path.substring(path.lastIndexOf('/') + 1);
    }
}
