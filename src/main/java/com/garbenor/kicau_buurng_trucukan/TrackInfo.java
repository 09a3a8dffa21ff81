/*
 * Reads the fixed 128-byte trailer at the end of an audio file. When the trailer starts with TAG,
 * it is split into fixed-width ISO-8859-1 text fields and a one-byte genre number.
 */
package com.garbenor.kicau_buurng_trucukan;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * A track's ID3v1 tag: the last 128 bytes of the file, starting with "TAG".
 */
final class TrackInfo {
    private static final int TAG_SIZE = 128;

    final String title;
    final String artist;
    final String album;
    final String year;
    /** The genre's number, as text. */
    final String genre;

    private TrackInfo(byte[] tag) {
        title = text(tag, 3, 30);
        artist = text(tag, 33, 30);
        album = text(tag, 63, 30);
        year = text(tag, 93, 4);
        // The last byte is masked with 0xff so values above 127 stay positive; e.g. byte -1 gives
        // "255".
        genre = String.valueOf(tag[TAG_SIZE - 1] & 0xff);
    }

    private static String text(byte[] tag, int offset, int length) {
        // Zero padding becomes spaces and trim then drops it together with outer blanks; e.g.
        // "Song" followed by three zero bytes gives "Song".
        return new String(tag, offset, length, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
    }

    /**
     * @return the file's tag, or null when it has none.
     * @throws IOException when the file can't be read.
     */
    static TrackInfo read(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // A file shorter than the tag can't hold one, so it gives null without seeking.
            if (in.length() < TAG_SIZE) {
                return null;
            }
            byte[] tag = new byte[TAG_SIZE];
            in.seek(in.length() - TAG_SIZE);
            in.readFully(tag);
            return text(tag, 0, 3).equals("TAG") ? new TrackInfo(tag) : null;
        }
    }
}
