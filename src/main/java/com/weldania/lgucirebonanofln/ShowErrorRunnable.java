/*
 * Posted against the Audio330358 screen: it removes dialog 3 and shows a long toast whose text
 * includes the track's title.
 */
package com.weldania.lgucirebonanofln;

import android.widget.Toast;

/** Takes the progress dialog away and tells the user that the track's info could not be read. */
class ShowErrorRunnable implements Runnable
{
    private final Audio330358 activity;
    private final AudioItem item;

    ShowErrorRunnable(Audio330358 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, activity.getString(R.string.track_info_unavailable, item.title), Toast.LENGTH_LONG).show();
    }
}
