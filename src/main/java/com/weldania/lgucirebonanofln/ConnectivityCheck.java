/*
 * Answers true only when NetworkChecker reports an active, connected network, so before
 * NetworkChecker.init it always answers false.
 */
package com.weldania.lgucirebonanofln;

import android.net.NetworkInfo;

/** Tells whether a network is connected now, from the platform's connectivity. */
final class ConnectivityCheck
{
    private ConnectivityCheck()
    {
    }

    static boolean isAvailable()
    {
        NetworkInfo info = NetworkChecker.activeNetwork();
        return info != null && info.isConnected();
    }
}
