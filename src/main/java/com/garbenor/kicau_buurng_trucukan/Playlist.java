/*
 * Holds a playlist's descriptive fields and its AudioItem list, with two helpers. PlaylistFile
 * reads or writes one playlist as JSON in the app's private files. Its volatile state goes from
 * PENDING through RUNNING to DONE or FAILED, unless another thread sets CANCELLED meanwhile.
 * PlaylistExpander is itself a Playlist: addTracks stores four parallel arrays and marks it
 * running. build then turns the arrays into items and stops early when cancel is called from
 * another thread.
 */
package com.garbenor.kicau_buurng_trucukan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its description and its items.
 */
class Playlist {
    /**
     * Every descriptive field may be null; fromJson leaves absent keys null.
     */
    String id;
    String title;
    String author;
    String artworkUrl;
    String description;
    String location;
    String category;
    String options;
    String folder;
    String source;
    String mode;
    /**
     * Final, and filled in place by fromJson and build, so callers add to it rather than replace
     * it.
     */
    final List<AudioItem> items = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * A playlist file in the app's files directory, as JSON. Its age is the file's modification
     * time. The managers cancel a running load or save by setting {@link #state}.
     */
    static class PlaylistFile {
        enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set by another thread is seen by end and by the is-methods.
         */
        volatile FileState state = FileState.PENDING;
        /**
         * Set by load right after the bytes are read, so it is updated even when parsing then
         * fails.
         */
        long lastModified;
        /**
         * Null after the no-argument constructor until load parses a file.
         */
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == FileState.PENDING;
        }

        boolean isRunning() {
            return state == FileState.RUNNING;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        boolean hasError() {
            return state == FileState.FAILED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        void load(Context context, String name) throws IOException {
            // Set unconditionally, so a CANCELLED left from an earlier run is overwritten when
            // load starts.
            state = FileState.RUNNING;
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // All bytes are collected before decoding, so a multi-byte UTF-8 character split
                // across two 8192-byte reads still decodes correctly.
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    bytes.write(buffer, 0, count);
                }
                lastModified = context.getFileStreamPath(name).lastModified();
                // Parsing needs an items array and a path on every item; any other missing key
                // becomes null.
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                // A cancel that came during the read keeps CANCELLED here, yet playlist has
                // already been replaced.
                end(FileState.DONE);
            } catch (IOException | JSONException e) {
                end(FileState.FAILED);
                // A JSONException becomes an IOException naming the file, with the parse error as
                // its cause.
                throw e instanceof IOException ? (IOException) e : new IOException("Bad playlist " + name, e);
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String name) throws IOException {
            state = FileState.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                // The JSON is written in one call as UTF-8, the encoding load decodes with.
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                end(FileState.DONE);
            } catch (IOException | JSONException e) {
                end(FileState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException("Bad playlist " + name, e);
            }
        }

        /** Ends the running load or save, unless a cancel came meanwhile. */
        private void end(FileState result) {
            if (state == FileState.RUNNING) {
                state = result;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            // Each item is written with four keys; org.json's put with a null value removes the
            // key, so null fields are left out.
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("path", item.path).put("title", item.title)
                        .put("description", item.description).put("trackType", item.trackType));
            }
            // Top-level keys mirror the Playlist fields one to one and are the names fromJson
            // reads back.
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("author", playlist.author).put("artworkUrl", playlist.artworkUrl)
                    .put("description", playlist.description).put("location", playlist.location)
                    .put("category", playlist.category).put("options", playlist.options)
                    .put("folder", playlist.folder).put("source", playlist.source).put("mode", playlist.mode)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // optString with a null fallback keeps a missing key null instead of an empty string.
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
            playlist.author = json.optString("author", null);
            playlist.artworkUrl = json.optString("artworkUrl", null);
            playlist.description = json.optString("description", null);
            playlist.location = json.optString("location", null);
            playlist.category = json.optString("category", null);
            playlist.options = json.optString("options", null);
            playlist.folder = json.optString("folder", null);
            playlist.source = json.optString("source", null);
            playlist.mode = json.optString("mode", null);
            // getJSONArray throws when items is absent or not an array, which load reports as a
            // bad playlist.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // getString makes path required, so one item without a path fails the whole load
                // rather than being skipped.
                playlist.items.add(new AudioItem(item.getString("path"), item.optString("title", null),
                        item.optString("description", null), item.optString("trackType", null)));
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist with the given id and title, the description fields set on it, and one
     * item for each of the files handed to addTracks.
     */
    static class PlaylistExpander extends Playlist {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so that a cancel from another thread is seen by the loop in build on its next
         * pass.
         */
        private volatile State state = State.PENDING;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /**
         * The arrays are kept by reference without copying, and build reads them, so addTracks has
         * to be called first.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            // Set unconditionally, so a cancel made before addTracks is undone.
            state = State.RUNNING;
            return this;
        }

        /**
         * @return the playlist, or null when cancelled or when the four arrays differ in length.
         */
        Playlist build() {
            // A length mismatch returns null before any item is added; e.g. three files with two
            // titles builds nothing.
            if (files.length != titles.length || files.length != descriptions.length
                    || files.length != trackTypes.length) {
                finish();
                return null;
            }
            // Checks for a cancel before each item; items added before it stay in the list even
            // though null is returned.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            finish();
            // Checked again after finish, which leaves CANCELLED in place, so a cancel after the
            // last item still yields null.
            return isCancelled() ? null : this;
        }

        /**
         * Synchronized with cancel so that the check of RUNNING and the move to DONE can't
         * interleave with a cancel and overwrite it.
         */
        private synchronized void finish() {
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        synchronized void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isPending() {
            return state == State.PENDING;
        }
    }
}
