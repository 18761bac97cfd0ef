package com.torveza.songs.lasthitrs;

import android.app.Application;

/**
 * The app's Application: it gives ConnectivityChecker its context.
 */
public class SongsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, service or receiver is created, so
        // ConnectivityChecker is set up before they use it.
        ConnectivityChecker.init(this);
    }
}
