/*
 * Takes the StreamInfoTask result on the UI thread. A null result is replaced by the shared empty
 * StreamInfo, so showTrackInfo never receives null.
 */
package com.weldania.lgucirebonanofln;

/**
 * Hands a stream's info to the player screen. A stream without a status page is remembered as
 * the last bad one and shown with empty stream info.
 */
class StreamInfoCallback
{
    private final Audio330358 activity;
    private final AudioItem item;

    StreamInfoCallback(Audio330358 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    void onStreamInfo(StreamInfo info)
    {
        if (info == null)
        {
            activity.lastBadHtml = item.url;
            info = StreamInfo.empty();
        }
        activity.showTrackInfo(item, info);
    }
}
