/*
 * Built only through read, which pulls three tags from a retriever whose data source is already
 * set. read turns missing tags into empty strings and gives null when all three are absent.
 */
package net.mivorio.dev594165.app805177;

import android.media.MediaMetadataRetriever;

import java.util.Collections;
import java.util.List;

/** The artist, album and year tags of a file or stream; a missing tag is "". */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;
    /** The album as a list: empty when there is none. */
    final List<String> albums;

    private TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        // An empty album gives an empty list, so an album of "" and a missing album look the same
        // to users of albums.
        albums = album.length() > 0 ? Collections.singletonList(album) : Collections.<String>emptyList();
    }

    /** Reads the tags of the retriever's source; null when it has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A source with any one tag still gets an object; for example, only year "1999" gives
        // artist "", album "" and year "1999".
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist != null ? artist : "", album != null ? album : "", year != null ? year : "");
    }
}
