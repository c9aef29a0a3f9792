/* Stand-in for React Native (its bridge cannot run on the JVM): only the members this app calls. */
package com.facebook.react.bridge;

public interface WritableMap {

    void putInt(String key, int value);

    void putMap(String key, WritableMap value);
}
