/*
 * Called when a metadata lookup ends. It clears the pending task and item, then copies the values
 * into the screen's track info fields. It then shows dialog 2. The Shoutcast field is blanked and
 * the scroll reset, so nothing from earlier track info carries over.
 */
package com.weldania.lgucirebonanofln;

/**
 * Fills the player screen's track info with a track's metadata and shows the info dialog (2) in
 * place of the progress dialog (3). Without metadata the item's own title stands.
 */
class TrackInfoCallback
{
    private final Audio330358 activity;
    private final AudioItem item;

    TrackInfoCallback(Audio330358 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /** @param metadata title, artist, album and year, each possibly null; or null for none */
    void onTrackInfo(String[] metadata)
    {
        // A null result becomes four nulls, so the fields below fall back to the item's title and
        // to empty strings.
        String[] values = metadata != null ? metadata : new String[4];
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.removeDialog(3);
        // An empty metadata title counts as missing, just like null.
        activity.trackInfoTitle = values[0] != null && values[0].length() > 0 ? values[0] : item.title;
        activity.trackInfoArtist = values[1] != null ? values[1] : "";
        activity.trackInfoAlbum = values[2] != null ? values[2] : "";
        activity.trackInfoYear = values[3] != null ? values[3] : "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
