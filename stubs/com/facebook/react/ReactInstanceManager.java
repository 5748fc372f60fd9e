/* Stand-in for React Native's host (its bridge is native code that cannot load on a JVM): only what this app calls. */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.List;

public class ReactInstanceManager {
    private final Application application;
    private final List<ReactPackage> packages;
    private ReactApplicationContext currentReactContext;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    /** Creates the React context with every package's native modules, once. */
    public void createReactContext() {
        if (currentReactContext != null) {
            return;
        }
        ReactApplicationContext context = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) {
            for (ReactContextBaseJavaModule module : reactPackage.createNativeModules(context)) {
                context.addNativeModule(module);
            }
        }
        currentReactContext = context;
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    public void onHostResume(Activity activity) {
        // This throws a NullPointerException if createReactContext has not run yet, whereas React
        // Native's manager records the resumed activity itself and hands it to a context made
        // later.
        currentReactContext.setCurrentActivity(activity);
    }

    public void onHostPause(Activity activity) {
        if (currentReactContext.getCurrentActivity() == activity) {
            currentReactContext.setCurrentActivity(null);
        }
    }
}
