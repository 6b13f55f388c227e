package com.weldania.lgucirebonanofln;

/** What the audio cache offers to the components bound to it. */
public interface AudioCacheApi
{
}
