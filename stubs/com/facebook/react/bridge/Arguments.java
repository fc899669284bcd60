// Stand-in for React Native's Arguments: makes the maps and arrays passed between native code and
// JS, and turns a map into a Bundle.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public class Arguments {
    public static WritableMap createMap() { return new JavaOnlyMap(); }

    public static ReadableArray makeNativeArray(List<?> values) { return new JavaOnlyArray(values); }

    public static Bundle toBundle(ReadableMap map) {
        if (map == null) return null;
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : map.toHashMap().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Nested maps and arrays throw here, unlike React Native, which converts them.
            if (value == null) bundle.putString(key, null);
            else if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
            else if (value instanceof Number) bundle.putDouble(key, ((Number) value).doubleValue());
            else if (value instanceof String) bundle.putString(key, (String) value);
            else throw new IllegalArgumentException("Could not convert " + value.getClass());
        }
        return bundle;
    }
}
