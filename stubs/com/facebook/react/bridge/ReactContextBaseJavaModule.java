// Stand-in for React Native's ReactContextBaseJavaModule: a native module bound to its context.
package com.facebook.react.bridge;

import android.app.Activity;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() { return reactContext; }

    public Activity getCurrentActivity() { return reactContext.getCurrentActivity(); }

    /** The constants JS reads on the module. */
    public Map<String, Object> getConstants() { return null; }

    @Override public void initialize() {}

    @Override public void onCatalystInstanceDestroy() {}
}
