/* Stand-in for React Native's host (its bridge is native code that cannot load on a JVM): only what this app calls. */
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
