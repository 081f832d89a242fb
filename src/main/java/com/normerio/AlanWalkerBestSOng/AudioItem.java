/*
 * Holds one track's uri, display texts, tags and type. Tracks are compared by uri alone, so two
 * items with different titles but the same uri count as the same track. Type.parse maps the
 * resource strings to the enum, and the type decides whether the uri is an asset path, a
 * downloadable remote file or a stream. writeToParcel and CREATOR must handle the seven fields in
 * the same order.
 */
package com.normerio.AlanWalkerBestSOng;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its uri (an asset path or a network URL, also the cache key), the texts
 * shown for it and its type. Parcelable, so it can travel in a Bundle or an Intent.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of track, as named in the resource types arrays.
     */
    public enum Type {
        ASSET, REMOTE, LIVE_STREAM, PLAYLIST;

        /**
         * @return true for a live stream, which has no end and is never downloaded
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Parses a types-array string: "asset", "remote", "live stream" or "playlist".
         *
         * @param name the string, any case
         * @return the type; anything else is ASSET
         */
        public static Type parse(String name) {
            if ("remote".equalsIgnoreCase(name)) {
                return REMOTE;
            } else if ("live stream".equalsIgnoreCase(name)) {
                return LIVE_STREAM;
            } else if ("playlist".equalsIgnoreCase(name)) {
                return PLAYLIST;
            }
            // Null, empty and unknown strings fall through to ASSET: "Remote" gives REMOTE, but
            // "remote file" gives ASSET.
            return ASSET;
        }
    }

    /** The "no item" sentinel; its empty uri matches no real track. */
    private static final AudioItem EMPTY = new AudioItem("", null, null, Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    /**
     * Creates an item.
     *
     * @param uri the asset path (relative to the playlist folder) or network URL
     * @param title the title shown in the list
     * @param description the description shown in the list
     * @param type the track type
     */
    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * @return true when the item is a remote file that can be downloaded to the cache
     */
    public boolean isCacheable() {
        // Live streams are remote but not cacheable, so only REMOTE items qualify.
        return type == Type.REMOTE;
    }

    /**
     * @return true when the uri names an asset inside the playlist folder
     */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * @return true when the uri is a network URL (a remote file or a live stream)
     */
    public boolean isRemote() {
        // By these checks a PLAYLIST item is neither an asset nor remote.
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    /**
     * @param other another item, or null
     * @return true when both name the same track
     */
    public boolean isSameItem(AudioItem other) {
        return areSame(this, other);
    }

    /**
     * @return the shared "no item" sentinel
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe comparison by uri.
     *
     * @return true when both are null, or both have the same uri
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // The identity check covers two nulls and the same object. Otherwise both items need a
        // non-null uri, so two distinct items with null uris are not the same.
        if (a == b) {
            return true;
        }
        // The empty sentinel matches any other item whose uri is "", and no item with a real path.
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // type.name() needs a non-null type, so an item must have a type before it is parceled.
        dest.writeString(type.name());
    }

    /** Reads the items written by writeToParcel. */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads follow writeToParcel's order: uri, title and description, then album, artist,
            // year and the type name. The type is passed as null and set last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
