package com.selvalio.ulive.compat;

import com.selvalio.ulive.av.AVOptions;

/** Brings a profile's options into the ranges the SDK supports. */
public final class AVOptionsNormalizer {
    private static final int[] SAMPLE_RATES = {44100, 22050, 16000, 11025};

    public static AVOptions normalize(AVOptions options) {
        options.filterMode = options.filterMode == 1 ? 1 : 0;
        options.videoCodecMode = options.videoCodecMode == 0 ? 0 : 1;
        options.videoFPS = clamp(options.videoFPS, 5, 30);
        options.mediacodecAVCBitRate = clamp(options.mediacodecAVCBitRate, 100, 3000);
        options.videoIFrameInterval = clamp(options.videoIFrameInterval, 1, 10);
        options.audioChannels = options.audioChannels == 2 ? 2 : 1;
        options.audioBitrate = clamp(options.audioBitrate, 32, 128);
        boolean supported = false;
        for (int rate : SAMPLE_RATES) {
            supported |= rate == options.audioSampleRate;
        }
        if (!supported) {
            options.audioSampleRate = 44100;
            options.audioRecordSampleRate = 44100;
            options.audioFrameSamples = options.audioSampleRate / 10;
            options.audioFrameBytes = options.audioFrameSamples << 1;
            options.audioBufferSize = options.audioFrameBytes;
        }
        options.captureOrientation = options.captureOrientation == 1 ? 1 : 0;
        return options;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
