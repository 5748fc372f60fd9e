/*
 * A single instance, made lazily under the class lock, holds one Handler on the main looper.
 * dispatch posts each event to the end of that queue, so events run one at a time in posting
 * order.
 */
package com.selvalio.ulive.av;

import android.os.Handler;
import android.os.Looper;

/** Delivers the SDK's events to the app's listeners on the main thread, in order. */
final class EventDispatcher {
    private static EventDispatcher instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    static synchronized EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    void dispatch(Runnable event) {
        mainHandler.post(event);
    }
}
