/* Stand-in for React Native (its bridge cannot run on the JVM): only the members this app calls. */
package com.facebook.react;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ReactActivity extends AppCompatActivity {

    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the title to the component name, whereas React Native's version loads that
        // component here.
        setTitle(getMainComponentName());
    }
}
