/*
 * Owns the Camera and one VideoPipeline, which prepare chooses by the filter mode. The calls go in
 * this order: prepare, then startPreview, then start and stop for encoding while the preview runs,
 * and release at the end. switchCamera stops the preview and restarts it on the next camera.
 * Settings live in the shared AVOptions: this class rewrites capture and output sizes, fps,
 * bitrate and flip there, and the pipelines read them. Camera outcomes go to cameraSessionListener
 * on the thread that makes the camera call.
 */
package com.selvalio.ulive.av;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.SystemClock;

import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.UCameraSessionListener;
import com.selvalio.ulive.UScreenShotListener;
import com.selvalio.ulive.UStreamingProfile;
import com.selvalio.ulive.av.video.CpuVideoPipeline;
import com.selvalio.ulive.av.video.GpuVideoPipeline;
import com.selvalio.ulive.av.video.VideoPipeline;
import com.selvalio.ulive.packets.rtmp.RtmpPublisher;

import java.io.IOException;

/** The camera and the video pipeline that previews, filters and encodes its frames. */
public final class VideoEncoder {
    public static final String TAG = "VideoEncoder";

    /**
     * Shared with the pipelines, which read sizes, fps, bitrate, codec mode and the flip option
     * from it. This class rewrites several of those fields.
     */
    public final AVOptions config;
    public final Handler mainHandler;
    /**
     * Told of camera open, failure and flash changes. When null, nobody is told.
     */
    UCameraSessionListener cameraSessionListener;
    public Camera camera;
    private int cameraId;
    private boolean frontFacing;
    VideoPipeline videoPipeline;
    /**
     * The texture and view size of the last startPreview, kept so switchCamera can reopen the
     * preview on the next camera.
     */
    private SurfaceTexture previewTexture;
    private int previewWidth;
    private int previewHeight;
    /**
     * fps window: frames counts draws since fpsWindowStart, which is zero before the first draw.
     * fps is volatile because getFps may read it on a thread other than the drawing one.
     */
    private int frames;
    private long fpsWindowStart;
    private volatile float fps;

    VideoEncoder(AVOptions options, Handler mainHandler) {
        this.config = options;
        this.mainHandler = mainHandler;
    }

    /** Chooses the camera and the pipeline of the filter mode; fails without a camera or encoder. */
    boolean prepare(UStreamingProfile profile) {
        int cameras = Camera.getNumberOfCameras();
        if (cameras == 0) {
            L.e(TAG, "no camera on this device.");
            return false;
        }
        // An index past the last camera falls back to the last one: index 1 on a one-camera device
        // opens camera 0.
        cameraId = Math.min(profile.getCameraProfile().getCameraIndex(), cameras - 1);
        // Any filter mode other than GPU gets the CPU pipeline. That pipeline's prepare then
        // checks that its encoder is available.
        videoPipeline = config.filterMode == StreamPublisher.FILTER_MODE_RGB_GPU ? new GpuVideoPipeline(this) : new CpuVideoPipeline(this);
        return videoPipeline.prepare();
    }

    void startPreview(SurfaceTexture surfaceTexture, int visualWidth, int visualHeight) {
        previewTexture = surfaceTexture;
        previewWidth = visualWidth;
        previewHeight = visualHeight;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Read before opening, so isMirrored applies to the camera about to be used.
        frontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        try {
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            // Must come before the pipeline's startPreview. It rewrites the capture and output
            // sizes in config, and the CPU pipeline sizes its frame buffers from them while the
            // GPU pipeline sizes its frame texture.
            chooseCaptureSize(parameters);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            // Portrait capture (orientation 1) turns the on-screen preview a quarter. The CPU
            // pipeline turns the encoded frames itself in toNV12.
            camera.setDisplayOrientation(config.captureOrientation == 1 ? 90 : 0);
            videoPipeline.startPreview(camera, surfaceTexture, visualWidth, visualHeight);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            L.e(TAG, "camera open failed: " + e);
            if (camera != null) {
                camera.release();
                camera = null;
            }
            if (cameraSessionListener != null) {
                cameraSessionListener.onCameraError("camera " + cameraId + " open failed: " + e.getMessage());
            }
            return;
        }
        // Reports the capture size picked by chooseCaptureSize, not the view size.
        if (cameraSessionListener != null) {
            cameraSessionListener.onCameraOpenSucceed(cameraId, config.videoCaptureWidth, config.videoCaptureHeight);
        }
    }

