/*
 * Reads the chosen player type from a private preference file, falling back to STREAM when none is
 * stored.
 */
package com.weldania.lgucirebonanofln;

import android.content.Context;

/** The player settings that the user's preferences keep. */
final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    static PlayerType getPlayerType(Context context)
    {
        String name = context.getSharedPreferences("com.weldania.lgucirebonanofln.PodcastPreferences", Context.MODE_PRIVATE)
            .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // The stored string must be a PlayerType constant name; valueOf throws
        // IllegalArgumentException on any other value.
        return PlayerType.valueOf(name);
    }
}
