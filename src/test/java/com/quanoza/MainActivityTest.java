/*
 * Launches the main activity and checks that its React host comes up with the app's native modules
 * registered, and that the host tracks the current activity across pause.
 */
package com.quanoza;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherBringsTheHostUpWithTheAppsModules() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ReactContext react = ((MainApplication) controller.get().getApplication()).mReactNativeHost.getReactInstanceManager().getCurrentReactContext();
        assertNotNull(react.getNativeModule("RNWebViewAndroidModule"));
        assertNotNull(react.getNativeModule("PushLive"));
        assertSame(controller.get(), react.getCurrentActivity());
        controller.pause();
        // Pausing the activity clears the React context's current activity, so nothing in the host
        // still points at a screen that has gone to the background.
        assertNull(react.getCurrentActivity());
    }
}
