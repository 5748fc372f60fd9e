/*
 * Binds one stream error and its extra value to a listener so the call can be queued. Running it
 * calls onStreamError once with exactly those values, for example when posted through
 * EventDispatcher.
 */
package com.selvalio.ulive.av;

import com.selvalio.ulive.UStreamStateListener;

final class ErrorEvent implements Runnable {
    private final UStreamStateListener listener;
    private final UStreamStateListener.Error error;
    private final Object extra;

    ErrorEvent(UStreamStateListener listener, UStreamStateListener.Error error, Object extra) {
        this.listener = listener;
        this.error = error;
        this.extra = extra;
    }

    @Override
    public void run() {
        listener.onStreamError(error, extra);
    }
}
