package com.ixlevan.usarock;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a live stream, a remote audio file or an asset under the playlist
 * folder. Items are immutable. They travel as Parcelables in saved state and in intents to
 * SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track. Its lower-case name is the token used in the track-type arrays and in
     * saved playlists: "live", "remote" or "asset".
     */
    public enum Type {
        LIVE,
        REMOTE,
        ASSET;

        /**
         * Live streams have no end and cannot be downloaded, cached or set as sounds.
         */
        public boolean isLiveStream() {
            return this == LIVE;
        }

        String token() {
            return name().toLowerCase(Locale.US);
        }

        /**
         * Unknown or missing tokens give REMOTE.
         */
        static Type fromToken(String token) {
            if (token != null) {
                for (Type type : values()) {
                    if (type.token().equals(token.trim().toLowerCase(Locale.US))) return type;
                }
            }
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, Type.REMOTE);

    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    /**
     * The stream or file URL, or for assets the file name under the playlist folder. It is also
     * the item's key in the audio cache.
     */
    public final String uri;
    public final Type type;

    AudioItem(String title, String description, String album, String artist, String year, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.uri = uri;
        this.type = type;
    }

    /**
     * A shared placeholder with no uri, which is the same as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True when the uri is a network address, as for live and remote items.
     */
    public boolean isRemote() {
        return !isAsset();
    }

    /**
     * Remote items can be fetched into the cache. Callers also exclude live streams.
     */
    public boolean isDownloadable() {
        return isRemote();
    }

    /**
     * The same object, or an item with the same uri. Placeholders without a uri match only
     * themselves.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && (other == this || (uri != null && uri.equals(other.uri)));
    }

    /**
     * Null-safe isSameAs: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
