package com.weldania.lgucirebonanofln;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset track's title, artist, album and year. */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]>
{
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... fds)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor fd = fds[0])
        {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readMetadata(retriever);
        }
        catch (IOException | RuntimeException e)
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
