/*
 * Camera events from a streaming session: a successful open with its preview size, a failure, and
 * the flash state.
 */
package com.selvalio.ulive;

public interface UCameraSessionListener {
    void onCameraOpenSucceed(int cameraId, int previewWidth, int previewHeight);

    void onCameraError(String message);

    void onCameraFlashSwitched(int cameraId, boolean flashOn);
}
