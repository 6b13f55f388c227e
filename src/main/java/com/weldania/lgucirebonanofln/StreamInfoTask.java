/*
 * Fetches and parses a stream's status page on the AsyncTask background thread. The result, or
 * null on any failure, goes to the callback on the UI thread. Nothing is thrown out: connection,
 * HTTP and parse failures all become null.
 */
package com.weldania.lgucirebonanofln;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page, 7.html at the stream's host and port. The
 * result is null when the server has no such page.
 */
class StreamInfoTask extends TrackInfoTask<String, StreamInfo>
{
    private final StreamInfoCallback callback;

    StreamInfoTask(StreamInfoCallback callback)
    {
        this.callback = callback;
    }

    /** The status page of the stream at streamUrl. */
    static URL statusPage(String streamUrl) throws IOException
    {
        return new URL(new URL(streamUrl), "/7.html");
    }

    @Override
    protected StreamInfo doInBackground(String... urls)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)statusPage(urls[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A Shoutcast server gives its status page only to a browser; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            // Any status other than 200 counts as no status page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream())
            {
                byte[] buffer = new byte[4096];
                // Writing stops once the kept page reaches 65536 bytes, so a longer page is cut
                // off and then parsed from its start only.
                for (int n; (n = in.read(buffer)) > 0 && page.size() < 65536; )
                    page.write(buffer, 0, n);
            }
            return StreamInfo.parse(page.toString("UTF-8"));
        }
        catch (IOException | IllegalArgumentException e)
        {
            return null;
        }
        finally
        {
            // Runs on every path, including the early null return and caught failures.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info)
    {
        callback.onStreamInfo(info);
    }
}
