/*
 * Drives the player screen and AudioService under Robolectric through an AppHarness to check
 * playback: row taps, pause and play, prev and next, seeking, title broadcasts, failed tracks,
 * shuffle and repeat, refresh and sharing, plus the advance and previous rules of Playlist itself.
 * Each test gets a fresh harness and the running AudioService from setUp, so it can act on the
 * screen's views and then assert on service state directly. Most tests first call open, which
 * waits for the five sample rows. They move time with idle on the main looper, so position
 * updates, blinking and track ends happen without real waiting.
 */
package com.weldania.lgucirebonanofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * Harness used by every helper below; setUp replaces it so no test sees another test's screen
     * or service.
     */
    private AppHarness h;
    private AudioService service;

    @Before
    public void setUp() throws Exception
    {
        h = new AppHarness();
        // Service instance read by the assertions, fetched once per test before any screen is
        // launched.
        service = h.service(AudioService.class);
    }

    @After
    public void tearDown()
    {
        // Runs after every test, pass or fail.
        h.shutdown();
    }

    private void open(Intent intent)
    {
        h.launch(intent);
        // Five rows is the size of the sample playlist, and the row indexes 0 to 4 in the tests
        // refer to it; a false from waitFor fails the test here rather than in a later row lookup.
        assertTrue(h.waitFor(() -> h.recycler().getAdapter() != null && h.recycler().getAdapter().getItemCount() == 5));
    }

    private void open()
    {
        open(new Intent(h.app, Audio330358.class));
    }

    private void idle(long millis)
    {
        // Advances the main looper's clock by millis and runs whatever became due, so delayed
        // posts fire; six calls of idle(250) cover 1.5 seconds of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tappedRowPlaysAndIsMarkedCurrent()
    {
        open();
        h.tapRow(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("http://localhost:8765/audio/morning.wav", service.getCurrentItem().url);
        // isStreaming is true for row 0 here but false for row 2 in the next test.
        assertTrue(service.isStreaming());
        assertEquals("Morning Song", h.text(R.id.track_title));
        assertTrue(h.row(0).isActivated());
        assertFalse(h.row(1).isActivated());
        assertTrue(h.visible(R.id.pause));
        assertFalse(h.visible(R.id.play));
    }

    @Test
    public void pauseBlinksTheTimeUntilPlayResumes()
    {
        open();
        h.tapRow(2);
        assertFalse(service.isStreaming());
        h.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(h.visible(R.id.play));
        // Samples the label every 250 ms for 1.5 s; the test passes only if the label was hidden
        // at some sample and visible at another, so it does not depend on the exact blink period.
        boolean hidden = false;
        boolean shown = false;
        for (int i = 0; i < 6; i++)
        {
            idle(250);
            hidden |= !h.visible(R.id.time_current);
            shown |= h.visible(R.id.time_current);
        }
        assertTrue(hidden && shown);
        h.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // After resuming, the label must be visible at every sample across one second, so the
        // blinking has to stop on play.
        for (int i = 0; i < 4; i++)
        {
            idle(250);
            assertTrue(h.visible(R.id.time_current));
        }
        // Stop is reached through the options menu rather than a button.
        h.option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(h.visible(R.id.play));
    }

    @Test
    public void prevAndNextMoveThroughTheServiceOrTheLocalSelection()
    {
        open();
        // Starting with no current track, the first next selects row 0 and the second row 1, whose
        // title is Radio Live; prev then plays row 0 again.
        h.click(R.id.next);
        h.click(R.id.next);
        assertEquals("Radio Live", service.getTrackTitle());
        h.click(R.id.prev);
        assertEquals("Morning Song", service.getTrackTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // The service on another playlist: the buttons only move the screen's selection.
        Playlist other = new Playlist();
        other.id = "other";
        service.setPlaylist(other);
        // With the service on a playlist of another id, two nexts leave the service's title
        // unchanged and move only the activated row, from 0 to 2.
        h.click(R.id.next);
        h.click(R.id.next);
        assertEquals("Morning Song", service.getTrackTitle());
        assertTrue(h.row(2).isActivated());
    }

    @Test
    public void seekBarFollowsThePositionAndSeeks()
    {
        open();
        h.tapRow(0);
        SeekBar seekBar = (SeekBar)h.activity.findViewById(R.id.seekbar);
        // The seek bar's range is the track length in milliseconds, which the total label shows as
        // 0:04.
        assertEquals(AppHarness.TRACK_MILLIS, seekBar.getMax());
        assertEquals("0:04", h.text(R.id.time_total));
        // After 2.1 s of simulated play, progress must have passed 2000 and the current label must
        // read 0:02.
        idle(2100);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:02", h.text(R.id.time_current));
        // Calls the listener directly with fromUser true, as a drag would, to seek to 500 ms; the
        // service position then reads under a second and the label 0:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        h.pump();
        assertTrue(service.getPosition() < 1000);
        assertEquals("0:00", h.text(R.id.time_current));
    }

    @Test
    public void titleFollowsTheServiceAndAFailedTrackShowsItsError()
    {
        open();
        h.tapRow(0);
        // Sends the now-playing text on the local broadcast channel; the screen must show that
        // text in place of the track's title.
        android.support.v4.content.LocalBroadcastManager.getInstance(h.app).sendBroadcast(
            new Intent("com.weldania.lgucirebonanofln.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.weldania.lgucirebonanofln.extra.NOW_PLAYING_TEXT", "Live: Dawn Chorus"));
        h.pump();
        assertEquals("Live: Dawn Chorus", h.text(R.id.track_title));

        // Makes Robolectric's MediaPlayer throw IOException for row 1's stream address, so tapping
        // row 1 takes the error path: an error title, a stopped service and retryCount still 0.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/stream"), new IOException("gone"));
        h.tapRow(1);
        assertTrue(h.text(R.id.track_title).startsWith("Unable to play http://localhost:8765/stream"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(0, service.retryCount);
    }

    @Test
    public void playRequestForAnotherPlaylistLoadsItFirst()
    {
        open();
        // Waits for the screen's saved playlist file, since the load intent built below reads it.
        assertTrue(h.waitFor(() -> h.app.getFileStreamPath("Audio330358_playlist.json").exists()));
        Playlist other = new Playlist();
        other.id = "other";
        // Moving the service to another playlist makes the request's PLAYLIST_ID a mismatch, so
        // the service must run the attached load PendingIntent before it can play.
        service.setPlaylist(other);
        Intent load = Audio330358_PlaylistManager.createLoadIntent(h.app, "Audio330358_playlist.json");
        // Track index 3 of the loaded playlist is Evening One; the assertions check that the
        // playlist id switched and that the index was applied after loading.
        Intent play = new Intent(service.getPlayAction(), null, h.app, AudioService.class)
            .putExtra("com.weldania.lgucirebonanofln.extra.TRACK_INDEX", 3)
            .putExtra("com.weldania.lgucirebonanofln.extra.PLAYLIST_ID", "Audio330358/playlist_0")
            .putExtra("com.weldania.lgucirebonanofln.extra.PLAYLIST_LOAD_INTENT",
                      android.app.PendingIntent.getService(h.app, 1, load, 0));
        h.app.startService(play);
        assertTrue(h.waitFor(() -> service.isPlaying()));
        assertEquals("Audio330358/playlist_0", service.getPlaylist().id);
        assertEquals("Evening One", service.getTrackTitle());
    }

    @Test
    public void launchExtraAutoPlaysItsTrack()
    {
        // AutoPlayTrack 3 on the launch intent must start row 3 without any tap.
        open(new Intent(h.app, Audio330358.class).putExtra("AutoPlayTrack", 3));
        assertTrue(h.waitFor(() -> service.isPlaying()));
        assertEquals("Evening One", service.getTrackTitle());
    }

    @Test
    public void shuffleAndRepeatAreKeptAndAppliedToTheService()
    {
        open();
        h.tapRow(0);
        // Each click steps repeat through OFF, ONE_TRACK and ALL_TRACKS and back to OFF, so the
        // two clicks here end on ALL_TRACKS.
        h.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        h.click(R.id.indicator_repeat);
        h.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Turning shuffle on gives the service's playlist a shuffle order that covers all five
        // tracks.
        assertNotNull(service.getPlaylist().shuffleOrder);
        assertEquals(5, service.getPlaylist().shuffleOrder.size());

        // Destroys the screen and opens a new one; both modes must survive this and reach the
        // service again once its playlist is reloaded.
        h.controller.pause().stop().destroy();
        open();
        assertTrue(h.waitFor(() -> service.getPlaylist() != null && service.getPlaylist().size() == 5));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        h.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void refreshWhilePlayingKeepsTheTrackAndItsSuccessor()
    {
        open();
        h.tapRow(2);
        // A refresh while row 2 plays must keep index 2 current and its row activated, and the
        // track's end must then advance to row 3, Evening One.
        shadowOf(h.activity).clickMenuItem(R.id.refresh);
        h.pump();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(h.row(2).isActivated());
        // TRACK_MILLIS plus 100 ms of simulated time lets the track finish.
        idle(AppHarness.TRACK_MILLIS + 100);
        h.pump();
        assertEquals("Evening One", service.getTrackTitle());
        assertTrue(h.row(3).isActivated());
    }

    @Test
    public void trackEndsFollowTheRepeatMode()
    {
        open();
        // One click sets ONE_TRACK, so the last row, Evening Two, plays again when it ends.
        h.click(R.id.indicator_repeat);
        h.tapRow(4);
        idle(AppHarness.TRACK_MILLIS + 100);
        h.pump();
        assertEquals("Evening Two", service.getTrackTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // A second click sets ALL_TRACKS, so the end of the last track wraps to row 0.
        h.click(R.id.indicator_repeat);
        idle(AppHarness.TRACK_MILLIS + 100);
        h.pump();
        assertEquals("Morning Song", service.getTrackTitle());

        // A third click turns repeat off, so the end of the last row stops playback.
        h.click(R.id.indicator_repeat);
        h.tapRow(4);
        idle(AppHarness.TRACK_MILLIS + 100);
        h.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void playlistMovesByItsRules()
    {
        // Checks Playlist alone, with three items and no screen or service.
        Playlist p = new Playlist();
        for (int i = 0; i < 3; i++)
            p.items.add(new AudioItem("http://localhost/" + i, "t" + i, "", AudioItem.Source.FILE));
        // With no current item yet, a manual advance selects index 0.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the track only when it ended; a MANUAL advance still moves on to index
        // 1.
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(2);
        // With repeat off, the end of the last track returns false, while previous still steps
        // back to 1.
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
        p.setCurrentIndex(0);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from index 0 wraps to the last index, 2.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // In shuffle mode, advancing follows positions in shuffleOrder rather than indexes: from
        // order[0], one advance gives order[1], and three in all wrap back to order[0] because
        // repeat is still ALL_TRACKS.
        p.setCurrentIndex(p.shuffleOrder.get(0));
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(p.shuffleOrder.get(1).intValue(), p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(p.shuffleOrder.get(0).intValue(), p.getCurrentIndex());
        // An index past the end yields null rather than throwing.
        assertNull(p.getItem(3));
    }

    @Test
    public void shareSendsWhatPlaysOrTheRow()
    {
        open();
        // With nothing current, share sends only the app's name.
        h.option(R.id.share);
        Intent sent = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Audio Player", sent.getStringExtra(Intent.EXTRA_TEXT));
        h.tapRow(1);
        h.option(R.id.share);
        assertEquals("Listening to Radio Live http://localhost:8765/stream",
                     shadowOf(h.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Picks the entry of group 4 in row 2's context menu, which shares that row, Chime,
        // instead of the playing track.
        assertTrue(h.pickContextItem(2, 4));
        h.pump();
        assertEquals("Listening to Chime", shadowOf(h.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        h.option(R.id.goto_current_track);
        assertEquals("Tap a track to make it the current track", ShadowToast.getTextOfLatestToast());
    }
}
