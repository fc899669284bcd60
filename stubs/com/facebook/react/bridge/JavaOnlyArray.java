// Stand-in for React Native's JavaOnlyArray: the ArrayList-backed array that Arguments makes here.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements ReadableArray {
    private final ArrayList<Object> values;

    JavaOnlyArray(List<?> values) { this.values = new ArrayList<>(values); }

    @Override public int size() { return values.size(); }

    @Override public ArrayList<Object> toArrayList() { return new ArrayList<>(values); }

    @Override public String toString() { return values.toString(); }
}
