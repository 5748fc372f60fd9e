/*
 * Keeps one application Context in a static field for the library; getContext returns null until
 * initialize has been called.
 */
package com.lemon.faceu.openglfilter.common;

import android.content.Context;

/** The library's hold on the app: the app hands it its Context once, before using it. */
public class FilterCore {
    private static Context context;

    public static void initialize(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
