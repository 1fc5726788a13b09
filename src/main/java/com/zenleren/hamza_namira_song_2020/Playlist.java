/*
 * Models a playlist and the two ways one is produced. PlaylistExpander turns parallel string
 * arrays into tracks numbered from 1, and PlaylistLoader writes a playlist to a JSON file and
 * reads it back. Both keep a volatile state that the managers set to cancelled from the main
 * thread while the work runs on a worker thread. Both check that state only between tracks, so a
 * cancel never leaves a track half-built. The fields are package-private and filled directly by
 * these builders.
 */
package com.zenleren.hamza_namira_song_2020;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A playlist: its metadata and its tracks in order. PlaylistExpander builds one from the app's
 * string arrays, and PlaylistLoader saves it to and loads it from a file in the app's files
 * folder.
 */
public class Playlist {
    String id;
    String title;
    String description;
    String source;
    String creator;
    String notes;
    /**
     * Final, so the list object stays the same; builders add to it rather than replace it.
     */
    final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * Only id and title are set here; the other metadata fields start null and are assigned
     * afterwards.
     */
    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads or saves a playlist on the calling thread. The file holds one JSON object: the
     * playlist's fields, the time it was saved, and its tracks. A null field is left out of the
     * file and comes back as null.
     */
    static class PlaylistLoader {
        /**
         * IDLE until load or save is first called. Each call sets LOADING or SAVING and ends in
         * DONE or FAILED; only load looks at CANCELLED, and it then returns early.
         */
        enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Used both to encode in save and to decode in load, so a saved file reads back with the
         * same characters.
         */
        private static final String CHARSET = "UTF-8";
        private static final int BUFFER_SIZE = 8192;
        private static final String KEY_TIMESTAMP = "timestamp";
        private static final String KEY_ID = "id";
        private static final String KEY_TITLE = "title";
        private static final String KEY_DESCRIPTION = "description";
        private static final String KEY_SOURCE = "source";
        private static final String KEY_CREATOR = "creator";
        private static final String KEY_NOTES = "notes";
        private static final String KEY_TRACKS = "tracks";
        private static final String KEY_URI = "uri";
        private static final String KEY_TYPE = "type";
        private static final String KEY_TRACK_NUMBER = "trackNumber";
        private static final String KEY_DISC_COUNT = "discCount";

        /**
         * Volatile because the managers set it to CANCELLED on the main thread while a load runs
         * on their worker thread.
         */
        volatile LoaderState state = LoaderState.IDLE;

        /** When the loaded file was saved, in milliseconds since the epoch. */
        long timestamp;

        /**
         * Given by the second constructor for save, or created by load; with the no-argument
         * constructor it is null until load runs.
         */
        private Playlist playlist;

        /**
         * For loading; save needs the playlist given to the other constructor.
         */
        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isLoading() {
            return LoaderState.LOADING == state;
        }

        boolean isSaving() {
            return LoaderState.SAVING == state;
        }

        boolean isCancelled() {
            return LoaderState.CANCELLED == state;
        }

        boolean hasFailed() {
            return LoaderState.FAILED == state;
        }

