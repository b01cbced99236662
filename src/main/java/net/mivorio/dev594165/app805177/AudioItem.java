/*
 * Value type for a playlist entry, passed between components as a Parcelable. TrackType decides
 * how an entry plays and whether it may be cached, and parse turns a type string and uri into a
 * type. Matching between items uses uri and title only. Two items with the same uri and title but
 * different metadata therefore count as the same track.
 */
package net.mivorio.dev594165.app805177;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is an asset path (relative to the playlist's audio folder) or an
 * http(s) URL. Artist, album and year stay null unless a lookup fills them.
 */
public class AudioItem implements Parcelable {
    /** The kind of entry; the names are the values of the _track_types resource arrays. */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, M3U;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** An empty or unknown type is guessed from the uri: http is REMOTE, ".m3u" is M3U, else ASSET. */
        static TrackType parse(String type, String uri) {
            for (TrackType t : values()) {
                // Trimmed and compared case-insensitively, so " remote " gives REMOTE. A null type
                // matches no name and falls through to the guess below.
                if (t.name().equalsIgnoreCase(type == null ? "" : type.trim())) return t;
            }
            String u = uri == null ? "" : uri.toLowerCase();
            // The m3u test comes first, so an http URL ending in .m3u is M3U, not REMOTE.
            // Lower-casing lets HTTP and .M3U match too.
            return u.endsWith(".m3u") ? M3U : u.startsWith("http") ? REMOTE : ASSET;
        }
    }

    /**
     * A single shared instance: every empty() call returns this same object.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** A placeholder that matches no row. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** A remote item plays from its URL, which share texts append. */
    public boolean isRemote() {
        return trackType == TrackType.REMOTE || trackType == TrackType.LIVE_STREAM;
    }

    /** Only a remote file can be downloaded; a live stream never ends. */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE;
    }

    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so two items with null titles and the same
        // uri match. Description, artist, album, year and type are ignored.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track, and a null never matches a non-null item.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // trackType must be set, because its name is written, and createFromParcel rebuilds it
        // with valueOf from that name.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in exactly the order writeToParcel wrote: uri, title and description go to the
            // constructor. The type, written last, is read after year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
