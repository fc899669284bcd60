package com.valnetra;

/**
 * Plays the part of Android's installer, which sets nativeLibraryDir; Robolectric leaves it null
 * and SoLoader.init needs it.
 */
public class TestApp extends App {
    @Override public void onCreate() {
        // This must come before super.onCreate so that SoLoader.init sees a directory that is not
        // null.
        getApplicationInfo().nativeLibraryDir = getCacheDir().getAbsolutePath();
        super.onCreate();
    }
}
