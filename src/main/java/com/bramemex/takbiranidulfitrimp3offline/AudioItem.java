/*
 * Holds one track's metadata in immutable fields built from a mutable Builder, with null text
 * fields turned into empty strings and a missing type into ASSET_FILE. Items travel between
 * components as Parcelables; writeToParcel and CREATOR use the same field order. equals compares
 * every text field and the type, while hashCode uses only uri, title and type, which still agrees
 * with equals.
 */
package com.bramemex.takbiranidulfitrimp3offline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type tells where it is played from: a file bundled in the assets,
 * a file on the device, a remote file that can be downloaded, or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET_FILE,
        LOCAL_FILE,
        REMOTE_FILE,
        LIVE_STREAM
    }

    /** What the player knows of the item's stream before playing it. */
    public static final class StreamInfo {

        private final boolean live;

        StreamInfo(boolean live) {
            this.live = live;
        }

        public boolean isLive() {
            return live;
        }
    }

    /**
     * Built from an empty Builder: every text field is empty and the type is ASSET_FILE, so hasUri
     * is false.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final Type type;
    public final StreamInfo streamInfo;

    private AudioItem(Builder builder) {
        uri = builder.file != null ? builder.file : "";
        title = builder.title != null ? builder.title : "";
        description = builder.description != null ? builder.description : "";
        artist = builder.artist != null ? builder.artist : "";
        album = builder.album != null ? builder.album : "";
        year = builder.year != null ? builder.year : "";
        type = builder.type != null ? builder.type : Type.ASSET_FILE;
        // Derived from the type alone: a LIVE_STREAM item is live and every other item is not.
        streamInfo = new StreamInfo(type == Type.LIVE_STREAM);
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Both the same item, or both absent. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return EqualsUtil.equal(a, b);
    }

    /** The URI decoded and trimmed, so that spellings of one address compare equal. */
    public static String normalizeUri(String uri) {
        // Example: "a%20b " decodes to "a b " and trims to "a b".
        return Uri.decode(uri).trim();
    }

    public boolean hasUri() {
        return uri.length() > 0;
    }

    public boolean isAssetFile() {
        return type == Type.ASSET_FILE;
    }

    public boolean isRemote() {
        // Live streams count as remote too, so AudioService checks the cache for both types.
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return uri.equals(other.uri) && title.equals(other.title)
                && description.equals(other.description) && artist.equals(other.artist)
                && album.equals(other.album) && year.equals(other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Items that are equal share uri, title and type, so they share this hash; description,
        // artist, album and year are left out.
        return (uri.hashCode() * 31 + title.hashCode()) * 31 + type.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel; no string is null because the constructor
        // has replaced nulls with empty strings.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.file = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            // The type is stored by name, so a parcel carrying a name that is not a constant of
            // Type makes valueOf throw IllegalArgumentException.
            builder.type = Type.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        /**
         * Public and mutable; fields left null become empty strings, and a null type becomes
         * ASSET_FILE, when build runs.
         */
        public String file;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public Type type;

        public AudioItem build() {
            // Each call makes a new item, so the builder can be changed and reused afterwards.
            return new AudioItem(this);
        }
    }
}
