package com.torveza.songs.lasthitrs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. SongsApplication hands it the application
 * context as the app starts.
 */
final class ConnectivityChecker {

    private static Context context;

    private ConnectivityChecker() {
    }

    static void init(final Context context) {
        // The application context is kept so that the static field holds no activity.
        ConnectivityChecker.context = context.getApplicationContext();
    }

    static boolean isAvailable() {
        if (context == null) {
            // Before init, no network is reported, so an info lookup for an uncached item shows
            // the failure toast.
            return false;
        }
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
