/*
 * Offers a single way to get tracks: streaming.
 */
package com.weldania.lgucirebonanofln;

/** How the audio player gets its tracks. */
public enum PlayerType
{
    STREAM
}
