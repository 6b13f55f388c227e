/*
 * Checks the cache service and its map against the screen and services driven by AppHarness.
 * Broadcasts from the cache service are recorded as "ACTION value" strings. Each test then
 * compares that sequence, along with the cache's state and the map files in app storage. Tests
 * cover merging the screen's old cache file when it binds, reconciling records with files and
 * playback, save and load intents, saving on destroy, and the map's own capacity and merge rules.
 */
package com.weldania.lgucirebonanofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    private static final String EXTRA = "com.weldania.lgucirebonanofln.extra.";
    private static final String MORNING = "http://localhost:8765/audio/morning.wav";
    private static final String CHIME = "chime.wav";
    private static final String EVENING = "http://localhost:8765/audio/evening1.wav";
    private AppHarness h;
    private AudioCacheService cache;
    private List<Intent> seen;

    @Before
    public void setUp() throws Exception
    {
        h = new AppHarness();
        cache = h.service(AudioCacheService.class);
        // Recording starts before anything launches, so broadcasts from binding and loading are
        // caught too.
        seen = h.record("com.weldania.lgucirebonanofln.AudioCache.broadcast.LOADED",
                        "com.weldania.lgucirebonanofln.AudioCache.broadcast.SAVED",
                        "com.weldania.lgucirebonanofln.AudioCache.broadcast.ERROR",
                        "com.weldania.lgucirebonanofln.AudioCache.broadcast.STATUS_CHANGE");
    }

    @After
    public void tearDown()
    {
        // Registers null under both file names the tests use, before the services are destroyed. A
        // map registered by one test therefore does not carry into another.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio330358_cache.dat", null);
        h.shutdown();
    }

    private List<String> events()
    {
        List<String> events = new ArrayList<>();
        // Takes the action's last dotted segment plus the STATUS extra if present, else FILENAME.
        // A SAVED broadcast for mine.dat gives "SAVED mine.dat", and a missing filename reads
        // "ERROR null".
        for (Intent intent : seen)
            events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                       + intent.getStringExtra(EXTRA + (intent.hasExtra(EXTRA + "STATUS") ? "STATUS" : "FILENAME")));
        return events;
    }

    private void open()
    {
        h.launch(new Intent(h.app, Audio330358.class));
        // The screen counts as open once its list shows five rows.
        assertTrue(h.waitFor(() -> h.recycler().getAdapter() != null && h.recycler().getAdapter().getItemCount() == 5));
    }

    private void comeBack()
    {
        // Pumps after each half so services started by stopping and by returning both run.
        h.controller.pause().stop();
        h.pump();
        h.controller.restart().start().resume();
        h.pump();
    }

    private void cacheIntent(String action, String filename, boolean onlyIfChanged)
    {
        // Each cache action is a started intent named by its suffix. FILENAME may be null, and
        // ONLY_IF_CHANGED is always sent.
        h.app.startService(new Intent("com.weldania.lgucirebonanofln.AudioCache.action." + action, null, h.app, AudioCacheService.class)
            .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged));
        h.pump();
    }

    @Test
    public void bindingSwitchesToTheCacheFileAndMergesTheScreensOldOne() throws Exception
    {
        // The old file is written under the screen's own name before launch, so binding finds it.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath(MORNING, "/sdcard/a1.wav");
        old.setFlag(MORNING, true);
        old.write(h.app.getFileStreamPath("Audio330358_cache.dat"));
        open();
        assertTrue(h.waitFor(() -> events().contains("LOADED Audio330358_cache.dat")));
        // After merging, the service works on audio_cache.dat, with the old file's records carried
        // over.
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertTrue(cache.isCached(MORNING));
        assertEquals("/sdcard/a1.wav", cache.getCachedPath(MORNING));
        assertTrue(AudioCacheService.isNotFound(h.app, "Audio330358_cache.dat"));
        assertTrue(h.waitFor(() -> !h.app.getFileStreamPath("Audio330358_cache.dat").exists()));
    }

    @Test
    public void housekeepingReconcilesRecordsWithFilesAndPlayback() throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        File kept = new File(map.getDirectory(), "kept.wav");
        kept.getParentFile().mkdirs();
        new FileOutputStream(kept).close();
        // MORNING is flagged with a path whose file does not exist, while CHIME points at an
        // existing file. Housekeeping is expected to clear keep on the first and set it on the
        // second.
        map.setPath(MORNING, new File(map.getDirectory(), "gone.wav").getPath());
        map.setFlag(MORNING, true);
        map.setPath(CHIME, kept.getPath());
        map.setStatus(CHIME, CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        open();
        // The playlist arrives after the first connection; coming back to the screen syncs it.
        comeBack();
        assertTrue(h.waitFor(() -> !cache.getCacheItem(MORNING).keep && cache.getCacheItem(CHIME).keep));

        // Row 0 is MORNING. Its cached file is missing, so playing it is expected to mark the
        // record STREAMING once the screen syncs again.
        h.tapRow(0);
        comeBack();
        assertTrue(h.waitFor(() -> cache.getCacheItem(MORNING).status == CacheItem.CacheStatus.STREAMING));
        assertTrue(events().contains("STATUS_CHANGE STREAMING"));
    }

    @Test
    public void saveAndLoadIntentsWriteAndReadTheMap() throws Exception
    {
        cache.switchToFile("mine.dat", false);
        h.pump();
        seen.clear();
        // A save with ONLY_IF_CHANGED on an untouched map emits nothing.
        cacheIntent("START", null, false);
        cacheIntent("SAVE_CACHE", null, true);
        assertTrue(events().isEmpty());

        cache.setItemStatus(MORNING, CacheItem.CacheStatus.QUEUED);
        cache.setItemFlag(MORNING, true);
        cacheIntent("SAVE_CACHE", null, true);
        // The status change is broadcast when it happens; SAVED follows only when the intent runs.
        assertEquals("[STATUS_CHANGE QUEUED, SAVED mine.dat]", events().toString());
        assertEquals(CacheItem.CacheStatus.QUEUED, AudioCacheMap.read(h.app.getFileStreamPath("mine.dat"), 10).getStatus(MORNING));

        seen.clear();
        // A missing file and a truncated JSON file both produce an ERROR with no FILENAME extra.
        cacheIntent("LOAD_CACHE", "missing.dat", false);
        assertEquals("ERROR null", events().get(0));
        try (FileOutputStream out = new FileOutputStream(h.app.getFileStreamPath("broken.dat")))
        {
            out.write("[{\"url\":".getBytes());
        }
        seen.clear();
        cacheIntent("LOAD_CACHE", "broken.dat", false);
        assertEquals("ERROR null", events().get(0));

        cache.setItemStatus(CHIME, CacheItem.CacheStatus.ERROR);
        seen.clear();
        // Loading mine.dat brings MORNING back as QUEUED. CHIME, which that file lacks, keeps its
        // in-memory ERROR status, so loading does not discard other records.
        cacheIntent("LOAD_CACHE", null, false);
        assertTrue(events().contains("LOADED mine.dat"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(CHIME).status);
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getCacheItem(MORNING).status);

        // Another file becomes current once loaded, and can be loaded again.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath(EVENING, "/sdcard/e1.wav");
        other.setFlag(EVENING, true);
        other.write(h.app.getFileStreamPath("other.dat"));
        cacheIntent("LOAD_CACHE", "other.dat", false);
        assertEquals("other.dat", cache.currentFilename);
        assertEquals("/sdcard/e1.wav", cache.getCachedPath(EVENING));
        seen.clear();
        cacheIntent("LOAD_CACHE", "other.dat", false);
        assertTrue(events().contains("LOADED other.dat"));
    }

    @Test
    public void destroyedServiceSavesItsChangedMap() throws Exception
    {
        cache.switchToFile("mine.dat", false);
        h.pump();
        cache.setItemStatus(MORNING, CacheItem.CacheStatus.DOWNLOADED);
        // Destroying the service without any save intent must still write mine.dat, because its
        // map changed.
        h.shutdown();
        assertTrue(h.waitFor(() -> h.app.getFileStreamPath("mine.dat").exists()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, AudioCacheMap.read(h.app.getFileStreamPath("mine.dat"), 10).getStatus(MORNING));
    }

    @Test
    public void mapDropsItsOldestRecordsAndMergesByCachedState() throws Exception
    {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2, and the listener records each removed url with the outcome of deleting its
        // file.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> deleted.add(url + " " + success));
        File first = new File(map.getDirectory(), "first.wav");
        first.getParentFile().mkdirs();
        new FileOutputStream(first).close();
        map.setPath("u1", first.getPath());
        map.setPath("u2", "");
        // The third url pushes out the oldest, u1, whose file is deleted successfully, giving "[u1
        // true]". An empty path leaves u2 uncached.
        map.setPath("u3", "");
        assertEquals("[u1 true]", deleted.toString());
        assertFalse(first.exists());
        assertFalse(map.hasEntry("u1"));
        assertFalse(map.isCached("u2"));
        assertEquals(CacheItem.empty(), map.getItem("u1"));

        AudioCacheMap other = new AudioCacheMap(5, null);
        other.setPath("u2", "/x/u2.wav");
        other.setFlag("u2", true);
        other.setStatus("u3", CacheItem.CacheStatus.ERROR);
        map.setStatus("u3", CacheItem.CacheStatus.QUEUED);
        // u2 is cached only in other, so it is taken with its file name "u2.wav". u3 is uncached
        // on both sides, so map keeps its own QUEUED status.
        map.mergeFrom(other);
        assertTrue(map.isCached("u2"));
        assertEquals("u2.wav", map.getItem("u2").fileName);
        assertEquals(CacheItem.CacheStatus.QUEUED, map.getStatus("u3"));
        assertNotNull(map.getTempPath(MORNING));
        // A temporary path is produced even for a url with no record, with the same ".wav" ending
        // as the url.
        assertTrue(map.getTempPath(MORNING).endsWith(".wav"));
    }
}
