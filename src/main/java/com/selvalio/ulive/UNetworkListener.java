/*
 * Network events during streaming, each with an extra whose type depends on the state.
 */
package com.selvalio.ulive;

public interface UNetworkListener {
    enum State {
        /** Connectivity lost. */
        DISCONNECT,
        /** Connectivity back after a loss. */
        RECONNECT,
        /** The upload speed while streaming, in bytes per second; the extra is a Float. */
        NETWORK_SPEED;

        /**
         * Maps by declaration order, DISCONNECT 0, RECONNECT 1 and NETWORK_SPEED 2, so reordering
         * the constants changes what a number means; a value out of range throws.
         */
        public static State int2Enum(int value) {
            return values()[value];
        }
    }

    void onNetworkStateChanged(State state, Object extra);
}
