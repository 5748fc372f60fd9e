/* Stand-in for React Native's host (its bridge is native code that cannot load on a JVM): only what this app calls. */
package com.facebook.react.modules.core;

public interface PermissionListener {
    /** Returns true once the listener is done with its request. */
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
