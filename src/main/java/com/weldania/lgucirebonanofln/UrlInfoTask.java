/*
 * Reads a track's title, artist, album and year from a URL: doInBackground passes readMetadata a
 * source that points the retriever at the first URL with no request headers, and onPostExecute
 * hands the resulting array to the callback given at construction.
 */
package com.weldania.lgucirebonanofln;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the title, artist, album and year of a track at a URL. */
class UrlInfoTask extends TrackInfoTask<String, String[]>
{
    private final TrackInfoCallback callback;

    UrlInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... urls)
    {
        return readMetadata(new MetadataSource()
        {
            @Override
            public void setOn(MediaMetadataRetriever retriever)
            {
                // Only urls[0] is read, so any further URLs passed in are ignored.
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(String[] metadata)
    {
        callback.onTrackInfo(metadata);
    }
}
