/*
 * Base for the background lookups behind the track info dialog. readMetadata is the shared step:
 * it points a MediaMetadataRetriever at whatever source the caller supplies, reads four keys and
 * always releases the retriever.
 */
package com.weldania.lgucirebonanofln;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** A lookup of a track's info in the background, for the track info dialog. */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /** Points a retriever at a track. */
    interface MetadataSource
    {
        void setOn(MediaMetadataRetriever retriever) throws IOException;
    }

    /** Title, artist, album and year of the track, each possibly null; null when it cannot be read. */
    static String[] readMetadata(MetadataSource source)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Any failure here or during extraction, checked or unchecked, becomes a null result
            // instead of an exception.
            source.setOn(retriever);
            return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
        finally
        {
            try
            {
                // Runs whether or not the read worked; a failure here is swallowed so it cannot
                // replace the value already being returned.
                retriever.release();
            }
            catch (IOException | RuntimeException e)
            {
                // nothing more to free
            }
        }
    }
}
