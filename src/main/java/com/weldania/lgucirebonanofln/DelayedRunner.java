/*
 * Wraps the task in a runnable that reposts itself on a main-looper Handler, and the volatile flag
 * lets any thread stop it.
 */
package com.weldania.lgucirebonanofln;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delayMillis on the main thread once runnable is posted, until reset. The
 * caller posts runnable and sets scheduled; each run posts it again while scheduled stays set.
 */
final class DelayedRunner
{
    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMillis = 500;
    volatile boolean scheduled;
    final Runnable runnable;

    DelayedRunner(final Runnable task)
    {
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Checked first, so a run still queued after reset neither runs the task nor posts
                // again.
                if (!scheduled)
                    return;
                task.run();
                handler.postDelayed(this, delayMillis);
            }
        };
    }

    void reset()
    {
        scheduled = false;
        handler.removeCallbacks(runnable);
    }
}
