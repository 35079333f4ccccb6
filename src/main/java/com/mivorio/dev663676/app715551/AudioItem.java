package com.mivorio.dev663676.app715551;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file, a remote file, a live stream or a podcast feed (the
 * values of the screens' track_types arrays), with the texts shown for it.
 */
public class AudioItem implements Parcelable {
    /** The kind of source behind a track; a podcast feed is expanded into file tracks. */
    public enum Type {
        ASSET, FILE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public String artist;
    public String album;
    public String year;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared "no item": it matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True if both are the same track (same type, uri and title); either may be null. */
    public static boolean same(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    public boolean matches(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    /** In the screen's asset folder. */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Its uri is a web address. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file that may be kept for offline use. */
    public boolean isCacheable() {
        return type == Type.FILE && isRemote();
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
        out.writeString(type == null ? null : type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            AudioItem item = new AudioItem(uri, title, description, type == null ? null : Type.valueOf(type));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
