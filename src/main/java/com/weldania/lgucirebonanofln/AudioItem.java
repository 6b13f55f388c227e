/*
 * A playlist track with its URL, texts and Source. It travels between components as a Parcelable
 * and is stored as JSON, both writing the source by enum name. There are two kinds of equality:
 * equals compares every field, while isSameItem treats two tracks as one when their normalized
 * URLs match ignoring case. normalizeUri also feeds the audio cache's file names.
 */
package com.weldania.lgucirebonanofln;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** One track of a playlist. */
public class AudioItem implements Parcelable
{
    /** Where a track comes from; the track types of the resource arrays name them in lower case. */
    public enum Source
    {
        /** A file under the playlist's audio folder in the app's assets. */
        ASSET,
        /** A file at a URL. */
        FILE,
        /** A live stream at a URL. */
        STREAM,
        /** A playlist of its own (M3U or PLS) at a URL, which expansion resolves into tracks. */
        PLAYLIST;

        /**
         * Only STREAM counts as live; a PLAYLIST entry is not.
         */
        public boolean isLive()
        {
            return this == STREAM;
        }

        static Source fromType(String type)
        {
            // Matching ignores case and surrounding blanks, so " Stream " gives STREAM.
            for (Source source : values())
                if (source.name().equalsIgnoreCase(type != null ? type.trim() : ""))
                    return source;
            // A null, empty or unknown type falls back to FILE.
            return FILE;
        }
    }

    /**
     * The fields are public and mutable, so any change to this shared instance is seen by every
     * caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String url, String title, String description, Source source)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The shared item that stands for no track. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /** A live stream that has a name of its own. */
    public boolean isNamedStream()
    {
        return source.isLive() && title != null && title.length() > 0;
    }

    /** A file at a URL, which can be kept in the audio cache. */
    public boolean isDownloadable()
    {
        return source == Source.FILE && url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** The URL without surrounding blanks, a fragment or a trailing slash. */
    public static String normalizeUri(String uri)
    {
        String result = uri.trim();
        int hash = result.indexOf('#');
        if (hash >= 0)
            result = result.substring(0, hash);
        while (result.endsWith("/"))
            result = result.substring(0, result.length() - 1);
        return result;
    }

    /** Both items stand for the same track: the same object, or the same normalized URL. */
    public static boolean isSameItem(AudioItem a, AudioItem b)
    {
        if (a == null || b == null)
            return false;
        if (a == b)
            return true;
        return a.url != null && b.url != null && normalizeUri(a.url).equalsIgnoreCase(normalizeUri(b.url));
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem)o;
        return EqualsHelper.equal(url, other.url) && EqualsHelper.equal(title, other.title)
            && EqualsHelper.equal(description, other.description) && EqualsHelper.equal(artist, other.artist)
            && EqualsHelper.equal(album, other.album) && EqualsHelper.equal(year, other.year)
            && source == other.source;
    }

    @Override
    public int hashCode()
    {
        // Uses only url and title, both of which equals compares, so equal items always hash
        // alike.
        return (url != null ? url.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
    }

    JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        // On Android, put with a null value drops the key. The optString defaults in fromJson turn
        // missing texts back into null.
        json.put("url", url);
        json.put("title", title);
        json.put("description", description);
        json.put("artist", artist);
        json.put("album", album);
        json.put("year", year);
        json.put("source", source.name());
        return json;
    }

    static AudioItem fromJson(JSONObject json) throws JSONException
    {
        // url and source are required, and getString throws JSONException when either is missing.
        // The optional texts come back as null.
        AudioItem item = new AudioItem(json.getString("url"), json.optString("title", null),
                                       json.optString("description", null), Source.valueOf(json.getString("source")));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Reads must follow writeToParcel's order exactly. The source is passed as null here
            // and set last, because it was written last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
