/*
 * Checks the track-info dialog that context item 6 opens on a playlist row of Audio330358: stream
 * details from the status page of the server on port 8765, asset and remote-file metadata,
 * failures, cancellation and recreation. info() picks the item, waits until the activity has no
 * infoTask and showingTrackInfo is set, pumps, and returns describeDialog's text, which the tests
 * compare whole.
 */
package com.weldania.lgucirebonanofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private AppHarness h;

    @Before
    public void setUp() throws Exception
    {
        h = new AppHarness();
        h.launch(new Intent(h.app, Audio330358.class));
        assertTrue(h.waitFor(() -> h.recycler().getAdapter() != null && h.recycler().getAdapter().getItemCount() == 5));
    }

    @After
    public void tearDown()
    {
        h.shutdown();
    }

    private String info(int row)
    {
        assertTrue(h.pickContextItem(row, 6));
        assertTrue(h.waitFor(() -> h.activity.infoTask == null && h.activity.showingTrackInfo));
        h.pump();
        return h.describeDialog();
    }

    @Test
    public void streamInfoComesFromTheStreamServersStatusPage() throws Exception
    {
        // Holding this connection open makes the server count one listener from one address and
        // agent, hence "Listeners: 1 (1 unique)" and a peak of 1; 32 and 64 kbps are its fixed
        // values and Chime is its song title.
        try (InputStream listener = new URL("http://localhost:8765/stream").openStream())
        {
            listener.read(new byte[100]);
            assertEquals("Track info\nRadio Live\n\nChime\nStream status\nStream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\n"
                         + "Maximum listeners: 32\nBitrate: 64 kbps\nDescription\nA live stream.\nOK\n", info(1));
        }
        h.closeDialog();
        // With the source down, the status page's second field is 0, which the app shows as
        // offline.
        h.server.setSourceOnline(false);
        assertTrue(info(1).contains("Stream is offline"));
    }

    @Test
    public void streamWithoutStatusPageIsShownBareAndNotAskedAgain()
    {
        Playlist playlist = h.service(AudioService.class).getPlaylist();
        // Row 5 points at localhost port 1, whose status page the lookup cannot fetch; the dialog
        // then shows only the title, and the activity keeps the URL in lastBadHtml.
        playlist.items.add(new AudioItem("http://localhost:1/live", "Gone Radio", "", AudioItem.Source.STREAM));
        h.recycler().getAdapter().notifyDataSetChanged();
        assertEquals("Track info\nGone Radio\nOK\n", info(5));
        assertEquals("http://localhost:1/live", h.activity.lastBadHtml);
        h.closeDialog();
        // Picking the same row again starts no lookup, because that URL is already known to give
        // no status page.
        assertTrue(h.pickContextItem(5, 6));
        assertNull(h.activity.infoTask);
    }

    @Test
    public void assetAndRemoteFileInfoComeFromTheirMetadata()
    {
        assertEquals("Track info\nChime\nArtist\nApp Sounds\nYear\n2025\nDescription\nA track shipped with the app.\nOK\n", info(2));
        h.closeDialog();
        assertEquals("Track info\nMorning Song (Sample)\nArtist\nThe Stand-ins\nAlbum\nSamples\nYear\n2026\nDescription\nA remote audio file.\nOK\n", info(0));
        h.closeDialog();
        // A file that carries no metadata keeps the playlist's title.
        assertEquals("Track info\nEvening One\nOK\n", info(3));
    }

    @Test
    public void assetThatCannotBeOpenedIsReported()
    {
        h.service(AudioService.class).getPlaylist().items.add(new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET));
        h.recycler().getAdapter().notifyDataSetChanged();
        assertTrue(h.pickContextItem(5, 6));
        h.pump();
        assertEquals("No track info for Missing", ShadowToast.getTextOfLatestToast());
        // An asset that cannot be opened gives a toast and no dialog, so describeDialog finds
        // nothing.
        assertEquals("", h.describeDialog());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup()
    {
        // A one-second delay keeps the lookup running long enough for its progress dialog to be
        // cancelled.
        h.server.setResponseDelay(1000);
        assertTrue(h.pickContextItem(1, 6));
        h.pump();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        h.pump();
        assertNull(h.activity.infoTask);
        assertNull(h.activity.pendingItem);
        // Waiting until the harness gives up leaves time for a late result to arrive; even then it
        // must not show the dialog.
        h.waitFor(() -> false);
        assertFalse(h.activity.showingTrackInfo);
    }

    @Test
    public void infoDialogComesBackAfterARotation()
    {
        info(2);
        h.controller.recreate();
        // recreate builds a new activity instance, so the reference is refreshed before checking
        // that the dialog returns with the same text.
        h.activity = h.controller.get();
        h.pump();
        assertTrue(h.activity.showingTrackInfo);
        assertEquals("Track info\nChime\nArtist\nApp Sounds\nYear\n2025\nDescription\nA track shipped with the app.\nOK\n", h.describeDialog());
    }
}
