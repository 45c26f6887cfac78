/*
 * Immutable track record that can be put in a Parcel; two tracks match by type, uri and title
 * through isSameAs.
 */
package com.obdeno.badbunny.ozuna;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file that ships with the app (uri is "file" or
 * "folder/file", relative to the playlist's folder), a remote file (an http(s) URL), a live
 * stream (a URL that plays without end) or a local file path.
 */
public class AudioItem implements Parcelable {

    /** The kind of track, as the playlist's track types name it. */
    public enum Type {
        ASSET, FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final Type type;

    public AudioItem(String uri, String title, String description, String album, String artist,
                     String year, Type type) {
        // Only uri and type get defaults, "" and FILE; the other strings may stay null.
        this.uri = uri == null ? "" : uri;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.type = type == null ? Type.FILE : type;
    }

    /** An item that is no track: it matches no item of a playlist. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", "", "", "", Type.FILE);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True for a track at an http(s) URL: a remote file or a live stream. */
    public boolean isRemote() {
        // An asset is never remote, even when its uri starts with http.
        return !isAsset() && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file that can be saved to the download cache; live streams can't. */
    public boolean isDownloadable() {
        // Example: an https URL of type LIVE_STREAM is remote but not downloadable; of type FILE
        // it is both.
        return isRemote() && !type.isLiveStream();
    }

    public boolean isSameAs(AudioItem other) {
        // Description, album, artist and year are ignored; the same URL with the same title but
        // another type is a different track.
        return other != null && type == other.type && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    /** Null-safe isSameAs: two nulls are the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The read order in createFromParcel must follow this order field by field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // Stored by name and read back with valueOf, so renaming a constant breaks reading parcels
        // written with the old name.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // A null title or other string is read back as null, and the constructor applies its
            // defaults again.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
