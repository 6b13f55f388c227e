/*
 * Checks the player screen's first state with the sample playlist, and the output of
 * TimeFormatter. The first test launches the screen, waits for five rows, then reads the row
 * titles, the action bar title and the idle play controls. The second test calls TimeFormatter
 * directly.
 */
package com.weldania.lgucirebonanofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest
{
    @Test
    public void screenOpensAndListsTheSamplePlaylist() throws Exception
    {
        AppHarness h = new AppHarness();
        h.launch(new Intent(h.app, Audio330358.class));
        assertTrue(h.waitFor(() -> h.recycler().getAdapter() != null && h.recycler().getAdapter().getItemCount() == 5));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 5; i++)
            titles.add(((android.widget.TextView)h.row(i).findViewById(R.id.row_title)).getText().toString());
        assertEquals(Arrays.asList("Morning Song", "Radio Live", "Chime", "Evening One", "Evening Two"), titles);
        assertEquals("Audio Player", h.activity.getSupportActionBar().getTitle().toString());
        assertEquals("No track", h.text(R.id.track_title));
        assertTrue(h.visible(R.id.play));
        assertFalse(h.visible(R.id.pause));
        h.shutdown();
    }

    @Test
    public void timeLabelsReadMinutesAndHours()
    {
        // Negative input formats as 0:00, and 65999 ms truncates to 1:05; from one hour up an
        // hours field is added, so 3661000 ms is 1:01:01.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }
}
