/*
 * Groups the settings of a streaming session into video, audio, filter and camera profiles plus
 * the stream URL, each created with defaults. Every setter returns its own object so calls can
 * chain, and setting a whole sub-profile replaces the previous one. Several fields have only
 * getters, so in this class they always keep their defaults: the key-frame interval, the audio
 * sample rate, channels and bitrate, the rendering mode and all camera settings.
 */
package com.selvalio.ulive;

/** What to capture and how to encode and publish it. An app sets what it needs; the rest keeps its default. */
public class UStreamingProfile {
    /** Output resolutions by index: 0 is 640x360, 1 is 854x480, 2 is 1280x720 (landscape). */
    public static final int[][] RESOLUTIONS = {{640, 360}, {854, 480}, {1280, 720}};

    private VideoProfile videoProfile = new VideoProfile();
    private AudioProfile audioProfile = new AudioProfile();
    private FilterProfile filterProfile = new FilterProfile();
    private CameraProfile cameraProfile = new CameraProfile();
    /**
     * Has no default and stays null until setStreamUrl is called.
     */
    private String streamUrl;

    /**
     * Replaces the whole video profile, so values set on the previous one are lost.
     */
    public UStreamingProfile setVideoProfile(VideoProfile videoProfile) {
        this.videoProfile = videoProfile;
        return this;
    }

    public UStreamingProfile setAudioProfile(AudioProfile audioProfile) {
        this.audioProfile = audioProfile;
        return this;
    }

    public UStreamingProfile setFilterProfile(FilterProfile filterProfile) {
        this.filterProfile = filterProfile;
        return this;
    }

    public UStreamingProfile setCameraProfile(CameraProfile cameraProfile) {
        this.cameraProfile = cameraProfile;
        return this;
    }

    public UStreamingProfile setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
        return this;
    }

    public VideoProfile getVideoProfile() {
        return videoProfile;
    }

    public AudioProfile getAudioProfile() {
        return audioProfile;
    }

    public FilterProfile getFilterProfile() {
        return filterProfile;
    }

    public CameraProfile getCameraProfile() {
        return cameraProfile;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public static class VideoProfile {
        /** 0 software H.264, 1 hardware (MediaCodec). */
        private int codecMode = 1;
        /**
         * At the default 20 fps with a 1-second key-frame interval, a key frame comes every 20
         * frames.
         */
        private int fps = 20;
        /** kbps */
        private int bitrate = 400;
        /**
         * An index into RESOLUTIONS, so it must be 0 to 2; outside that range there is no entry
         * for it.
         */
        private int resolution = 0;
        /** 0 landscape, 1 portrait. */
        private int captureOrientation = 0;
        /** seconds between key frames */
        private int iFrameInterval = 1;

        public VideoProfile setCodecMode(int codecMode) {
            this.codecMode = codecMode;
            return this;
        }

        public VideoProfile setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public VideoProfile setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public VideoProfile setResolution(int resolution) {
            this.resolution = resolution;
            return this;
        }

        public VideoProfile setCaptureOrientation(int captureOrientation) {
            this.captureOrientation = captureOrientation;
            return this;
        }

        public int getCodecMode() {
            return codecMode;
        }

        public int getFps() {
            return fps;
        }

        public int getBitrate() {
            return bitrate;
        }

        public int getResolution() {
            return resolution;
        }

        public int getCaptureOrientation() {
            return captureOrientation;
        }

        public int getIFrameInterval() {
            return iFrameInterval;
        }
    }

    public static class AudioProfile {
        /**
         * The defaults give 44100 Hz mono 16-bit PCM, encoded at 64 kbps.
         */
        private int samplerate = 44100;
        private int channels = 1;
        /** kbps */
        private int bitrate = 64;
        /**
         * How many capture buffers to queue; this is the only audio setting that has a setter.
         */
        private int bufferQueueNums = 4;

        public AudioProfile setBufferQueueNums(int bufferQueueNums) {
            this.bufferQueueNums = bufferQueueNums;
            return this;
        }

        public int getSamplerate() {
            return samplerate;
        }

        public int getChannels() {
            return channels;
        }

        public int getBitrate() {
            return bitrate;
        }

        public int getBufferQueueNums() {
            return bufferQueueNums;
        }

        /** PCM 16 bit (AudioFormat.ENCODING_PCM_16BIT). */
        public int getFormat() {
            return 2;
        }
    }

    public static class FilterProfile {
        /** 0 CPU filters on YUV frames, 1 GPU filters on textures. */
        private int filterMode = 0;
        /** 0 fit the preview, 1 fill it. */
        private int renderingMode = 0;

        public FilterProfile setFilterMode(int filterMode) {
            this.filterMode = filterMode;
            return this;
        }

        public int getFilterMode() {
            return filterMode;
        }

        public int getRenderingMode() {
            return renderingMode;
        }
    }

    public static class CameraProfile {
        /**
         * The defaults are three camera buffers, a flipped front-camera image and camera index 0.
         */
        private int videoBufferQueueNum = 3;
        private boolean frontCameraFlip = true;
        private int cameraIndex = 0;

        public int getVideoBufferQueueNum() {
            return videoBufferQueueNum;
        }

        public boolean isFrontCameraFlip() {
            return frontCameraFlip;
        }

        public int getCameraIndex() {
            return cameraIndex;
        }
    }
}
