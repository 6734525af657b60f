package com.draderen.onedirectiondailyoffical;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A playlist and its tracks, held as four parallel arrays: segments (the files' URLs),
 * segmentTitles, segmentDescriptions and segmentTypes ("file", or "stream" for a track that has
 * nothing to download).
 */
public class Playlist {

    public String id;
    public String name;
    public String title;
    public String artist;
    public String description;
    public String genre;
    public String imageUrl;
    public String author;
    public String category;
    public String version;
    public long timestamp;
    public String imageName;
    public String copyright;
    public String[] segments;
    public String[] segmentTitles;
    public String[] segmentDescriptions;
    public String[] segmentTypes;

    /**
     * Saves a playlist with its save time to an app private file and loads it back. Setting state
     * to CANCELLED from another thread stops a load or save in progress.
     */
    public static class PlaylistLoader {

        public enum LoaderState { READY, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.READY;
        /**
         * When the file was saved, in milliseconds since 1970.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * A missing file throws FileNotFoundException; a cancelled load returns with no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.LOADING;
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                long savedAt = in.readLong();
                Playlist read = new Playlist();
                read.id = readString(in);
                read.name = readString(in);
                read.title = readString(in);
                read.artist = readString(in);
                read.description = readString(in);
                read.genre = readString(in);
                read.imageUrl = readString(in);
                read.author = readString(in);
                read.category = readString(in);
                read.version = readString(in);
                read.timestamp = in.readLong();
                read.imageName = readString(in);
                read.copyright = readString(in);
                read.segments = readArray(in);
                read.segmentTitles = readArray(in);
                read.segmentDescriptions = readArray(in);
                read.segmentTypes = readArray(in);
                if (isCancelled()) {
                    return;
                }
                timestamp = savedAt;
                playlist = read;
                state = LoaderState.DONE;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * The file is written only once the whole playlist is, so a cancelled save, which throws,
         * leaves the file as it was.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            long savedAt = System.currentTimeMillis();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(savedAt);
            writeString(out, playlist.id);
            writeString(out, playlist.name);
            writeString(out, playlist.title);
            writeString(out, playlist.artist);
            writeString(out, playlist.description);
            writeString(out, playlist.genre);
            writeString(out, playlist.imageUrl);
            writeString(out, playlist.author);
            writeString(out, playlist.category);
            writeString(out, playlist.version);
            out.writeLong(playlist.timestamp);
            writeString(out, playlist.imageName);
            writeString(out, playlist.copyright);
            writeArray(out, playlist.segments);
            writeArray(out, playlist.segmentTitles);
            writeArray(out, playlist.segmentDescriptions);
            writeArray(out, playlist.segmentTypes);
            if (isCancelled()) {
                throw new InterruptedIOException("Saving " + filename + " was cancelled");
            }
            try {
                OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    bytes.writeTo(file);
                } finally {
                    file.close();
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            timestamp = savedAt;
            state = LoaderState.DONE;
        }

        private String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private String[] readArray(DataInputStream in) throws IOException {
            int length = in.readInt();
            if (length < 0) {
                return null;
            }
            String[] array = new String[length];
            for (int i = 0; i < length && !isCancelled(); i++) {
                array[i] = readString(in);
            }
            return array;
        }

        private void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        private void writeArray(DataOutputStream out, String[] array) throws IOException {
            out.writeInt(array == null ? -1 : array.length);
            for (int i = 0; array != null && i < array.length && !isCancelled(); i++) {
                writeString(out, array[i]);
            }
        }
    }

    /**
     * Builds a full playlist from a partial one: the managers set the fields it shares with
     * Playlist, addTracks appends tracks and build makes the playlist. cancel() stops an expansion.
     */
    public static class PlaylistExpander extends Playlist {

        private volatile boolean pending = true;
        private volatile boolean expanding;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isExpanding() {
            return expanding;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            pending = false;
            expanding = true;
            int start = segments == null ? 0 : segments.length;
            int length = start + files.length;
            segments = resize(segments, length);
            segmentTitles = resize(segmentTitles, length);
            segmentDescriptions = resize(segmentDescriptions, length);
            segmentTypes = resize(segmentTypes, length);
            for (int i = 0; i < files.length && !cancelled; i++) {
                segments[start + i] = files[i];
                segmentTitles[start + i] = titles[i];
                segmentDescriptions[start + i] = descriptions[i];
                segmentTypes[start + i] = trackTypes[i];
            }
            expanding = false;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.artist = artist;
            playlist.description = description;
            playlist.genre = genre;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            playlist.version = version;
            playlist.timestamp = timestamp;
            playlist.imageName = imageName;
            playlist.copyright = copyright;
            playlist.segments = segments;
            playlist.segmentTitles = segmentTitles;
            playlist.segmentDescriptions = segmentDescriptions;
            playlist.segmentTypes = segmentTypes;
            return playlist;
        }

        private static String[] resize(String[] array, int length) {
            return array == null ? new String[length] : Arrays.copyOf(array, length);
        }
    }
}
