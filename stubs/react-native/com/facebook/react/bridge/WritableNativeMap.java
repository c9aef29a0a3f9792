/* Stand-in for React Native (its bridge cannot run on the JVM): only the members this app calls. */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class WritableNativeMap implements WritableMap {

    /**
     * This is a plain Java map, whereas React Native's version keeps its entries in native memory.
     */
    public final LinkedHashMap<String, Object> entries = new LinkedHashMap<>();

    @Override
    public void putInt(String key, int value) {
        entries.put(key, value);
    }

    @Override
    public void putMap(String key, WritableMap value) {
        entries.put(key, value);
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
