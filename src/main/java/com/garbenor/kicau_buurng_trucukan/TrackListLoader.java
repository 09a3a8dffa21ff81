/*
 * doInBackground uses isTrackList to decide whether to parse the item's file. It scans the file
 * line by line, pairing each #EXTINF title with the next location. It leaves errorCode and
 * errorMessage in fields for onPostExecute to pass on.
 */
package com.garbenor.kicau_buurng_trucukan;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the track list of an item off the main thread: the tracks of an M3U list (its #EXTINF
 * titles, its locations relative to the list), or a one-track list of any other item. The listener
 * is told on the main thread; after an error it gets onError, then onLoaded(null).
 */
final class TrackListLoader extends AsyncTask<AudioItem, Void, TrackList> {
    interface LoadListener {
        void onLoaded(TrackList trackList);

        void onError(String message, int code);
    }

    /** The list's file can't be read. */
    static final int ERROR_UNREADABLE = -1;
    /** The list holds no track. */
    static final int ERROR_EMPTY = -3;

    private final Context context;
    private final LoadListener listener;
    /**
     * Written on the worker before null is returned and read in onPostExecute; AsyncTask orders
     * the two calls, so the fields need no locking.
     */
    private String errorMessage;
    private int errorCode;

    TrackListLoader(Context context, LoadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    static boolean isTrackList(AudioItem item) {
        // An item counts as a list by an mpegurl type such as audio/x-mpegurl, or by an .m3u path
        // in any case, such as SONGS.M3U.
        return (item.trackType != null && item.trackType.toLowerCase().contains("mpegurl"))
                || item.path.toLowerCase().endsWith(".m3u");
    }

    @Override
    protected TrackList doInBackground(AudioItem... items) {
        AudioItem item = items[0];
        if (!isTrackList(item)) {
            // Any other item plays as itself, in an immutable one-element list.
            return new TrackList(Collections.singletonList(item));
        }
        File file = new File(item.path);
        List<AudioItem> tracks = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // Holds the last #EXTINF title until the next location uses it, then is reset so a
            // title never carries over to a later track.
            String title = null;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    // Takes everything after the first comma; e.g. "#EXTINF:123,Artist - Song"
                    // gives "Artist - Song", and with no comma indexOf gives -1, so the whole line
                    // becomes the title.
                    title = line.substring(line.indexOf(',') + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // URLs and absolute paths are kept as they are; a relative entry is resolved
                    // against the list's folder, e.g. "a.mp3" in /music/list.m3u becomes
                    // /music/a.mp3.
                    String location = line.contains("://") || new File(line).isAbsolute()
                            ? line : new File(file.getParentFile(), line).getPath();
                    // Without a title, the last path part serves; e.g. "song.mp3" for
                    // /music/song.mp3 or for a URL ending in song.mp3.
                    tracks.add(new AudioItem(location, title != null ? title : new File(location).getName(), "", null));
                    title = null;
                }
            }
        } catch (IOException e) {
            // Tracks already collected are dropped, so a read error always ends in null.
            errorCode = ERROR_UNREADABLE;
            errorMessage = context.getString(R.string.track_list_unreadable, item.name);
            return null;
        }
        if (tracks.isEmpty()) {
            errorCode = ERROR_EMPTY;
            errorMessage = context.getString(R.string.track_list_empty, item.name);
            return null;
        }
        return new TrackList(tracks);
    }

    @Override
    protected void onPostExecute(TrackList trackList) {
        if (trackList == null) {
            listener.onError(errorMessage, errorCode);
        }
        // Called on every path, so onLoaded always marks the end of a load, with null after an
        // error.
        listener.onLoaded(trackList);
    }
}
