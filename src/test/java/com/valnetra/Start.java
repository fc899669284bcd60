/*
 * The test gets a MainActivity, then alternates calls on a Nav with play, which moves the main
 * looper's clock forward by the given milliseconds so that tasks due in that time run before the
 * next step. screenshot draws the window's decor view at its current size into a bitmap and writes
 * it out as a PNG.
 */
package com.valnetra;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (mvn test -Dtest=Start): launches the app as Android does, then plays a short session
 * as the JS bundle would, prints what the app sent to JS and saves two screenshots under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static void play(int millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    private static void screenshot(MainActivity activity, String file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the decor view must already be
        // measured and laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // target/ does not exist yet.
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    @Test public void start() throws IOException {
        MainActivity activity = JS.launch().get();
        play(500);
        screenshot(activity, "target/start-splash.png");

        Nav nav = JS.nav();
        // The first navigate lists home alone; the second lists home then details, both with no
        // modals.
        nav.navigate(JS.map("screenKeys", new String[]{"home"}, "modalKeys", new String[0]));
        play(500);
        nav.navigate(JS.map("screenKeys", new String[]{"home", "details"}, "modalKeys", new String[0]));
        play(500);
        nav.config(JS.map("bar", true));
        nav.popSplash();
        play(1000);
        nav.setMessage(JS.map("message", "Welcome", "backgroundColor", "#323232", "textColor", "#FFFFFF"));
        play(100);

        System.out.println("What the app sent to JS, in order:");
        for (String call : JS.calls()) System.out.println("  " + call);
        screenshot(activity, "target/start-end.png");
    }
}
