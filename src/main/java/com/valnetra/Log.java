/*
 * Static logging helpers that write to logcat under one tag, prefix each message with the calling
 * class and method, and print Bundles and Intents in readable form. A trailing Throwable argument
 * is passed to logcat as the exception and left out of the text. Only w and fatal also forward the
 * text to the reporter, which App sets to itself in onCreate; d, v and i never do.
 */
package com.valnetra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

public class Log {

    private static final String TAG = "crisp";

    public interface Reporter { void report(String type, String line); }
    /**
     * While null, w and fatal only write to logcat.
     */
    public static Reporter reporter;

    /**
     * Arguments are joined with spaces: d("x", 3, ex) logs "[Caller.method] x 3" with ex as the
     * exception.
     */
    public static void d(Object... args) { android.util.Log.d(TAG, join(args), throwable(args)); }

    public static void v(Object... args) { android.util.Log.v(TAG, join(args), throwable(args)); }

    public static void i(Object... args) { android.util.Log.i(TAG, join(args), throwable(args)); }

    public static void w(Object... args) {
        // The reported line is the same joined text, without the trailing throwable.
        String line = join(args);
        android.util.Log.w(TAG, line, throwable(args));
        if (reporter != null) reporter.report("warning", line);
    }

    public static void fatal(Object... args) {
        String line = join(args);
        android.util.Log.e(TAG, line, throwable(args));
        if (reporter != null) reporter.report("fatal", line);
    }

    private static String join(Object... args) {

        // The throwable is dropped from a copy so it is not printed twice; throwable() reads it
        // from the caller's unchanged array.
        if (args.length > 0 && args[args.length-1] instanceof Throwable) {
            args = Arrays.copyOf(args, args.length-1);
        }

        for(int i=0; i<args.length; i++) {
            // Bundles and Intents are replaced by their printed form; other values use toString
            // through TextUtils.join, and null prints as null.
            if (args[i] instanceof Bundle) args[i] = print((Bundle)args[i]);
            else if (args[i] instanceof Intent) args[i] = print((Intent)args[i]);
        }

        // With no arguments the result is just the caller tag and a trailing space.
        return "[" + caller() + "] " + TextUtils.join(" ", args);
    }

    private static String caller() {
        // Returns the first stack frame outside Log and dalvik./java. classes, giving
        // "SimpleClass.method". For example, "com.valnetra.App.onCreate" becomes
        // "App.onCreate".
        for(StackTraceElement e : Thread.currentThread().getStackTrace()) {
            String name = e.getClassName();
            // The prefix checks skip frames of the stack walk itself, such as
            // java.lang.Thread.getStackTrace.
            if (name == null || name.equals(Log.class.getCanonicalName()) ||
                                    name.startsWith("dalvik.") || name.startsWith("java.")) continue;
            return name.substring(name.lastIndexOf(".") + 1) + "." + e.getMethodName();
        }
        // Reached only when every frame is skipped.
        return "unknown";
    }

    private static Throwable throwable(Object[] args) {
        // Only the last argument is checked; a Throwable earlier in the list is printed as text.
        return args != null && args.length > 0 && args[args.length-1] instanceof Throwable?
                                                    (Throwable)args[args.length-1]: null;
    }

    private static String print(Intent intent) {
        // A null Intent yields null; otherwise the intent's string is followed by its extras, or
        // Bundle[null] when it has none.
        return intent == null? null: intent.toString() + " " + print(intent.getExtras());
    }

    private static String print(Bundle bundle) {

        if (bundle == null) return "Bundle[null]";

        StringBuilder b = new StringBuilder();

        b.append("Bundle[");

        boolean first = true;

        // Keys a=1 and b=[1, 2] print as Bundle[a: 1, b: [1, 2]], in keySet order.
        for (String key: bundle.keySet()) {
            if (!first) b.append(", ");

            b.append(key).append(": ");

            Object o = bundle.get(key);

            // Arrays are expanded element by element because their own toString shows only type
            // and hash; nested bundles recurse.
            if (o instanceof int[]) b.append(Arrays.toString((int[])o));
            else if (o instanceof byte[]) b.append(Arrays.toString((byte[])o));
            else if (o instanceof boolean[]) b.append(Arrays.toString((boolean[])o));
            else if (o instanceof short[]) b.append(Arrays.toString((short[])o));
            else if (o instanceof long[]) b.append(Arrays.toString((long[])o));
            else if (o instanceof float[]) b.append(Arrays.toString((float[])o));
            else if (o instanceof double[]) b.append(Arrays.toString((double[])o));
            else if (o instanceof String[]) b.append(Arrays.toString((String[])o));
            else if (o instanceof CharSequence[]) b.append(Arrays.toString((CharSequence[])o));
            else if (o instanceof Parcelable[]) b.append(Arrays.toString((Parcelable[])o));
            else if (o instanceof Bundle) b.append(print((Bundle)o));
            else b.append(o);

            first = false;
        }

        b.append("]");

        return b.toString();
    }
}
