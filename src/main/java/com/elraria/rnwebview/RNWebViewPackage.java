/*
 * Registers one native module with React Native, built on the app's React context and given the
 * package that made it; the returned list holds only that module.
 */
package com.elraria.rnwebview;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.Collections;
import java.util.List;

public class RNWebViewPackage implements ReactPackage {

    @Override
    public List<ReactContextBaseJavaModule> createNativeModules(ReactApplicationContext reactContext) {
        RNWebViewModule module = new RNWebViewModule(reactContext);
        module.setPackage(this);
        return Collections.<ReactContextBaseJavaModule>singletonList(module);
    }
}
