/*
 * read opens the file with MediaMetadataRetriever, pulls four text fields, turns each missing one
 * into an empty string and releases the retriever whatever happens. PlayerActivity calls it off
 * the main thread.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The artist, album, genre and year that an audio file holds; "" for each one it lacks.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;
    public String year;

    /**
     * Returns null when the file holds none of the four. Throws a RuntimeException when the file
     * can't be read.
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = extract(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // The concatenation is empty only when all four fields are empty; for example, an
            // artist alone is enough for a non-null result.
            return (info.artist + info.album + info.genre + info.year).isEmpty() ? null : info;
        } finally {
            try {
                // Called in finally so the retriever is freed on every path; its IOException is
                // swallowed so that it cannot replace the return value or an exception already
                // thrown.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata returns null for an absent key; this is mapped to "" so that read can
        // concatenate the fields.
        return (value != null) ? value : "";
    }
}
