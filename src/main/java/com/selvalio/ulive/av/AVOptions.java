/*
 * A mutable set of public fields that the encoders read directly; AudioEncoder, for one, takes its
 * sample rates, channel layout, buffer sizes and bitrate from here.
 */
package com.selvalio.ulive.av;

/** The streaming options in force, made from the profile by StreamPublisher.prepare. */
public final class AVOptions {
    /** 0 CPU (YUV) filters, 1 GPU (RGB) filters. */
    public int filterMode;
    /** 0 software H.264, 1 hardware H.264. */
    public int videoCodecMode;
    public int videoFPS;
    /** kbps */
    public int mediacodecAVCBitRate;
    public int videoIFrameInterval;
    public int videoBufferQueueNum;
    public int videoCaptureWidth;
    public int videoCaptureHeight;
    public int videoOutputWidth;
    public int videoOutputHeight;
    /** 0 landscape, 1 portrait. */
    public int captureOrientation;
    public boolean isFrontCameraNeedFlip;
    public int renderingMode;

    public int audioEncoding;
    public int audioSampleRate;
    /**
     * audioRecordSampleRate feeds the microphone and audioSampleRate feeds the AAC format, so the
     * two can differ.
     */
    public int audioRecordSampleRate;
    public int audioChannels;
    public int audioChannelConfig;
    /** kbps */
    public int audioBitrate;
    public int audioBufferQueueNum;
    public int audioFormat;
    public int audioFrameSamples;
    /**
     * The number of bytes AudioEncoder reads from the microphone on each pass of its loop.
     */
    public int audioFrameBytes;
    /**
     * Used as the encoder's maximum input size and, multiplied by audioBufferQueueNum, as the
     * microphone buffer when that product exceeds the platform minimum.
     */
    public int audioBufferSize;
    public int audioSource;

    public int sendQueueSize;
    public String streamUrl;
    public String publishUrl;
    public boolean reconfigured;
    public boolean prepared;

    @Override
    public String toString() {
        // The URLs and flags are left out of this text.
        return "AVOptions{filterMode=" + filterMode + ", videoCodecMode=" + videoCodecMode + ", videoFPS=" + videoFPS
                + ", bitrate=" + mediacodecAVCBitRate + ", capture=" + videoCaptureWidth + "x" + videoCaptureHeight
                + ", output=" + videoOutputWidth + "x" + videoOutputHeight + ", orientation=" + captureOrientation
                + ", audio=" + audioSampleRate + "Hz/" + audioChannels + "ch/" + audioBitrate + "kbps}";
    }
}
