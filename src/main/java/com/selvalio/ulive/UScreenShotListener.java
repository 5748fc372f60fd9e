/*
 * Receives one frame grabbed from the preview as a Bitmap.
 */
package com.selvalio.ulive;

import android.graphics.Bitmap;

public interface UScreenShotListener {
    /** The current preview frame, delivered on the main thread. */
    void onScreenShotResult(Bitmap bitmap);
}
