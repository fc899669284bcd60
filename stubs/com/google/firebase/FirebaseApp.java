// Stand-in for Firebase's FirebaseApp: Firebase needs Google Play services and Google's servers.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final String packageName;

    private FirebaseApp(String packageName) {
        this.packageName = packageName;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        // Never null here, whereas Firebase returns null without default options.
        if (instance == null) instance = new FirebaseApp(context.getPackageName());
        return instance;
    }

    @Override public String toString() { return "FirebaseApp{" + packageName + "}"; }
}
