/*
 * Static holders for the application context and the secret key that the SDK reads.
 */
package com.selvalio.ulive;

import android.content.Context;

/** The SDK's process-wide context: set once by the app before it creates a streaming instance. */
public final class UStreamingContext {
    public static Context appContext;
    public static String secretkey;

    public static void init(Context context, String secretKey) {
        // The application context is kept rather than the given one, so an activity passed here is
        // not held.
        appContext = context.getApplicationContext();
        secretkey = secretKey;
    }
}
