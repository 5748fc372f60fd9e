/*
 * Binds one state change and its extra value to a listener so the call can be queued. Running it
 * calls onStateChanged with exactly those values on whatever thread runs it.
 */
package com.selvalio.ulive.av;

import com.selvalio.ulive.UStreamStateListener;

final class StateChangeEvent implements Runnable {
    private final UStreamStateListener listener;
    private final UStreamStateListener.State state;
    private final Object extra;

    StateChangeEvent(UStreamStateListener listener, UStreamStateListener.State state, Object extra) {
        this.listener = listener;
        this.state = state;
        this.extra = extra;
    }

    @Override
    public void run() {
        listener.onStateChanged(state, extra);
    }
}
