/*
 * Runs as a TrackInfoTask: the descriptor passed in is used once and closed by the try block.
 * readMetadata receives a source that aims the retriever at the asset. The resulting array, or
 * null after an IOException, reaches the callback in onPostExecute.
 */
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
        try (AssetFileDescriptor fd = fds[0])
        {
            return readMetadata(new MetadataSource()
            {
                @Override
                public void setOn(MediaMetadataRetriever retriever) throws IOException
                {
                    // Offset and length are needed because an asset descriptor points into the
                    // packaged app file rather than at a file of its own.
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            });
        }
        catch (IOException e)
        {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] metadata)
    {
        callback.onTrackInfo(metadata);
    }
}
