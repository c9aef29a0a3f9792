/* Stand-in for React Native (its bridge cannot run on the JVM): only the members this app calls. */
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
