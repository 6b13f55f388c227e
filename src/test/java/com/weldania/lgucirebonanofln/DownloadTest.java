/*
 * Drives downloads end to end, from the screen's context menu through the cache service and
 * FileDownloader. Each test checks the cache's broadcasts, its records and the files on disk.
 * AppHarness launches the screen first, and the recorded events are cleared so that only each
 * test's own broadcasts count. The cases cover download-and-play, a repeat download, deletion,
 * refused content and unreachable servers, cancellation mid-transfer, an undeletable copy, and a
 * finished download meant for another cache file.
 */
package com.weldania.lgucirebonanofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    private static final String EXTRA = "com.weldania.lgucirebonanofln.extra.";
    private static final String MORNING = "http://localhost:8765/audio/morning.wav";
    private AppHarness h;
    private AudioCacheService cache;
    private List<Intent> seen;

    @Before
    public void setUp() throws Exception
    {
        h = new AppHarness();
        cache = h.service(AudioCacheService.class);
        String prefix = "com.weldania.lgucirebonanofln.AudioCache.broadcast.";
        seen = h.record(prefix + "DOWNLOADING", prefix + "DOWNLOADED", prefix + "ALREADY_IN_CACHE",
                        prefix + "ERROR", prefix + "DELETED", prefix + "CANCELLED");
        h.launch(new Intent(h.app, Audio330358.class));
        assertTrue(h.waitFor(() -> h.recycler().getAdapter() != null && h.recycler().getAdapter().getItemCount() == 5));
        // Drops the broadcasts from launching, so events() starts empty in every test.
        seen.clear();
    }

    @After
    public void tearDown()
    {
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        h.shutdown();
    }

    private List<String> events()
    {
        List<String> events = new ArrayList<>();
        for (Intent intent : seen)
            events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return events;
    }

    private String lastError()
    {
        String error = null;
        // The last ERROR broadcast wins. Its ERROR_MESSAGE extra is preferred, with FILE as the
        // fallback.
        for (Intent intent : seen)
            if (intent.getAction().endsWith("ERROR"))
                error = intent.hasExtra(EXTRA + "ERROR_MESSAGE") ? intent.getStringExtra(EXTRA + "ERROR_MESSAGE")
                                                                 : intent.getStringExtra(EXTRA + "FILE");
        return error;
    }

    @Test
    public void downloadAndPlayFromTheMenuCachesThenPlaysTheCopy()
    {
        // Row 0 offers the download entries 11 and 12, but row 1 does not. The same list is
        // expected to change once the track is cached.
        assertEquals("[6=Track info, 1=Set as ringtone, 2=Set as notification sound, 3=Set as alarm sound, 4=Share, "
                     + "11=Download and play, 12=Download, 15=Play]", h.contextMenu(0).toString());
        assertEquals("[6=Track info, 1=Set as ringtone, 2=Set as notification sound, 3=Set as alarm sound, 4=Share, 15=Play]",
                     h.contextMenu(1).toString());
        // What the progress notification shows when the downloader reports progress.
        final List<String> progressShown = new ArrayList<>();
        h.listen(new android.content.BroadcastReceiver()
        {
            @Override
            public void onReceive(android.content.Context context, Intent intent)
            {
                // Reads the download notification at the moment of each progress broadcast, so the
                // list captures what was shown then.
                android.app.Notification n = shadowOf((android.app.NotificationManager)h.app.getSystemService(
                    android.content.Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                progressShown.add(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + " "
                                  + n.extras.getInt(android.app.Notification.EXTRA_PROGRESS) + "/"
                                  + n.extras.getInt(android.app.Notification.EXTRA_PROGRESS_MAX));
            }
        }, "com.weldania.lgucirebonanofln.FileDownloader.broadcast.PROGRESS");
        // Group 11 is Download and play. pickContextItem does not pump, so the waitFor below runs
        // the started services.
        assertTrue(h.pickContextItem(0, 11));
        AudioService player = h.service(AudioService.class);
        assertTrue(h.waitFor(() -> player.isPlaying()));
        assertEquals("[DOWNLOADING, DOWNLOADED]", events().toString());
        assertEquals("Morning Song", player.getTrackTitle());
        assertFalse(player.isStreaming());
        assertTrue(cache.isCached(MORNING));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(MORNING).status);
        assertTrue(new File(cache.getCachedPath(MORNING)).length() > 1000);
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The first progress report already names the cached file and shows 2044 of 2044.
        assertEquals(new File(cache.getCachedPath(MORNING)).getName() + " " + 2044 + "/" + 2044, progressShown.get(0));
        assertTrue(h.waitFor(() -> h.app.getFileStreamPath("audio_cache.dat").exists()));
        assertTrue(h.contextMenu(0).containsAll(java.util.Arrays.asList(
            "14=Play downloaded copy", "16=Pause", "17=Stop", "18=Rewind to start", "19=Delete downloaded copy")));

        // Asking again for a url already cached yields ALREADY_IN_CACHE as the third event, and
        // foreground stays stopped.
        h.app.startService(new Intent("com.weldania.lgucirebonanofln.AudioCache.action.DOWNLOAD", null, h.app, AudioCacheService.class)
            .putExtra(EXTRA + "FROM_URI", MORNING));
        h.pump();
        assertEquals("ALREADY_IN_CACHE", events().get(2));
        assertTrue(shadowOf(cache).isForegroundStopped());

        String path = cache.getCachedPath(MORNING);
        // Group 19 deletes the downloaded copy, which removes both the file and the record.
        assertTrue(h.pickContextItem(0, 19));
        assertTrue(h.waitFor(() -> events().contains("DELETED")));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(MORNING));
    }

    @Test
    public void refusedPagesAndDeadServersEndInErrors()
    {
        // The server answers this url with an HTML page, which is refused by its content type and
        // marks the record ERROR.
        cache.queueDownload("http://localhost:8765/audio/login.html");
        h.pump();
        assertTrue(lastError().startsWith("Refused content type text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem("http://localhost:8765/audio/login.html").status);

        seen.clear();
        // A server that cannot be reached yields a single ERROR and no cached record.
        cache.queueDownload("http://localhost:1/gone.wav");
        h.pump();
        assertEquals("[ERROR]", events().toString());
        assertFalse(cache.isCached("http://localhost:1/gone.wav"));
    }

    @Test
    public void cancelStopsADownloadUnderWay() throws Exception
    {
        // The delay keeps the download running long enough for the cancel to arrive mid-transfer.
        h.server.setResponseDelay(1500);
        assertTrue(h.pickContextItem(0, 12));
        // The download intent is taken off the queue and driven by a FileDownloader built here.
        // This keeps that instance alive, so the cancel intent reaches it with start id 2.
        Intent download = h.shadowApp.getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        downloader.withIntent(download).startCommand(0, 1);
        h.pump();
        assertTrue(h.contextMenu(0).contains("13=Cancel download"));
        assertTrue(h.pickContextItem(0, 13));
        downloader.withIntent(h.shadowApp.getNextStartedService()).startCommand(0, 2);
        assertTrue(h.waitFor(() -> cache.getCacheItem(MORNING).status == CacheItem.CacheStatus.CANCELLED));
        // After cancelling, neither the partial ".part" file nor the final file remains.
        assertFalse(new File(cache.getCachedPath(MORNING) + ".part").exists());
        assertFalse(new File(cache.getCachedPath(MORNING)).exists());
        downloader.destroy();
    }

    @Test
    public void undeletableCopyIsReportedByPath() throws Exception
    {
        // The record's path points at a directory that holds a file. Deleting a non-empty
        // directory fails, and the error names that path.
        File dir = new File(cache.getCacheDirectory(), "locked");
        dir.mkdirs();
        new FileOutputStream(new File(dir, "inside")).close();
        cache.cacheMap.setPath(MORNING, dir.getPath());
        cache.setItemFlag(MORNING, true);
        cache.deleteCachedItem(MORNING);
        assertTrue(h.waitFor(() -> lastError() != null));
        assertEquals("Unable to delete " + dir.getPath(), lastError());
    }

    @Test
    public void downloadForAnotherCacheFileGoesToTheUpdater() throws Exception
    {
        File file = new File(cache.getCacheDirectory(), "evening.wav");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        // A DOWNLOADED broadcast naming older.dat simulates a download started for another cache
        // file. The record must go into that file, not into the current map.
        android.support.v4.content.LocalBroadcastManager.getInstance(h.app).sendBroadcast(
            new Intent("com.weldania.lgucirebonanofln.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", "http://localhost:8765/audio/evening1.wav")
                .putExtra(EXTRA + "TO_PATH", file.getPath())
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "older.dat"));
        h.pump();
        assertTrue(events().contains("DOWNLOADED"));
        AudioCacheMap older = AudioCacheMap.read(h.app.getFileStreamPath("older.dat"), 10);
        assertTrue(older.isCached("http://localhost:8765/audio/evening1.wav"));
        assertEquals(file.getPath(), older.getPath("http://localhost:8765/audio/evening1.wav"));
        assertFalse(cache.hasItem("http://localhost:8765/audio/evening1.wav"));
    }
}
