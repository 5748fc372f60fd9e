/*
 * Each callback reads streaming.cameraSessionListener afresh when the event arrives, so a listener
 * set or cleared later applies from the next event on. With no listener the event is dropped.
 * Events are forwarded synchronously on the thread that raised them, with their arguments
 * unchanged.
 */
package com.selvalio.ulive.av;

import com.selvalio.ulive.UCameraSessionListener;

/** Passes the camera's events on to the app's listener, when it has one. */
final class CameraSessionCallback implements UCameraSessionListener {
    /**
     * The owner whose cameraSessionListener field is read on every event.
     */
    private final EasyStreamingImpl streaming;

    CameraSessionCallback(EasyStreamingImpl streaming) {
        this.streaming = streaming;
    }

    @Override
    public void onCameraOpenSucceed(int cameraId, int previewWidth, int previewHeight) {
        if (streaming.cameraSessionListener != null) {
            streaming.cameraSessionListener.onCameraOpenSucceed(cameraId, previewWidth, previewHeight);
        }
    }

    @Override
    public void onCameraError(String message) {
        if (streaming.cameraSessionListener != null) {
            streaming.cameraSessionListener.onCameraError(message);
        }
    }

    @Override
    public void onCameraFlashSwitched(int cameraId, boolean flashOn) {
        if (streaming.cameraSessionListener != null) {
            streaming.cameraSessionListener.onCameraFlashSwitched(cameraId, flashOn);
        }
    }
}
