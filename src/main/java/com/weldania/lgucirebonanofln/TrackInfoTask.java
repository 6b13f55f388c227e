package com.weldania.lgucirebonanofln;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** A lookup of a track's info in the background, for the track info dialog. */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /** Title, artist, album and year from a retriever whose data source is set. */
    static String[] readMetadata(MediaMetadataRetriever retriever)
    {
        return new String[]{
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }
}
