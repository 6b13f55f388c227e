package com.weldania.lgucirebonanofln;

/** Something that follows the audio cache while the player screen is bound to it. */
interface CacheObserver
{
}