    /** The supported preview size nearest to the capture size becomes the capture and output size. */
    private void chooseCaptureSize(Camera.Parameters parameters) {
        Camera.Size best = null;
        // Least width-plus-height difference from the requested size wins, and ties keep the
        // earlier size. Requesting 1000x700 from 960x720 (60) and 1280x720 (300) picks 960x720.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (best == null || distance(size) < distance(best)) {
                best = size;
            }
        }
        // With no supported sizes listed, the requested size stays as it is.
        if (best != null) {
            config.videoCaptureWidth = best.width;
            config.videoCaptureHeight = best.height;
        }
        parameters.setPreviewSize(config.videoCaptureWidth, config.videoCaptureHeight);
        boolean portrait = config.captureOrientation == 1;
        // Portrait output swaps the sides: a 960x720 capture gives a 720x960 output.
        config.videoOutputWidth = portrait ? config.videoCaptureHeight : config.videoCaptureWidth;
        config.videoOutputHeight = portrait ? config.videoCaptureWidth : config.videoCaptureHeight;
    }

    private int distance(Camera.Size size) {
        return Math.abs(size.width - config.videoCaptureWidth) + Math.abs(size.height - config.videoCaptureHeight);
    }

    void stopPreview(boolean releaseTexture) {
        if (camera != null) {
            // The frame callback is cleared first, so the camera stops handing frames to the CPU
            // pipeline before it is released.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Runs whether or not a camera was open, so the pipeline's own preview state is torn down
        // either way.
        videoPipeline.stopPreview(releaseTexture);
    }

    boolean switchCamera() {
        int cameras = Camera.getNumberOfCameras();
        // Needs a second camera and an open one to switch from.
        if (cameras < 2 || camera == null) {
            return false;
        }
        // false keeps the app's preview texture, which the reopened preview draws on again.
        stopPreview(false);
        // Cycles through the cameras: with two, 0 becomes 1 and 1 becomes 0.
        cameraId = (cameraId + 1) % cameras;
        startPreview(previewTexture, previewWidth, previewHeight);
        // startPreview reports failure only by leaving camera null.
        return camera != null;
    }

    /** True when frames are to be mirrored: the front camera with the flip option on. */
    public boolean isMirrored() {
        return frontFacing && config.isFrontCameraNeedFlip;
    }

    /** Counts a drawn frame for getFps. */
    public void frameDrawn() {
        long now = SystemClock.elapsedRealtime();
        frames++;
        // Closes a window once a second has passed: a window opened at 5000 ms whose 30th frame
        // lands at 6000 ms gives 30 * 1000 / 1000 = 30 fps. The first call only opens a window,
        // since fpsWindowStart is still zero, and fps stays 0.
        if (now - fpsWindowStart >= 1000) {
            fps = fpsWindowStart == 0 ? 0f : frames * 1000f / (now - fpsWindowStart);
            fpsWindowStart = now;
            frames = 0;
        }
    }

    boolean start(RtmpPublisher output) {
        return videoPipeline.startEncoding(output);
    }

    void stop() {
        videoPipeline.stopEncoding();
    }

    /** Stops encoding and the camera; a failed prepare left nothing to stop. */
    void release() {
        if (videoPipeline != null) {
            stop();
            if (camera != null) {
                // true also releases the app's preview texture.
                stopPreview(true);
            }
        }
    }

    float getFps() {
        return fps;
    }

    int getVideoBitrate() {
        // In kbps, the unit AvcCodec multiplies by 1000.
        return config.mediacodecAVCBitRate;
    }

    void adjustFps(int fps) {
        // Only changes config. The CPU pipeline's frame thinning reads it on every frame, while
        // the encoders read it when they are opened.
        config.videoFPS = fps;
    }

    void adjustBitrate(int bitrate) {
        config.mediacodecAVCBitRate = bitrate;
        // The pipeline then applies the new value to its running encoder, if there is one.
        videoPipeline.onBitrateChanged();
    }

    boolean setZoomByPercent(float percent) {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported()) {
            return false;
        }
        // percent is clamped to 0..1 and scaled to the camera's zoom steps: with a maximum of 30,
        // 0.5 gives 15 and 1.7 gives 30.
        parameters.setZoom(Math.round(parameters.getMaxZoom() * Math.max(0f, Math.min(1f, percent))));
        camera.setParameters(parameters);
        return true;
    }

    boolean toggleFlashMode() {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Only torch mode counts as flash. A camera without it, or with no flash modes listed, is
        // left alone.
        if (parameters.getSupportedFlashModes() == null || !parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return false;
        }
        // Any mode other than torch counts as off, so the toggle then turns torch on.
        boolean on = !Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        if (cameraSessionListener != null) {
            cameraSessionListener.onCameraFlashSwitched(cameraId, on);
        }
        return true;
    }

    void setFrontCameraFlip(boolean flip) {
        config.isFrontCameraNeedFlip = flip;
    }

    void takeScreenShot(UScreenShotListener listener) {
        videoPipeline.takeScreenShot(listener);
    }
}
