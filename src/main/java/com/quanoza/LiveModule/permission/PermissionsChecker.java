/*
 * Checks runtime permissions against the application context and reports whether any one of them
 * is not yet granted.
 */
package com.quanoza.LiveModule.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/** Tells which of the live screens' permissions the app still lacks. */
public class PermissionsChecker {
    private final Context mContext;

    public PermissionsChecker(Context context) {
        // Keeps the application context, not the caller's, so the checker never holds on to an
        // Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Returns true at the first permission that is not granted; with no arguments it returns
     * false.
     */
    public boolean lacksPermissions(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}
