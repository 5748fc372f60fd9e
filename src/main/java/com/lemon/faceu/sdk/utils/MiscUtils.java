/*
 * Holds small helpers: a null-or-empty check for strings and a stopwatch based on wall-clock time.
 */
package com.lemon.faceu.sdk.utils;

public class MiscUtils {

    public static boolean isNilOrNull(String value) {
        return value == null || value.isEmpty();
    }

    /** Measures time from its creation. */
    public static class TestTime {
        /**
         * Uses wall-clock milliseconds, so a change to the system clock shifts the result of
         * getDiff.
         */
        private final long start = System.currentTimeMillis();

        /** Milliseconds since creation. */
        public long getDiff() {
            return System.currentTimeMillis() - start;
        }
    }
}
