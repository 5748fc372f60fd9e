/*
 * Sets up the React Native host and registers the web view and PushLive packages. That host
 * creates the native modules the JavaScript side calls.
 */
package com.quanoza;

import android.app.Application;

import com.elraria.rnwebview.RNWebViewPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.quanoza.PushLive.PushLivePackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    // The video screens reach the React context through this field to send their events.
    public final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            // These packages are what JavaScript can reach; a native module left out of this list
            // is not available to it.
            return Arrays.<ReactPackage>asList(
                    new RNWebViewPackage(),
                    new PushLivePackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        // Returns the same single host instance each time.
        return mReactNativeHost;
    }
}
