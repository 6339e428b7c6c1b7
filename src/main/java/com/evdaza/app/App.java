package com.evdaza.app;

import android.app.Application;

/**
 * The app's start: Android creates it from the manifest and it loads the saved state.
 */
public final class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ShareStore.init(this);
    }
}
