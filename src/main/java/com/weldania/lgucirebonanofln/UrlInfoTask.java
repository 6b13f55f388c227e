package com.weldania.lgucirebonanofln;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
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
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readMetadata(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException | RuntimeException e)
            {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(String[] metadata)
    {
        callback.onTrackInfo(metadata);
    }
}
