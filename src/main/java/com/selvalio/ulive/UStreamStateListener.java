/*
 * Stream states and errors reported by a streaming session, each able to carry an optional details
 * text.
 */
package com.selvalio.ulive;

public interface UStreamStateListener {
    enum State {
        PREPARING, PREPARED, CONNECTING, CONNECTED, START, STOP, NETWORK_BLOCK;

        /**
         * details is stored on the shared enum constant, so it stays attached to every later use
         * of that constant until the next details call.
         */
        private String details;

        public State details(String details) {
            this.details = details;
            return this;
        }

        @Override
        public String toString() {
            // With details the text reads like START: reason; without them it is the bare name.
            return details == null ? name() : name() + ": " + details;
        }
    }

    enum Error {
        IOERROR, VIDEO_PREPARE_FAILED, AUDIO_PREPARE_FAILED, INVALID_STREAMING_URL, SIGNATRUE_FAILED;

        private String details;

        public Error details(String details) {
            this.details = details;
            return this;
        }

        public int enum2Int() {
            return ordinal();
        }

        /**
         * Numbers follow declaration order, IOERROR 0 through SIGNATRUE_FAILED 4, as the inverse
         * of enum2Int; a value out of range throws.
         */
        public static Error int2Enum(int value) {
            return values()[value];
        }

        @Override
        public String toString() {
            return details == null ? name() : name() + ": " + details;
        }
    }

    void onStateChanged(State state, Object extra);

    void onStreamError(Error error, Object extra);
}
