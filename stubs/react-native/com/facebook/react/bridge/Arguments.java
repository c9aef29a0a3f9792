/* Stand-in for React Native (its bridge cannot run on the JVM): only the members this app calls. */
package com.facebook.react.bridge;

import android.os.Bundle;

public final class Arguments {

    public static WritableNativeMap makeNativeMap(Bundle bundle) {
        WritableNativeMap map = new WritableNativeMap();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // Values are stored unconverted; React Native converts them into bridge map and
                // array types.
                map.entries.put(key, bundle.get(key));
            }
        }
        return map;
    }
}
