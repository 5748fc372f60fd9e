/*
 * The app-facing contract of a live streaming session. A session takes its settings through
 * prepare as a UStreamingProfile, draws the camera into a SurfaceTexture the app supplies, and is
 * started and stopped through the recording methods. Filters come in three kinds, CPU video, GPU
 * video and CPU audio, and each kind has an acquire, a release and a set method. Results come back
 * through the stream, camera and network listeners, and onPause, onResume and onDestroy are named
 * after the activity callbacks of the same names.
 */
package com.selvalio.ulive;

import android.graphics.SurfaceTexture;

import com.selvalio.ulive.filter.UAudioCPUFilter;
import com.selvalio.ulive.filter.UVideoCPUFilter;
import com.selvalio.ulive.filter.UVideoGPUFilter;

import java.io.File;

/** Live streaming: camera and microphone captured, encoded and published over RTMP. */
public interface UEasyStreaming {
    boolean prepare(UStreamingProfile streamingProfile);

    void startPreview(SurfaceTexture surfaceTexture, int visualWidth, int visualHeight);

    void stopPreview(boolean releaseTexture);

    void updatePreview(int visualWidth, int visualHeight);

    void startRecording();

    void restart();

    void stopRecording();

    boolean isRecording();

    boolean switchCamera();

    boolean toggleFlashMode();

    boolean isFlashModeOn();

    boolean setZoomByPercent(float targetPercent);

    void frontCameraFlipHorizontal(boolean isFlip);

    UVideoCPUFilter acquireVideoCPUFilter();

    void releaseVideoCPUFilter();

    void setVideoCPUFilter(UVideoCPUFilter videoCPUFilter);

    UVideoGPUFilter acquireVideoGPUFilter();

    void releaseVideoGPUFilter();

    void setVideoGPUFilter(UVideoGPUFilter videoGPUFilter);

    UAudioCPUFilter acquireAudioCPUFilter();

    void releaseAudioCPUFilter();

    void setAudioCPUFilter(UAudioCPUFilter audioCPUFilter);

    void takeScreenShot(UScreenShotListener listener);

    void adjustVideoFps(int fps);

    void adjustVideoBitrate(int bitrate);

    boolean toggleCodecMode();

    int getVideoBitrate();

    int getAudioBitrate();

    int getFilterMode();

    int getCodecMode();

    USize getVideoOutputSize();

    USize getCameraPreviewSize();

    String getVersion();

    float getDrawFps();

    float getSendFps();

    int getAVSpeed();

    String getServerIPAddress();

    String getCacheLogPath();

    File[] listCacheLogFiles();

    void setOnStreamStateListener(UStreamStateListener listener);

    void setOnCameraSessionListener(UCameraSessionListener listener);

    void setOnNetworkStateListener(UNetworkListener listener);

    void onPause();

    void onResume();

    void onDestroy();
}
