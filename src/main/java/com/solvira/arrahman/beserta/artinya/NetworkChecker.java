/*
 * Answers whether the device has an active, connected network through ConnectivityManager, using a
 * static context set from outside.
 */
package com.solvira.arrahman.beserta.artinya;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {

    // The application context, handed in by AudioCacheService.onCreate
    static Context context;

    /**
     * Returns false when no context was handed in yet.
     */
    public static boolean isConnected() {

        if (context == null) {
            return false;
        }

        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
