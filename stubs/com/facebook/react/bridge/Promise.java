/* Stand-in for React Native's host (its bridge is native code that cannot load on a JVM): only what this app calls. */
package com.facebook.react.bridge;

/** The JavaScript promise a module method settles. */
public interface Promise {
    void resolve(Object value);

    /**
     * React Native's Promise has more reject overloads, which this one lacks.
     */
    void reject(String code, String message);
}
