/*
 * Registers BiometricModule with React Native so JavaScript can reach it by the name
 * BiometricModule; each call to createNativeModules builds a fresh module for the given context,
 * and no view managers are supplied.
 */
package com.garvito.lmd;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BiometricPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(new BiometricModule(reactContext));
  }

  @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
      return Collections.emptyList();
    }
  }
