/*
 * PlaylistBuilder collects a playlist's fields and four parallel track lists, and build hands
 * those same list objects to the Playlist, so anything later added to them shows in it.
 * PlaylistLoader's save writes a JSON header line followed by one JSON array per track in the
 * order file, title, description, type. load reads that back and feeds the builder one track at a
 * time. Both classes keep a volatile state that another thread can set to CANCELLED, which stops
 * their loops between tracks. A cancelled builder then returns null from build, and a cancelled
 * load keeps its previous playlist.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name and metadata, and four parallel lists holding each track's file name,
 * title, description and type.
 */
public class Playlist {
    public final String id;
    public final String name;
    /**
     * type, source, options and extras are copied from the builder, can still be changed after
     * build, and are saved and loaded with the header.
     */
    public String type;
    public String source;
    public String options;
    public String extras;
    /**
     * These are the builder's own list objects, not copies, and index i in each of the four lists
     * describes the same track.
     */
    public final List<String> tracks;
    public final List<String> songs;
    public final List<String> markers;
    public final List<String> trackTypes;

    Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        type = builder.type;
        source = builder.source;
        options = builder.options;
        extras = builder.extras;
        tracks = builder.tracks;
        songs = builder.songs;
        markers = builder.markers;
        trackTypes = builder.trackTypes;
    }

    /**
     * Builds a playlist, appending tracks to the lists it holds. The lists may be set before adding.
     */
    public static class PlaylistBuilder {
        /**
         * STARTED until the first addTracks call, RUNNING while tracks are being added, BUILT
         * after build, and CANCELLED once cancel is called; only CANCELLED makes build return
         * null.
         */
        private enum State { STARTED, RUNNING, BUILT, CANCELLED }

        public final String id;
        public final String name;
        public String type;
        public String source;
        public String options;
        public String extras;
        /**
         * Public and replaceable, so a caller may put its own lists here before adding tracks;
         * build passes on whichever lists are here at that moment.
         */
        public List<String> tracks = new ArrayList<>();
        public List<String> songs = new ArrayList<>();
        public List<String> markers = new ArrayList<>();
        public List<String> trackTypes = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by the loop in addTracks.
         */
        private volatile State state = State.STARTED;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Appends one track for each file name, stopping early when cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            // Only the first call moves the state from STARTED to RUNNING. After build or cancel,
            // the loop below adds nothing.
            if (state == State.STARTED) {
                state = State.RUNNING;
            }
            // The state is checked before each track, so a cancel takes effect between tracks. All
            // four arrays are indexed up to files.length, so each must be at least that long; a
            // shorter one throws ArrayIndexOutOfBoundsException after the earlier tracks have
            // already been appended.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                tracks.add(files[i]);
                songs.add(titles[i]);
                markers.add(descriptions[i]);
                trackTypes.add(types[i]);
            }
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            if (state == State.CANCELLED) {
                return null;
            }
            // Calling build a second time gives another Playlist that shares the same lists.
            state = State.BUILT;
            return new Playlist(this);
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isStarted() {
            return state == State.STARTED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's private files. The file holds a
     * header line with the save time, id, name and metadata, then one line for each track.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.IDLE;
        public long savedAtMillis;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. Content that is not a playlist
         * leaves hasFailed() true. Setting state to CANCELLED stops the reading.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                // An empty file is treated like content that is not a playlist: the JSONException
                // is caught below and the state becomes FAILED.
                String first = reader.readLine();
                if (first == null) {
                    throw new JSONException("empty playlist file");
                }
                JSONObject header = new JSONObject(first);
                // id is required, and a missing one throws JSONException and fails the load; name
                // and the metadata read back as null when absent.
                PlaylistBuilder builder = new PlaylistBuilder(header.getString("id"), header.optString("name", null));
                builder.type = header.optString("type", null);
                builder.source = header.optString("source", null);
                builder.options = header.optString("options", null);
                builder.extras = header.optString("extras", null);
                String line;
                // Checking the state before each read lets a cancel from another thread stop the
                // loading here. Blank lines are not skipped: a blank line is not a JSON array and
                // fails the load.
                while (state == LoadState.LOADING && (line = reader.readLine()) != null) {
                    JSONArray track = new JSONArray(line);
                    // Each track goes through addTracks on its own as four one-element arrays. A
                    // missing index makes getString throw JSONException, which fails the load.
                    builder.addTracks(new String[]{track.getString(0)}, new String[]{track.getString(1)},
                            new String[]{track.getString(2)}, new String[]{track.getString(3)});
                }
                // savedAt is read only after all tracks, so a header without it still ends in
                // FAILED. After a cancel, nothing is stored here, and savedAtMillis and playlist
                // keep their earlier values.
                if (state == LoadState.LOADING) {
                    savedAtMillis = header.getLong("savedAt");
                    playlist = builder.build();
                    state = LoadState.DONE;
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        /**
         * Writes the playlist given to the constructor or stored by an earlier load. The state
         * goes from SAVING to DONE, or to FAILED with the JSONException rethrown wrapped in an
         * IOException.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                // Taken once the file is open; this is the value load later returns as
                // savedAtMillis.
                savedAtMillis = System.currentTimeMillis();
                // Putting a null value removes the key, so null fields are left out of the header,
                // and load's optString reads them back as null.
                JSONObject header = new JSONObject()
                        .put("savedAt", savedAtMillis)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("type", playlist.type)
                        .put("source", playlist.source)
                        .put("options", playlist.options)
                        .put("extras", playlist.extras);
                // JSONObject's toString has no line breaks, so the whole header stays on the first
                // line, which is where load reads it.
                writer.write(header + "\n");
                for (int i = 0; i < playlist.tracks.size(); i++) {
                    // The same order in which load reads tracks back: index 0 is the file, 1 the
                    // title, 2 the description and 3 the type.
                    writer.write(new JSONArray().put(playlist.tracks.get(i)).put(playlist.songs.get(i))
                            .put(playlist.markers.get(i)).put(playlist.trackTypes.get(i)) + "\n");
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Null until a load completes, unless a playlist was given to the constructor.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }
    }
}
