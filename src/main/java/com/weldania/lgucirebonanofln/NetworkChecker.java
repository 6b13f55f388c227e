/*
 * Holds the application context, set by init, in a volatile static that any thread can read.
 * activeNetwork asks the platform's ConnectivityManager for the current network, and isOnWifi
 * builds on it.
 */
package com.weldania.lgucirebonanofln;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the platform's connectivity. The components that ask for it hand over the application
 * context first, through init.
 */
final class NetworkChecker
{
    private static volatile Context appContext;

    private NetworkChecker()
    {
    }

    static void init(Context context)
    {
        // The application context is kept rather than the one passed, so no activity stays
        // referenced by this static.
        appContext = context.getApplicationContext();
    }

    /** The active network, or null when there is none or no component has called init. */
    static NetworkInfo activeNetwork()
    {
        Context context = appContext;
        if (context == null)
            return null;
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    static boolean isOnWifi()
    {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
