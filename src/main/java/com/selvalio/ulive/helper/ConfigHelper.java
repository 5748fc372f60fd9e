package com.selvalio.ulive.helper;

import android.media.MediaRecorder;

import com.selvalio.ulive.UStreamingProfile;
import com.selvalio.ulive.av.AVOptions;

/** Defaults, device limits and the profile's sizes for the streaming options. */
public final class ConfigHelper {
    /** The software encoder keeps to this many pixels a frame (640x360). */
    private static final int SOFTWARE_MAX_PIXELS = 640 * 360;
    private static final int SOFTWARE_MAX_FPS = 15;

    /** The microphone is the audio source unless one was chosen. */
    public static void applyDefaults(AVOptions options) {
        if (options.audioSource == MediaRecorder.AudioSource.DEFAULT) {
            options.audioSource = MediaRecorder.AudioSource.MIC;
        }
    }

    /** Software encoding runs on the device's CPU, which keeps it to 15 frames a second. */
    public static void applyDeviceLimits(AVOptions options) {
        if (options.videoCodecMode == 0) {
            options.videoFPS = Math.min(options.videoFPS, SOFTWARE_MAX_FPS);
        }
    }

    /**
     * The output size from the profile's resolution (portrait swaps it), smaller for the software
     * encoder; the camera captures at the landscape output size.
     */
    public static void applyProfile(AVOptions options, UStreamingProfile profile) {
        int index = profile.getVideoProfile().getResolution();
        int[] size = UStreamingProfile.RESOLUTIONS[index >= 0 && index < UStreamingProfile.RESOLUTIONS.length ? index : 0];
        int width = size[0];
        int height = size[1];
        if (options.videoCodecMode == 0 && width * height > SOFTWARE_MAX_PIXELS) {
            width = 640;
            height = 360;
        }
        options.videoCaptureWidth = width;
        options.videoCaptureHeight = height;
        options.videoOutputWidth = options.captureOrientation == 1 ? height : width;
        options.videoOutputHeight = options.captureOrientation == 1 ? width : height;
    }
}