        /**
         * Reads the file from the app's files folder. A missing file throws FileNotFoundException;
         * a file that can't be read or parsed throws IOException. A cancel stops the load before
         * the next track, and the loader stays CANCELLED.
         */
        void load(Context context, String fileName) throws IOException {
            // Setting LOADING replaces any earlier state, so only a cancel made after this line is
            // seen.
            state = LoaderState.LOADING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // openFileInput looks in the app's private files folder; a missing file's
                // FileNotFoundException passes through the IOException catch below, which marks
                // the loader FAILED.
                FileInputStream in = context.openFileInput(fileName);
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int count;
                    // The whole file is read into memory first, since JSONObject parses the
                    // complete text.
                    while (-1 != (count = in.read(buffer))) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString(CHARSET));
                // timestamp and tracks are required: without them JSONException is thrown and the
                // loader fails, while the metadata keys are optional.
                timestamp = json.getLong(KEY_TIMESTAMP);
                playlist = new Playlist(json.optString(KEY_ID, null), json.optString(KEY_TITLE, null));
                playlist.description = json.optString(KEY_DESCRIPTION, null);
                playlist.source = json.optString(KEY_SOURCE, null);
                playlist.creator = json.optString(KEY_CREATOR, null);
                playlist.notes = json.optString(KEY_NOTES, null);
                JSONArray tracks = json.getJSONArray(KEY_TRACKS);
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        // The loader stays CANCELLED, and playlist keeps the tracks read so far;
                        // nothing is thrown, so callers must check isCancelled after load returns.
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    // uri, title, description and type may be missing and come back null, but
                    // trackNumber and discCount must be present and numeric.
                    playlist.tracks.add(new AudioItem(track.optString(KEY_URI, null),
                            track.optString(KEY_TITLE, null), track.optString(KEY_DESCRIPTION, null),
                            track.optString(KEY_TYPE, null), track.getInt(KEY_TRACK_NUMBER),
                            track.getInt(KEY_DISC_COUNT)));
                }
                // Reached only when every track was read with no cancel.
                state = LoaderState.DONE;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Parse errors are wrapped so callers handle one exception type for every failure.
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist given to the constructor, with the time of saving, to the file in
         * the app's files folder, replacing it.
         */
        void save(Context context, String fileName) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONObject json = new JSONObject();
                // The saved time comes from the clock at saving, not from the timestamp field.
                json.put(KEY_TIMESTAMP, System.currentTimeMillis());
                json.put(KEY_ID, playlist.id);
                json.put(KEY_TITLE, playlist.title);
                json.put(KEY_DESCRIPTION, playlist.description);
                json.put(KEY_SOURCE, playlist.source);
                json.put(KEY_CREATOR, playlist.creator);
                json.put(KEY_NOTES, playlist.notes);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put(KEY_URI, item.uri);
                    track.put(KEY_TITLE, item.title);
                    track.put(KEY_DESCRIPTION, item.description);
                    track.put(KEY_TYPE, item.type);
                    track.put(KEY_TRACK_NUMBER, item.trackNumber);
                    track.put(KEY_DISC_COUNT, item.discCount);
                    tracks.put(track);
                }
                json.put(KEY_TRACKS, tracks);
                // The whole JSON is built before the file is opened, so a JSONException leaves any
                // earlier file untouched; MODE_PRIVATE replaces an existing file of that name and
                // keeps it readable by this app only.
                FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(CHARSET));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Returns the playlist that load read. This file format needs nothing from the context.
         */
        Playlist createPlaylist(Context context) {
            // Returns null on a loader built without a playlist until load has run; after a
            // cancelled load it holds the tracks read so far.
            return playlist;
        }
    }

    /**
     * Builds a playlist from parallel arrays, one track a file in the arrays' order. The state
     * field is volatile because the managers cancel from the main thread while expand runs on
     * their worker thread.
     */
    static class PlaylistExpander {
        /**
         * STARTED until expand runs; expand moves it through EXPANDING to EXPANDED, and cancel
         * sets CANCELLED from any state.
         */
        enum ExpanderState { STARTED, EXPANDING, EXPANDED, CANCELLED }

        /** The arrays name no discs, so each expanded track is on a single disc. */
        private static final int DISC_COUNT = 1;

        /**
         * Optional metadata that expand copies into the playlist; set these before calling it.
         */
        String description;
        String source;
        String creator;
        String notes;

        private final String id;
        private final String title;
        /**
         * Set by setTracks, which must be called before expand. files alone sets the track count,
         * so the other three arrays must be at least as long.
         */
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        private volatile ExpanderState state = ExpanderState.STARTED;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The arrays are kept, not copied, so changes to them before expand show up in the
         * playlist.
         */
        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns the playlist, or null once cancelled: a cancel that came before expand started
         * is kept, and one that comes while it runs stops it before the next track.
         */
        Playlist expand() {
            // A cancel made before expand is honoured here, and null is returned without building
            // anything.
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.EXPANDING;
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.source = source;
            playlist.creator = creator;
            playlist.notes = notes;
            // Example: a files array of length 3 gives tracks numbered 1, 2 and 3, each with a
            // disc count of 1.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    // The partly built playlist is dropped, and the state stays CANCELLED.
                    return null;
                }
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i],
                        i + 1, DISC_COUNT));
            }
            state = ExpanderState.EXPANDED;
            return playlist;
        }

        /**
         * True only until expand begins, and false once cancel is called.
         */
        boolean isStarted() {
            return ExpanderState.STARTED == state;
        }

        boolean isExpanding() {
            return ExpanderState.EXPANDING == state;
        }

        boolean isCancelled() {
            return ExpanderState.CANCELLED == state;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }
    }
}
