/* Stand-in for React Native's host (its bridge is native code that cannot load on a JVM): only what this app calls. */
package com.facebook.react;

import android.app.Application;

import java.util.List;

/** Holds the app's one instance manager, made from the app's packages on first use. */
public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            reactInstanceManager = new ReactInstanceManager(application, getPackages());
        }
        return reactInstanceManager;
    }

    protected abstract List<ReactPackage> getPackages();
}
