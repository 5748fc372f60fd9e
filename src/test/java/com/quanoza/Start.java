package com.quanoza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.ReactContext;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Android (Robolectric) starts the launcher activity, the React host comes up, and
 * one JavaScript call is made: -Dcall='Module.method [json arguments]'. Prints the screen that
 * opens and each event emitted to JavaScript.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactContext react = ((MainApplication) main.getApplication()).mReactNativeHost.getReactInstanceManager().getCurrentReactContext();
        react.jsEventListeners.add((name, data) -> System.out.println("event to JavaScript: " + name + " " + data));
        String call = System.getProperty("call", "").trim();
        if (call.isEmpty()) {
            System.out.println("started " + main.getClass().getName() + "; no call given");
            return;
        }
        int space = call.indexOf(' ');
        String target = space < 0 ? call : call.substring(0, space);
        JSONArray args = new JSONArray(space < 0 ? "[]" : call.substring(space + 1));
        int dot = target.indexOf('.');
        react.callNativeMethod(target.substring(0, dot), target.substring(dot + 1), args);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next == null) {
            System.out.println("no screen opened");
            return;
        }
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen: " + screen.getClass().getName());
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
