/* Stand-in for React Native (its bridge cannot run on the JVM): only the members this app calls. */
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();
}
