/* Stand-in for React Native's host (its bridge is native code that cannot load on a JVM): only what this app calls. */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /** JavaScript's device event emitter: what a module emits reaches JavaScript's listeners. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
