/*
 * Gives React Native's bridge a single native module whenever it asks: a new PushLiveModule built
 * on the given context, in an immutable one-item list.
 */
package com.quanoza.PushLive;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.Collections;
import java.util.List;

/** Registers PushLiveModule, which JavaScript knows as PushLive. */
public class PushLivePackage implements ReactPackage {

    @Override
    public List<ReactContextBaseJavaModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<ReactContextBaseJavaModule>singletonList(new PushLiveModule(reactContext));
    }
}
