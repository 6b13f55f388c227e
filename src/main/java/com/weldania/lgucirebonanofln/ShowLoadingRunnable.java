/*
 * Reads the screen's showingTrackInfo flag when it runs, not when it was created, so the latest
 * state decides whether dialog 2 returns.
 */
package com.weldania.lgucirebonanofln;

/**
 * Settles the progress dialog (3) when no lookup is pending: it goes, and the info dialog (2)
 * comes back if it was showing.
 */
class ShowLoadingRunnable implements Runnable
{
    private final Audio330358 activity;

    ShowLoadingRunnable(Audio330358 activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.removeDialog(3);
        if (activity.showingTrackInfo)
            activity.showDialog(2);
    }
}
