/* Stand-in for React Native's host (its bridge is native code that cannot load on a JVM): only what this app calls. */
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.List;

/**
 * Unlike React Native's ReactPackage, this one declares no createViewManagers.
 */
public interface ReactPackage {
    List<ReactContextBaseJavaModule> createNativeModules(ReactApplicationContext reactContext);
}
