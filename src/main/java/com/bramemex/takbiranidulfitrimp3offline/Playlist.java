/*
 * Holds an ordered list of AudioItems together with the current index, playback position, shuffle
 * order and repeat and shuffle modes. advance and moveToPrevious navigate through these, both via
 * the shared step routine. Instances come from three paths: Builder.build for a fresh list,
 * Expander, which fills a Builder from four parallel resource arrays, and Serializer, which parses
 * a saved JSON file into a Builder plus the extra play state. Expander and Serializer each keep a
 * volatile state so another thread can cancel them, and their work loops poll it between items or
 * buffers. Serializer.save writes the playlist's fields back as one JSON object through
 * openFileOutput.
 */
package com.bramemex.takbiranidulfitrimp3offline;

import android.app.Activity;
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
import java.util.Collections;

/**
 * The tracks of a screen, with the current track, the play order and the modes. Built from the
 * resource arrays, or loaded from and saved to a JSON file in the app's private files.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum Source {
        AUTOMATIC
    }

    /** MANUAL is a user's next; AUTOMATIC is the end of a track. */
    public enum Advance {
        MANUAL,
        AUTOMATIC
    }

    public String playlistId;
    public String title;
    public Source source;
    public String audioFolder;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public long timestamp;
    public Builder.State status;
    public String ownerClassName;
    public ArrayList<AudioItem> items;
    public ArrayList<Integer> shuffleOrder;
    public AudioService.PlayState playerState = AudioService.PlayState.Stopped;
    public int currentTrack = -1;
    public int playbackPosition;

    private Playlist(Builder builder) {
        playlistId = builder.playlistId;
        title = builder.title;
        source = builder.source;
        audioFolder = builder.audioFolder;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        timestamp = builder.timestamp;
        status = builder.state;
        ownerClassName = builder.ownerClassName;
        // A missing item list becomes an empty one, so size, isValidIndex and step never see null.
        items = builder.items != null ? builder.items : new ArrayList<AudioItem>();
    }

    /** The playlist that serializer loaded. */
    public Playlist(Serializer serializer, Context context) {
        // Reads builder, which load sets only after parsing every field, so this needs a
        // serializer whose load completed.
        this(serializer.builder);
        shuffleOrder = serializer.shuffleOrder;
        currentTrack = serializer.currentTrack;
        playbackPosition = serializer.playbackPosition;
    }

    /** Whether the screen's playlist has been saved to its file, named after the screen. */
    static boolean isSaved(Context context) {
        // The name comes from the context's runtime class: an activity class PlayerActivity reads
        // PlayerActivity_playlist.json.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    /** Another copy of the same playlist: the ids are equal. */
    public boolean matches(Playlist other) {
        // Only ids count, so two playlists whose ids are both null match each other.
        return other != null && EqualsUtil.equal(playlistId, other.playlistId);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentTrack;
    }

    public void setCurrentIndex(int index) {
        currentTrack = index;
    }

    public boolean isCurrentIndex(int index) {
        // The >= 0 test stops an unset currentTrack of -1 from matching index -1.
        return index >= 0 && index == currentTrack;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    /** Draws a new random play order of all the tracks. */
    public void shuffle() {
        // shuffleOrder lists item indices in play order: play position p plays
        // items[shuffleOrder[p]].
        shuffleOrder = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Moves to the next track in play order and returns it. At the end a manual move wraps to the
     * start, an automatic one only under ALL_TRACKS; otherwise it returns -1 and stays. An
     * automatic move under ONE_TRACK stays on the current track.
     */
    public int advance(Advance advance) {
        // ONE_TRACK repeats only on automatic moves; a manual next still steps, and with no valid
        // current track this falls through to step.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack)) {
            return currentTrack;
        }
        // Wraps for a manual next or under ALL_TRACKS: with 3 tracks on index 2 under OFF, an
        // automatic move returns -1 and currentTrack stays 2.
        return step(1, advance == Advance.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public int moveToPrevious() {
        return step(-1, true);
    }

    private int step(int delta, boolean wrap) {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // A missing or stale order, such as after a load with no shuffleOrder or after the item
        // count changed, is redrawn before use.
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != n)) {
            shuffle();
        }
        // With no current track, position starts just outside the list, at -1 going forward or n
        // going back, so the first step lands on the first or last track in play order; when
        // shuffled, position is where currentTrack sits in shuffleOrder, not the index itself.
        int position = currentTrack < 0 ? (delta > 0 ? -1 : n)
                : shuffled ? shuffleOrder.indexOf(currentTrack) : currentTrack;
        position += delta;
        if (position < 0 || position >= n) {
            if (!wrap) {
                return -1;
            }
            // Wraps one step past either end: -1 becomes n-1 and n becomes 0.
            position = (position + n) % n;
        }
        // Maps the play position back to an item index: with order [2,0,1] on track 0, position 1
        // becomes 2, so currentTrack becomes 1.
        currentTrack = shuffled ? shuffleOrder.get(position) : position;
        return currentTrack;
    }

    public static class Builder {

        public enum State {
            IDLE,
            CANCELLED,
            DONE
        }

        public String playlistId;
        public String title = "";
        public Source source = Source.AUTOMATIC;
        public String audioFolder = "";
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName = "";
        public State state = State.IDLE;
        public ArrayList<AudioItem> items;
        public long timestamp;

        /**
         * Used by Expander and Serializer, which fill in the fields they need; the title stays
         * empty.
         */
        private Builder() {
        }

        /** The title is the screen's. */
        public Builder(Context context) {
            // Only an Activity has a title; other contexts leave it empty.
            if (context instanceof Activity) {
                title = String.valueOf(((Activity) context).getTitle());
            }
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Builds a playlist from the resource arrays for the playlist manager, which can cancel it
     * from another thread.
     */
    public static class Expander {

        public enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * Volatile so that a cancel set from another thread is seen by the expanding loop.
         */
        public volatile State state = State.PENDING;
        public int currentTrack = -1;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public int playbackPosition;
        /**
         * Built with the no-arg Builder, so source, audioFolder and ownerClassName keep their
         * defaults.
         */
        private final Builder builder = new Builder();

        public Expander(String id, String name) {
            builder.playlistId = id;
            builder.title = name;
            builder.items = new ArrayList<>();
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Adds a track for each index of the four parallel arrays; arrays of unequal length add
         * none. Each type must name an AudioItem.Type constant.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel made before this call stays CANCELLED instead of being overwritten by
            // RUNNING.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            if (files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                // The cancel is rechecked for each track, so a cancel stops partway and build then
                // returns null.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Builder item = new AudioItem.Builder();
                    item.file = files[i];
                    item.title = titles[i];
                    item.description = descriptions[i];
                    // valueOf throws IllegalArgumentException for a name with no matching
                    // constant, which ends the whole call.
                    item.type = AudioItem.Type.valueOf(types[i]);
                    builder.items.add(item.build());
                }
            }
            return this;
        }

        /** The expanded playlist, stamped now; null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // Modes and the restored position are applied only here, so they can be set at any
            // time before build.
            builder.repeatMode = repeatMode;
            builder.shuffleMode = shuffleMode;
            builder.timestamp = System.currentTimeMillis();
            builder.state = Builder.State.DONE;
            Playlist playlist = builder.build();
            // The saved track is kept only if it fits the built list: currentTrack 5 with 3 tracks
            // leaves -1 and position 0.
            if (playlist.isValidIndex(currentTrack)) {
                playlist.currentTrack = currentTrack;
                playlist.playbackPosition = playbackPosition;
            }
            state = State.DONE;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. The playlist manager cancels
     * a load from another thread by setting state to CANCELLED.
     */
    public static class Serializer {

        public enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * Volatile for the same cross-thread cancel as Expander.state.
         */
        public volatile State state = State.PENDING;
        /** When the playlist was built or expanded. */
        public long timestamp;
        private Builder builder;
        private ArrayList<Integer> shuffleOrder;
        private int currentTrack = -1;
        private int playbackPosition;
        private Playlist playlist;

        public Serializer() {
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
            // Meant for save; only load fills builder.
            timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is missing, and IOException when it can't be
         * read or parsed.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole file is read into memory before parsing; the loop stops early on a cancel.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled load returns with state still CANCELLED and builder unset.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Builder b = new Builder();
                // Every get call throws JSONException on a missing or mistyped key, and every
                // valueOf throws IllegalArgumentException on an unknown name; the catch below
                // turns both into IOException.
                b.playlistId = json.getString("id");
                b.title = json.getString("title");
                b.source = Source.valueOf(json.getString("source"));
                b.audioFolder = json.getString("audioFolder");
                b.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                b.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                b.timestamp = json.getLong("timestamp");
                b.state = Builder.State.valueOf(json.getString("status"));
                b.ownerClassName = json.getString("ownerClassName");
                JSONArray items = json.getJSONArray("items");
                b.items = new ArrayList<>(items.length());
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem.Builder item = new AudioItem.Builder();
                    // save writes the item under "uri", and load reads it back into the builder's
                    // file field.
                    item.file = o.getString("uri");
                    item.title = o.getString("title");
                    item.description = o.getString("description");
                    item.artist = o.getString("artist");
                    item.album = o.getString("album");
                    item.year = o.getString("year");
                    item.type = AudioItem.Type.valueOf(o.getString("type"));
                    b.items.add(item.build());
                }
                // shuffleOrder is optional; when absent it stays null, and step redraws it on the
                // first shuffled move.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    shuffleOrder = new ArrayList<>(order.length());
                    for (int i = 0; i < order.length(); i++) {
                        shuffleOrder.add(order.getInt(i));
                    }
                }
                currentTrack = json.getInt("currentTrack");
                playbackPosition = json.getInt("playbackPosition");
                // builder and timestamp are set last, only once every field has parsed.
                builder = b;
                timestamp = b.timestamp;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
            // A cancel that arrives during parsing keeps CANCELLED instead of DONE.
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                // Enums are stored by name(), the form that load's valueOf reads back.
                JSONObject json = new JSONObject()
                        .put("id", playlist.playlistId)
                        .put("title", playlist.title)
                        .put("source", playlist.source.name())
                        .put("audioFolder", playlist.audioFolder)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("timestamp", playlist.timestamp)
                        .put("status", playlist.status.name())
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("currentTrack", playlist.currentTrack)
                        .put("playbackPosition", playlist.playbackPosition);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("type", item.type.name()));
                }
                json.put("items", items);
                // Written only once an order has been drawn, matching load's optional read.
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                // MODE_PRIVATE replaces any earlier file of that name in the app's private files.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.DONE;
            } catch (JSONException e) {
                // Only JSONException is caught here; an IOException from the write passes through
                // as thrown.
                state = State.FAILED;
                throw new IOException("Unwritable playlist " + filename, e);
            }
        }
    }
}
