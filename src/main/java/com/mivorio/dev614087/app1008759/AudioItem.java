package com.mivorio.dev614087.app1008759;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/** One track of a playlist. */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

    /** A track's kind, from the word of its entry in a screen's track types. */
    enum TrackType {
        /** A file under the app's assets. */
        ASSET,
        /** A remote audio file: streamed, and it may be downloaded. */
        AUDIO,
        /** A live stream. */
        LIVE,
        /** A podcast feed, expanded into one track per enclosure. */
        FEED;

        boolean isLiveStream() {
            return this == LIVE;
        }

        static TrackType of(String word) {
            return valueOf(word.trim().toUpperCase(Locale.US));
        }
    }

    /** The asset path or the remote URL. */
    final String uri;
    final String title;
    final String description;
    final TrackType type;
    String artist;
    String album;
    String year;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** Matches no track. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: two nulls are the same, a null and a track are not. */
    static boolean areSame(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.isSameAs(second));
    }

    /** The same track: its URI and title are equal. */
    boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    /** An asset track's path in the assets: inside the playlist's folder, when it has one. */
    String assetPath(String folder) {
        return folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file, which may be downloaded into the cache. */
    boolean isCacheable() {
        return type == TrackType.AUDIO;
    }

    /** The URI points at the network, so it means something to whoever it is shared with. */
    boolean hasShareableUri() {
        return type == TrackType.AUDIO || type == TrackType.LIVE;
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
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(),
                    TrackType.valueOf(source.readString()));
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
