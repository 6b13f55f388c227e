/*
 * Tests the load, expand, save and cancel commands of Audio330358_PlaylistManager by starting the
 * service with intents and reading the broadcasts it sends, which setUp records into seen through
 * the harness. The helper last reduces the newest broadcast to its action name after PREFIX plus
 * any status extra, so the assertions compare short strings. save writes a playlist through
 * PlaylistLoader and can back-date it to make it stale, while write puts raw text in a file to
 * give broken input. The last tests drive the screen: it loads a fresh file, expands a stale one,
 * and shows a spinner during refresh.
 */
package com.weldania.lgucirebonanofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Shared start of every broadcast action the manager sends; last strips it.
     */
    private static final String PREFIX = "com.weldania.lgucirebonanofln.Audio330358.PlaylistManager.";
    /**
     * Prefix of the extras the expand command reads.
     */
    private static final String EXTRA = "com.weldania.lgucirebonanofln.PlaylistManager.extra.";
    private AppHarness h;
    /**
     * Broadcasts in arrival order; tests clear it to look at a single step's output.
     */
    private List<Intent> seen;

    @Before
    public void setUp() throws Exception
    {
        h = new AppHarness();
        seen = h.record(Audio330358_PlaylistManager.ACTION_PLAYLIST_LOADED, Audio330358_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED,
                        Audio330358_PlaylistManager.ACTION_PLAYLIST_EXPANDED, Audio330358_PlaylistManager.ACTION_PLAYLIST_SAVED,
                        Audio330358_PlaylistManager.ACTION_PLAYLIST_ERROR);
    }

    @After
    public void tearDown()
    {
        h.shutdown();
    }

    private static Playlist savedPlaylist(String... titles)
    {
        Playlist p = new Playlist();
        // The same id and owner the screen uses, so the screen accepts a file written from this
        // playlist as its own.
        p.id = "Audio330358/playlist_0";
        p.ownerClassName = Audio330358.class.getName();
        for (String title : titles)
            p.items.add(new AudioItem("http://localhost:8765/audio/" + title + ".wav", title, "", AudioItem.Source.FILE));
        return p;
    }

    private void save(Playlist p, String name, long ageMillis) throws Exception
    {
        new Playlist.PlaylistLoader(p).save(h.app, name);
        // Rewrites savedAt to now minus ageMillis; 2 * 86400000 makes the file two days old, stale
        // against a one-day limit, while 0 keeps the time save wrote.
        if (ageMillis > 0)
        {
            String text = new String(java.nio.file.Files.readAllBytes(h.app.getFileStreamPath(name).toPath()), StandardCharsets.UTF_8);
            org.json.JSONObject json = new org.json.JSONObject(text);
            json.put("savedAt", System.currentTimeMillis() - ageMillis);
            write(name, json.toString());
        }
    }

    private void write(String name, String text) throws Exception
    {
        try (FileOutputStream out = new FileOutputStream(h.app.getFileStreamPath(name)))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String last()
    {
        Intent intent = seen.get(seen.size() - 1);
        String status = intent.getStringExtra(Audio330358_PlaylistManager.EXTRA_STATUS);
        // Example: action PREFIX + broadcast.PLAYLIST_NOT_LOADED with status STALE gives
        // "broadcast.PLAYLIST_NOT_LOADED STALE"; throws if nothing was recorded.
        return intent.getAction().substring(PREFIX.length()) + (status != null ? " " + status : "");
    }

    private void load(String name, long maxAge)
    {
        h.app.startService(new Intent(Audio330358_PlaylistManager.ACTION_LOAD, null, h.app, Audio330358_PlaylistManager.class)
            .putExtra(Audio330358_PlaylistManager.EXTRA_FILENAME, name)
            .putExtra(Audio330358_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge));
        // Pumping lets the service finish and its broadcast reach seen before last reads it.
        h.pump();
    }

    private Intent expandIntent()
    {
        // Builds the playlist from the four resource arrays and, with SAVE_AFTER_EXPANDING, writes
        // it to expanded.json, so a single start yields an EXPANDED broadcast and then a SAVED
        // one.
        return new Intent(Audio330358_PlaylistManager.ACTION_EXPAND, null, h.app, Audio330358_PlaylistManager.class)
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio330358_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio330358_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio330358_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio330358_track_types)
            .putExtra(EXTRA + "FILENAME", "expanded.json")
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadTakesAFreshFileAndReportsTheOthers() throws Exception
    {
        save(savedPlaylist("one", "two"), "fresh.json", 0);
        // 86400000 ms is one day, so a file saved just now is fresh.
        load("fresh.json", 86400000L);
        assertEquals("broadcast.PLAYLIST_LOADED", last());
        assertEquals(PlaylistStatus.FRESH, Audio330358_PlaylistManager.getStoredStatus(h.app));
        assertEquals("two", Audio330358_PlaylistManager.getCurrentPlaylist().getItem(1).title);

        save(savedPlaylist("old"), "old.json", 2 * 86400000L);
        load("old.json", 86400000L);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", last());
        // A max age of 0 applies no age limit, so the same stale file now loads.
        load("old.json", 0);
        assertEquals("broadcast.PLAYLIST_LOADED", last());

        load("missing.json", 86400000L);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", last());
        // Truncated JSON gets as far as the parser and fails as NOT_LOADED ERROR_LOADING, while an
        // empty filename fails as the general ERROR broadcast.
        write("broken.json", "{\"savedAt\": 1, \"playlist\": [");
        load("broken.json", 0);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", last());
        load("", 0);
        assertEquals("broadcast.ERROR ERROR_LOADING", last());
    }

    @Test
    public void expandResolvesTheNestedPlaylistAndSaves() throws Exception
    {
        // An empty playlist with the screen's id; expansion must fill it with the five sample
        // tracks.
        Audio330358_PlaylistManager.setCurrentPlaylist(savedPlaylist());
        h.app.startService(expandIntent());
        h.pump();
        assertEquals("broadcast.PLAYLIST_SAVED", last());
        assertEquals("broadcast.PLAYLIST_EXPANDED", seen.get(seen.size() - 2).getAction().substring(PREFIX.length()));
        assertEquals(PlaylistStatus.SAVED, Audio330358_PlaylistManager.getStoredStatus(h.app));
        Playlist p = Audio330358_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, p.size());
        assertEquals("Evening One", p.getItem(3).title);
        assertEquals("http://localhost:8765/audio/evening2.wav", p.getItem(4).url);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(h.app, "expanded.json");
        assertEquals(5, new Playlist(loader, h.app).size());
        // A relative m3u entry resolves against the list's directory and keeps its query, and an
        // absolute entry stays as written.
        List<AudioItem> m3u = Playlist.PlaylistExpander.parsePlaylist(new URL("http://host/a/list.m3u"),
            "#EXTM3U\nevening2.wav?session=7\nhttp://host:8000/live?sid=1\n");
        assertEquals("http://host/a/evening2.wav?session=7", m3u.get(0).url);
        assertEquals("http://host:8000/live?sid=1", m3u.get(1).url);
        // A pls list gives one item per File entry and takes its title from the matching Title
        // line.
        List<AudioItem> pls = Playlist.PlaylistExpander.parsePlaylist(new URL("http://host/a/list.pls"),
            "[playlist]\nFile1=one.wav?x=1\nTitle1=One\nLength1=-1\nNumberOfEntries=1\nVersion=2\n");
        assertEquals(1, pls.size());
        assertEquals("One", pls.get(0).title);

        // With no current playlist, expanding fails as ERROR_EXPANDING; saving under an empty name
        // fails as ERROR_SAVING.
        Audio330358_PlaylistManager.setCurrentPlaylist(null);
        h.app.startService(expandIntent());
        h.pump();
        assertEquals("broadcast.ERROR ERROR_EXPANDING", last());
        h.app.startService(new Intent(Audio330358_PlaylistManager.ACTION_SAVE, null, h.app, Audio330358_PlaylistManager.class)
            .putExtra(Audio330358_PlaylistManager.EXTRA_FILENAME, ""));
        h.pump();
        assertEquals("broadcast.ERROR ERROR_SAVING", last());
    }

    @Test
    public void expanderFailsOnAMissingNestedPlaylist()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        // The only entry has type playlist, so build must fetch that nested list; none exists, so
        // build returns null and the state is FAILED.
        expander.addTracks(new String[]{"http://localhost:8765/audio/none.m3u"}, new String[]{"x"}, new String[]{""}, new String[]{"playlist"});
        assertNull(expander.build());
        assertEquals(Playlist.PlaylistExpander.ExpanderState.FAILED, expander.state);
    }

    @Test
    public void cancelStopsAnExpansionUnderWay() throws Exception
    {
        // Delays every response by 1.5 s, so the expansion is still fetching when cancel arrives
        // about 300 ms later.
        h.server.setResponseDelay(1500);
        Audio330358_PlaylistManager.setCurrentPlaylist(savedPlaylist());
        // Built directly, so both commands reach this one instance, with start ids 1 and 2.
        ServiceController<Audio330358_PlaylistManager> c = Robolectric.buildService(Audio330358_PlaylistManager.class).create();
        c.withIntent(expandIntent()).startCommand(0, 1);
        Thread.sleep(300);
        c.withIntent(new Intent(Audio330358_PlaylistManager.ACTION_CANCEL, null, h.app, Audio330358_PlaylistManager.class)).startCommand(0, 2);
        // The first broadcast to arrive must be the cancel error, with nothing from the expansion
        // before it.
        assertTrue(h.waitFor(() -> !seen.isEmpty()));
        assertEquals("broadcast.ERROR CANCELLED_EXPANDING", last());
        c.destroy();
    }

    private boolean spinning() throws Exception
    {
        // Reads the screen's private refreshMenuItem by reflection; an expanded action view counts
        // as the spinner turning.
        Field field = Audio330358.class.getDeclaredField("refreshMenuItem");
        field.setAccessible(true);
        MenuItem item = (MenuItem)field.get(h.activity);
        return item != null && item.isActionViewExpanded();
    }

    @Test
    public void screenLoadsAFreshSavedPlaylistElseExpandsIt() throws Exception
    {
        save(savedPlaylist("Saved One", "Saved Two"), "Audio330358_playlist.json", 0);
        h.launch(new Intent(h.app, Audio330358.class));
        // A fresh saved file with two titles is listed as it is, and LOADED is the first
        // broadcast.
        assertTrue(h.waitFor(() -> h.recycler().getAdapter() != null && h.recycler().getAdapter().getItemCount() == 2));
        assertTrue(seen.get(0).getAction().endsWith("PLAYLIST_LOADED"));
        h.controller.pause().stop().destroy();
        h.pump();

        // The same file back-dated two days is stale, so the screen expands to the five sample
        // tracks, saves them and gives them to the AudioService.
        save(savedPlaylist("Saved One"), "Audio330358_playlist.json", 2 * 86400000L);
        h.launch(new Intent(h.app, Audio330358.class));
        assertTrue(h.waitFor(() -> h.recycler().getAdapter() != null && h.recycler().getAdapter().getItemCount() == 5));
        assertTrue(h.waitFor(() -> Audio330358_PlaylistManager.getStoredStatus(h.app) == PlaylistStatus.SAVED));
        assertEquals(5, h.service(AudioService.class).getPlaylist().size());

        // Recreated while the manager reads as loading, the screen lists the manager's playlist.
        h.app.getSharedPreferences(Audio330358_PlaylistManager.PLAYLIST_PACKAGE_NAME, 0).edit()
            .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        h.controller.recreate();
        h.activity = h.controller.get();
        assertEquals(5, h.recycler().getAdapter().getItemCount());
    }

    @Test
    public void refreshExpandsAgainWhileTheSpinnerTurns() throws Exception
    {
        h.launch(new Intent(h.app, Audio330358.class));
        assertTrue(h.waitFor(() -> Audio330358_PlaylistManager.getStoredStatus(h.app) == PlaylistStatus.SAVED));
        seen.clear();
        shadowOf(h.activity).clickMenuItem(R.id.refresh);
        // The spinner shows right after the click, before pump runs the expansion, and is gone
        // once the EXPANDED and SAVED broadcasts have arrived.
        assertTrue(spinning());
        h.pump();
        assertEquals("broadcast.PLAYLIST_SAVED", last());
        assertTrue(seen.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
        assertFalse(spinning());

        // Coming back after a save reloads; after an expansion it expands again.
        seen.clear();
        h.controller.pause().stop();
        h.pump();
        h.controller.restart().start().resume();
        h.pump();
        // Coming back with the stored status SAVED loads the file, so LOADED is the second-to-last
        // broadcast.
        assertTrue(seen.get(seen.size() - 2).getAction().endsWith("PLAYLIST_LOADED"));
        h.controller.pause().stop();
        h.pump();
        // Overwriting the stored status with EXPANDED makes the next restart expand instead of
        // load, so EXPANDED is the first broadcast.
        h.app.getSharedPreferences(Audio330358_PlaylistManager.PLAYLIST_PACKAGE_NAME, 0).edit()
            .putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        seen.clear();
        h.controller.restart().start().resume();
        h.pump();
        assertTrue(seen.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
    }
}
