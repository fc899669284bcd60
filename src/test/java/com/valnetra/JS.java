package com.valnetra;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.os.Looper;
import android.view.WindowInsets;

import org.robolectric.RuntimeEnvironment;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** Plays Android's launch of the app and the JS side of React Native, for the tests and the start. */
public class JS {
    public static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Only created, so insets can be dispatched before start and resume, as on a real launch.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        // The system bars' insets, as Android hands them to the content while the React context is still loading.
        controller.get().getRootView().dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build());
        controller.start().postCreate(null).resume().visible();
        // Runs posted work so the React context and its first JS calls exist before a test looks.
        idle();
        return controller;
    }

    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    public static App app() { return (App) RuntimeEnvironment.getApplication(); }

    /**
     * null until the React context has loaded; callers rely on launch having idled.
     */
    public static ReactApplicationContext ctx() { return (ReactApplicationContext) app().reactMgr.getCurrentReactContext(); }

    /** What the app has called on JS so far. */
    public static List<String> calls() { return ctx().getCatalystInstance().getJSCalls(); }

    public static Nav nav() { return ctx().getNativeModule(Nav.class); }

    /** A promise that keeps what the module answered. */
    public static class Answer implements Promise {
        /**
         * Stays null until resolved; a reused Answer holds the latest value.
         */
        public Object value;
        public Throwable error;

        @Override public void resolve(Object value) { this.value = value; }

        @Override public void reject(Throwable error) { this.error = error; }
    }

    /** A map from key, value pairs; a String[] value becomes an array. */
    public static WritableMap map(Object... pairs) {
        WritableMap map = Arguments.createMap();
        // pairs must have an even length; an odd count throws at pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value instanceof String[]) map.putArray(key, Arguments.makeNativeArray(Arrays.asList((String[]) value)));
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
            else map.putString(key, (String) value);
        }
        return map;
    }
}
