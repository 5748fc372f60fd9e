/*
 * Publishes camera and microphone streams to an RTMP server by wrapping a StreamPublisher, which
 * owns the encoders, the sender, the options and the lifecycle state. Preview, filter and camera
 * calls act on the publisher right away on the caller's thread. Starting is deferred:
 * startRecording and restart post message 1 to a handler on the constructing thread, which checks
 * the profile URL and posts a ConnectTask to a background HandlerThread. There publish makes a
 * signed request, then starts video, the RTMP connection and audio. The same background thread
 * runs a one-minute report loop; start and stop change publisher state under core.lock.
 */
package com.selvalio.ulive.av;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.selvalio.ucommon.Utils;
import com.selvalio.ucommon.report.DataModelHttpApi;
import com.selvalio.ucommon.xlog.L;
import com.selvalio.ucommon.xlog.LoggerManager;
import com.selvalio.ulive.UCameraSessionListener;
import com.selvalio.ulive.UEasyStreaming;
import com.selvalio.ulive.UNetworkListener;
import com.selvalio.ulive.UScreenShotListener;
import com.selvalio.ulive.USize;
import com.selvalio.ulive.UStreamStateListener;
import com.selvalio.ulive.UStreamingContext;
import com.selvalio.ulive.UStreamingProfile;
import com.selvalio.ulive.av.video.CpuVideoPipeline;
import com.selvalio.ulive.av.video.GpuVideoPipeline;
import com.selvalio.ulive.service.PublishApi;
import com.selvalio.ulive.service.PublishResponse;
import com.selvalio.ulive.service.StreamController;
import com.selvalio.ulive.service.StreamControllerImpl;
import com.selvalio.ulive.filter.UAudioCPUFilter;
import com.selvalio.ulive.filter.UVideoCPUFilter;
import com.selvalio.ulive.filter.UVideoGPUFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EasyStreamingImpl implements UEasyStreaming{
    static final Pattern RTMP_URL_PATTERN = Pattern.compile("^rtmp://([^/:]+)(:(\\d+))*/([^/]+)(/(.*))*$");



    StreamController controller;
    /**
     * Holds encoders, sender, options and state; publish and stopRecording both change its state
     * while holding core.lock.
     */
    private StreamPublisher core;
    /**
     * Set true once publish gets past the signature check and cleared by stopRecording, which a
     * DISCONNECT event also calls; a RECONNECT event calls restart only while it is true.
     */
    private boolean streamStarted = false;
    /**
     * Static but assigned in every constructor, so all instances share one value, and it is null
     * until the first instance exists.
     */
    static String TAG;

    /**
     * Runs on the constructing thread's looper and handles codes 0 (network state), 1 (start) and
     * 2 (error), so listener callbacks from it arrive on that thread.
     */
    private Handler mainHandler;
    /**
     * Background thread at audio priority; ConnectTask, and with it the signed publish request,
     * runs here and not on the constructing thread.
     */
    private HandlerThread handlerThread;
    Handler workHandler;

    UStreamingProfile profile;
    /**
     * One minute between report ticks.
     */
    private static int REPORT_INTERVAL_MS = 60*1000;
    /**
     * The amount sent in the next report, reset to 0 after each report that is sent.
     */
    int intervalDurationMs = 0;
    /**
     * Sum of intervalDurationMs over every tick, including ticks that send no report; it is only
     * logged when a stream stops.
     */
    int totalReportedMs = 0;

    /**
     * Handed to core in the constructor; EventHandler also reports URL and signature errors
     * through this object rather than through streamStateListener.
     */
    UStreamStateListener streamStateCallback = new StreamStateForwarder(this);
    UStreamStateListener streamStateListener;
    private UNetworkListener networkListener;
    /**
     * Handed to core in the constructor so camera session events come back through this instance.
     */
    private UCameraSessionListener cameraCallback = new CameraSessionCallback(this);
    UCameraSessionListener cameraSessionListener;


    /**
     * Throws before any thread is created unless UStreamingContext.init has run. The handlers, the
     * publisher and its listeners are all set up before the controller is started with
     * mainHandler, so every handler is ready before the controller runs.
     */
    public EasyStreamingImpl() {
        if (UStreamingContext.appContext == null)
            throw new IllegalStateException("Please call after UStreamingContext.init(..)");
        LoggerManager.open(UStreamingContext.appContext, "", "");
        TAG = UEasyStreaming.class.getSimpleName();
        mainHandler = new EventHandler(Looper.myLooper());
        handlerThread = new HandlerThread(EasyStreamingImpl.class.getSimpleName()
                + ":Handle", Process.THREAD_PRIORITY_AUDIO);
        handlerThread.start();
        // ReportCallback only sees what messages such as 120; Runnables posted here, such as
        // ConnectTask, run without going through it.
        workHandler = new Handler(handlerThread.getLooper(), new ReportCallback());
        core = new StreamPublisher();
        core.streamStateListener = streamStateCallback;
        core.cameraSessionListener = cameraCallback;
        controller = new StreamControllerImpl(UStreamingContext.appContext, mainHandler, this);
        controller.start();
    }

    /**
     * Keeps the profile for the start path and the report loop, and returns whatever the
     * publisher's prepare returns.
     */
    @Override
    public final boolean prepare(UStreamingProfile streamingProfile) {
        LoggerManager.open(UStreamingContext.appContext, "", "");
        this.profile = streamingProfile;
        return core.prepare(streamingProfile);
    }

    /**
     * Does nothing until a video encoder exists.
     */
    @Override
    public final void updatePreview(int visualWidth, int visualHeight) {
        if (core.videoEncoder != null) {
            core.videoEncoder.videoPipeline.updatePreview(visualWidth, visualHeight);
        }
    }

    @Override
    public final String getServerIPAddress() {
        return core.getServerIpAddress();
    }

    /**
     * Uses the same message code as startRecording, so any pending start is replaced. Example:
     * startRecording followed 100 ms later by restart leaves a single start that fires 5000 ms
     * after restart.
     */
    @Override
    public final void restart() {
        LoggerManager.open(UStreamingContext.appContext, "", "");
        L.d(TAG, "restart");
        Message message = Message.obtain();
        message.what = 1;
        mainHandler.removeMessages(message.what);
        mainHandler.sendMessageDelayed(message, 5000);
    }

    /**
     * Does not connect here: after 300 ms, message 1 checks the URL on the main handler and hands
     * the connection to the work thread, so failures come back through the stream state listener
     * and not as a return value.
     */
    @Override
    public final void startRecording() {
        LoggerManager.open(UStreamingContext.appContext, "", "");
        L.d(TAG, "start recording.");
        Message message = Message.obtain();
        message.what = 1;
        mainHandler.removeMessages(message.what);
        mainHandler.sendMessageDelayed(message, 300);
    }

    /**
     * streamStarted is cleared before the lock is taken. The stop itself holds core.lock, the lock
     * publish holds while starting, so a stop cannot run in the middle of a start. When nothing is
     * streaming, only the flag changes.
     */
    @Override
    public final void stopRecording() {
        L.d(TAG, "stop recording.");
        streamStarted = false;
        synchronized (core.lock) {
            if (core.isStreaming()) {
                if (core.videoEncoder != null) {
                    core.videoEncoder.stop();
                }
                if (core.audioEncoder != null) {
                    core.audioEncoder.stop();
                }
                if (core.rtmpSender != null) {
                    core.rtmpSender.disconnect();
                }
                core.notifyState(UStreamStateListener.State.STOP.details("streaming stop."), null);
                // Going back to PREVIEWED rather than PREPARED keeps the preview state that
                // publish requires before a later start.
                core.setState(StreamPublisher.STATE_PREVIEWED);
            }
        }
    }

    @Override
    public final boolean isRecording() {
        return core.isStreaming();
    }

    /**
     * From PREPARED this moves to PREVIEWED. While streaming it re-attaches the preview and keeps
     * the recording state. Any other state, including before prepare, is logged and ignored.
     */
    @Override
    public final void startPreview(SurfaceTexture surfaceTexture, int visualWidth, int visualHeight) {
        L.d(TAG, "start preview.");
        if (core.state == StreamPublisher.STATE_PREPARED) {
            core.videoEncoder.startPreview(surfaceTexture, visualWidth, visualHeight);
            core.setState(StreamPublisher.STATE_PREVIEWED);
        } else if (core.isStreaming()) {
            core.videoEncoder.startPreview(surfaceTexture, visualWidth, visualHeight);
        } else {
            L.e(StreamPublisher.TAG, "startPreview failed & not in prepared state ignore, state = " + core.getStateName());
        }
    }


    /**
     * Mirrors startPreview: PREVIEWED goes back to PREPARED, while streaming only the preview
     * stops, and any other state is logged and ignored.
     */
    @Override
    public final void stopPreview(boolean releaseTexture) {
        L.d(TAG, "stop preview is release texture = " + releaseTexture);
        if (core.state == StreamPublisher.STATE_PREVIEWED) {
            core.videoEncoder.stopPreview(releaseTexture);
            core.setState(StreamPublisher.STATE_PREPARED);
        } else if (core.isStreaming()) {
            core.videoEncoder.stopPreview(releaseTexture);
        } else {
            L.w(StreamPublisher.TAG, "stopPreview failed & not in previewed state ignore, state = " + core.getStateName());
        }
    }

    /**
     * Allowed only while previewing or streaming; otherwise returns false without touching the
     * encoder.
     */
    @Override
    public final boolean switchCamera() {
        L.d(TAG, "switch camera");
        boolean switched;
        if (core.state != StreamPublisher.STATE_PREVIEWED && !core.isStreaming()) {
            L.w(StreamPublisher.TAG, "switch camera failed, not in previewed state ignore, state = " + core.getStateName());
            switched = false;
        } else {
            switched = core.videoEncoder.switchCamera();
        }
        return switched;
    }

    /**
     * Returns null unless an encoder exists and its filter mode is FILTER_MODE_YUV_CPU; the cast
     * assumes that mode always comes with a CpuVideoPipeline. The GPU filter methods below follow
     * the same pattern with FILTER_MODE_RGB_GPU and GpuVideoPipeline.
     */
    @Override
    public final UVideoCPUFilter acquireVideoCPUFilter() {
        UVideoCPUFilter filter = null;
        L.d(TAG, "acquireVideoCPUFilter");
        if (core.videoEncoder != null) {
            VideoEncoder videoCore = core.videoEncoder;
            if (videoCore.config.filterMode == StreamPublisher.FILTER_MODE_YUV_CPU) {
                filter = ((CpuVideoPipeline) videoCore.videoPipeline).acquireFilter();
            }
        }
        return filter;
    }

    @Override
    public final void releaseVideoCPUFilter() {
        L.d(TAG, "releaseVideoCPUFilter");
        if (core.videoEncoder != null) {
            VideoEncoder videoCore = core.videoEncoder;
            if (videoCore.config.filterMode == StreamPublisher.FILTER_MODE_YUV_CPU) {
                ((CpuVideoPipeline) videoCore.videoPipeline).releaseFilter();
            }
        }
    }

    /**
     * Unlike getFilterMode and getCodecMode, this reads core.options without a null check;
     * getCameraPreviewSize does the same.
     */
    @Override
    public final USize getVideoOutputSize() {
        return new USize(core.options.videoOutputWidth, core.options.videoOutputHeight);
    }

    @Override
    public final USize getCameraPreviewSize() {
        return new USize(core.options.videoCaptureWidth, core.options.videoCaptureHeight);
    }

    @Override
    public final String getVersion() {
        return "1.5.3-rc1";
    }

    @Override
    public final float getDrawFps() {
        return core.getVideoFps();
    }

    @Override
    public final float getSendFps() {
        return core.getUploadSpeed();
    }

    /**
     * Only logs; preview and stream are left as they are, and onResume is the same.
     */
    @Override
    public final void onPause() {
        L.d(TAG, "onPause");
    }

    @Override
    public final void onResume() {
        L.d(TAG, "onResume");
    }

    /**
     * Any running stream is stopped first, then the publisher, then the controller. Quitting the
     * work thread drops any pending report tick and queued ConnectTask, and logging closes last.
     */
    @Override
    public final void onDestroy() {
        L.d(TAG, "onDestroy");
        if (isRecording()) {
            stopRecording();
        }
        core.stop();
        if (controller != null) {
          controller.stop();
          controller.release();
          controller = null;
        }
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        LoggerManager.close();
    }

    @Override
    public final void setOnStreamStateListener(UStreamStateListener listener) {
        streamStateListener = listener;
    }

    @Override
    public final void setOnCameraSessionListener(UCameraSessionListener listener) {
        this.cameraSessionListener = listener;
    }

    /**
     * EventHandler passes every network event here after its own handling, so on DISCONNECT
     * recording has already stopped when this listener is called.
     */
    @Override
    public final void setOnNetworkStateListener(UNetworkListener listener) {
        networkListener = listener;
    }

    /**
     * Ignored unless an encoder exists in CPU filter mode; a null filter is passed on as-is.
     */
    @Override
    public final void setVideoCPUFilter(UVideoCPUFilter videoCPUFilter) {
        String name = videoCPUFilter != null ? videoCPUFilter.getClass().getSimpleName() : "null";
        L.d(TAG, "setVideoCPUFilter name = " + name);
        VideoEncoder videoCore = core.videoEncoder;
        if (videoCore != null && videoCore.config.filterMode == StreamPublisher.FILTER_MODE_YUV_CPU) {
            ((CpuVideoPipeline) videoCore.videoPipeline).setFilter(videoCPUFilter);
        }
    }

    @Override
    public final UVideoGPUFilter acquireVideoGPUFilter() {
        UVideoGPUFilter filter = null;
        if (core.videoEncoder != null) {
            VideoEncoder videoCore = core.videoEncoder;
            if (videoCore.config.filterMode == StreamPublisher.FILTER_MODE_RGB_GPU) {
                filter = ((GpuVideoPipeline) videoCore.videoPipeline).acquireFilter();
            }
        }
        return filter;
    }

    /**
     * Does nothing before a video encoder exists; adjustVideoBitrate behaves the same.
     */
    @Override
    public final void adjustVideoFps(int fps) {
        L.d(TAG, "adjustVideoFps target fps = " + fps);
        if (core.videoEncoder != null) {
            core.videoEncoder.adjustFps(fps);
        }
    }

    /**
     * 0 means no video encoder yet, and the same holds for the audio bitrate.
     */
    @Override
    public final int getVideoBitrate() {
        return core.videoEncoder != null ? core.videoEncoder.getVideoBitrate() : 0;
    }

    @Override
    public final int getAudioBitrate() {
        return core.audioEncoder != null ? core.audioEncoder.config.audioBitrate : 0;
    }

    /**
     * -1 when no options exist yet, and the same for getCodecMode.
     */
    @Override
    public final int getFilterMode() {
        return core.options == null ? -1 : core.options.filterMode;
    }

    @Override
    public final int getCodecMode() {
        return core.options == null ? -1 : core.options.videoCodecMode;
    }

    @Override
    public final String getCacheLogPath() {
        if (UStreamingContext.appContext == null)
            throw new IllegalStateException("Please call after UStreamingContext.init(..)");
        return LoggerManager.getCacheLogPath(UStreamingContext.appContext);
    }

    @Override
    public final File[] listCacheLogFiles() {
        if (UStreamingContext.appContext == null)
            throw new IllegalStateException("Please call after UStreamingContext.init(..)");
        return LoggerManager.listCacheLogFiles(UStreamingContext.appContext);
    }


    @Override
    public final void releaseVideoGPUFilter() {
        L.d(TAG, "releaseVideoGPUFilter");
        if (core.videoEncoder != null) {
            VideoEncoder videoCore = core.videoEncoder;
            if (videoCore.config.filterMode == StreamPublisher.FILTER_MODE_RGB_GPU) {
                ((GpuVideoPipeline) videoCore.videoPipeline).releaseFilter();
            }
        }
    }
    @Override
    public final void setVideoGPUFilter(UVideoGPUFilter videoGPUFilter) {
        String name = videoGPUFilter != null ? videoGPUFilter.getClass().getSimpleName() : "null";
        L.d(TAG, "setVideoGPUFilter name = " + name);
        if (core.videoEncoder != null) {
            VideoEncoder videoCore = core.videoEncoder;
            if (videoCore.config.filterMode == StreamPublisher.FILTER_MODE_RGB_GPU) {
                ((GpuVideoPipeline) videoCore.videoPipeline).setFilter(videoGPUFilter);
            }
        }
    }

    /**
     * Works only when the audio encoder has a softAudioCore; otherwise it logs and returns null.
     */
    @Override
    public final UAudioCPUFilter acquireAudioCPUFilter() {
        L.d(TAG, "acquireAudioCPUFilter");
        AudioEncoder audioCore = core.audioEncoder;
        UAudioCPUFilter filter;
        if (audioCore != null && audioCore.softAudioCore != null) {
            filter = audioCore.softAudioCore.acquireFilter();
        } else {
            L.w(AudioEncoder.TAG, "acquireAudioCPUFilter failed & soft audio core is null.");
            filter = null;
        }
        return filter;
    }

    @Override
    public final void releaseAudioCPUFilter() {
        L.d(TAG, "releaseAudioCPUFilter");
        if (core.audioEncoder != null) {
            core.audioEncoder.releaseFilter();
        }
    }

    @Override
    public final void setAudioCPUFilter(UAudioCPUFilter audioCPUFilter) {
        String name = audioCPUFilter != null ? audioCPUFilter.getClass().getSimpleName() : "null";
        L.d(TAG, "setAudioCPUFilter\u3000name = " + name);
        if (core.audioEncoder != null) {
            core.audioEncoder.setFilter(audioCPUFilter);
        }
    }

    /**
     * The option is stored even when the call is rejected; the encoder is only told in the
     * prepared, previewed or streaming states.
     */
    @Override
    public final void frontCameraFlipHorizontal(boolean isFlip) {
        L.d(TAG, "frontCameraFlipHorizontal & is flip = " + isFlip);
        core.options.isFrontCameraNeedFlip = isFlip;
        if (core.state != StreamPublisher.STATE_PREVIEWED && !core.isStreaming() && core.state != StreamPublisher.STATE_PREPARED) {
            L.w(StreamPublisher.TAG, "front camera flip horizontal failed & not in previewed state & state = " + core.getStateName());
        } else {
            core.videoEncoder.setFrontCameraFlip(isFlip);
        }
    }

    @Override
    public final int getAVSpeed() {
      return core.getPublishTime();
    }

    /**
     * Returns false before a video encoder exists.
     */
    @Override
    public final boolean setZoomByPercent(float targetPercent) {
        L.d(TAG, "setZoomByPercent && percent = " + targetPercent);
        return core.videoEncoder != null ? core.videoEncoder.setZoomByPercent(targetPercent) : false;
    }

    /**
     * Needs an encoder and either the previewed or the streaming state; otherwise it logs and
     * returns false.
     */
    @Override
    public final boolean toggleFlashMode() {
        L.d(TAG, "toggleFlashMode");
        boolean toggled;
        if (core.videoEncoder != null && (core.state == StreamPublisher.STATE_PREVIEWED || core.isStreaming())) {
            toggled = core.videoEncoder.toggleFlashMode();
        } else {
            L.w(StreamPublisher.TAG, "toggle flash mode failed & current state = " + core.getStateName());
            toggled = false;
        }
        return toggled;
    }

    /**
     * The option is switched before the pipeline is asked and restored if the pipeline refuses or
     * no encoder exists. Example: HW_V1 becomes SW; SW or any other value becomes HW_V1.
     */
    @Override
    public final boolean toggleCodecMode() {
        boolean toggled = false;
        L.d(TAG, "toggleCodecMode");
        int previousMode = core.options.videoCodecMode;
        core.options.videoCodecMode = previousMode == StreamPublisher.ENC_TYPE_HW_V1 ? StreamPublisher.ENC_TYPE_SW : StreamPublisher.ENC_TYPE_HW_V1;
        if (core.videoEncoder != null) {
            toggled = core.videoEncoder.videoPipeline.toggleCodecMode();
        }
        // roll back when the pipeline could not switch
        if (!toggled) {
            core.options.videoCodecMode = previousMode;
        }
        return toggled;
    }

    /**
     * Only the camera's "torch" flash mode counts as on; any other mode, a missing camera or a
     * missing encoder gives false.
     */
    @Override
    public final boolean isFlashModeOn() {
        boolean flashOn = false;
        L.d(TAG, "isFlashModeOn");
        if (core.videoEncoder != null) {
            VideoEncoder videoCore = core.videoEncoder;
            if (videoCore.camera != null) {
                String flashMode = videoCore.camera.getParameters().getFlashMode();
                if ("torch".equals(flashMode)) {
                    flashOn = true;
                }
            } else {
                L.w(VideoEncoder.TAG, "isFlashModeOn method need call after camera opened.");
            }
        } else {
            L.w(StreamPublisher.TAG, "judge flash mode failed & call after camera opened.");
        }
        return flashOn;
    }

    @Override
    public final void takeScreenShot(UScreenShotListener listener) {
        L.d(TAG, "takeScreenShot");
        if (core.videoEncoder != null) {
            core.videoEncoder.takeScreenShot(listener);
        }
    }

    @Override
    public final void adjustVideoBitrate(int bitrate) {
        L.d(TAG, "adjustVideoBitrate & target bitrate = " + bitrate);
        if (core.videoEncoder != null) {
            core.videoEncoder.adjustBitrate(bitrate);
        }
    }

    /** A stream started: the 120 report loop runs on the work handler from now on. */
    void onStartResult(int result) {
        if (result == 0) {
            // Removing first leaves exactly one pending tick, so repeated success results never
            // start loops running side by side.
            workHandler.removeMessages(120);
            workHandler.sendEmptyMessageDelayed(120, REPORT_INTERVAL_MS);
        }
    }

    /** A stream stopped: the 120 report loop ends. */
    void onStopResult(int result) {
        // Only the pending tick is dropped; totalReportedMs keeps its value.
        workHandler.removeMessages(120);
        L.d(TAG, "stream stopped, result = " + result + ", reported " + totalReportedMs + " ms");
    }

    /**
     * Runs on the work thread through ConnectTask. Returns false only when the server answers with
     * a failure whose code is not -3, which is reported as SIGNATRUE_FAILED through message 2.
     * Every other outcome, including a thrown exception and so a null response, goes on to start
     * the stream.
     */
    private boolean publish(String host, String url) {
        boolean publishClient = true;
        String errorMessage;
        PublishResponse response;
        try {
            List<String> controllers = new ArrayList<>();
            controllers.add(host);
            PublishApi.init();
            String secret = UStreamingContext.secretkey;
            // Seconds as text, e.g. 12345678 ms gives "12345"; the same value goes into the
            // request and into the signature.
            String ts = System.currentTimeMillis() / 1000 + "";
            response = PublishApi.request(
                              host, "publish", controllers, "1.5.3-rc1", ts
                            , PublishResponse.computeSignature(host, secret, ts).toLowerCase()
                    );
        } catch (Exception e) {
            L.e(TAG, e.toString());
            response = null;
        }
        if (response != null && !response.success && response.code != -3) {
            errorMessage = "Sorry " + response.message + ", code = " + response.code + ", please contact us AE AM.";
            // Posted to the main handler so the error callback runs on the constructing thread;
            // arg1 carries the error as an int, and case 2 turns it back into the enum.
            mainHandler.obtainMessage(2
                    , UStreamStateListener.Error.SIGNATRUE_FAILED.details(errorMessage).enum2Int()
                    , 0, "").sendToTarget();
            publishClient = false;
        } else {
            // Set before the state check, so it stays true even when the start below is skipped.
            streamStarted = true;
            // Held for the whole start, so stopRecording waits until the encoders and sender are
            // either running or stopped again.
            synchronized (core.lock) {
                core.stopPending = true;
                core.ioErrorPending = true;
                // Starts only from PREVIEWED; after prepare alone, or while already recording, the
                // start is logged and skipped.
                if (core.state != StreamPublisher.STATE_PREVIEWED) {
                    L.w(StreamPublisher.TAG, "stream start failed & not in previewed state ignore & current state = " + core.getStateName());
                } else {
                    core.options.streamUrl = core.streamingProfile.getStreamUrl();
                    // The state becomes RECORDING before anything starts and falls back to
                    // PREVIEWED only if a start below fails.
                    core.setState(StreamPublisher.STATE_RECORDING);
                    core.options.publishUrl = url;
                    core.notifyState(UStreamStateListener.State.CONNECTING.details("start connecting stream server."), null);
                    // Video starts first, then the sender connects with the profile URL and the
                    // publish URL built by EventHandler, then audio starts; both encoders are
                    // given core.rtmpPublisher.
                    boolean videoStarted = core.videoEncoder.start(core.rtmpPublisher);
                    core.rtmpSender.connect(core.options.streamUrl, core.options.publishUrl);
                    boolean audioStarted = core.audioEncoder.start(core.rtmpPublisher);
                    if (!(audioStarted && videoStarted)) {
                        // What did start is stopped again, as stopRecording does.
                        core.videoEncoder.stop();
                        core.audioEncoder.stop();
                        core.rtmpSender.disconnect();
                        // When both sides fail, two IOERROR notifications go out, audio first.
                        if (!audioStarted) {
                            core.setState(StreamPublisher.STATE_PREVIEWED);
                            core.notifyError(UStreamStateListener.Error.IOERROR.details("start audio error."), null);
                        }
                        if (!videoStarted) {
                            core.setState(StreamPublisher.STATE_PREVIEWED);
                            core.notifyError(UStreamStateListener.Error.IOERROR.details("start video error."), null);
                        }
                    }
                }
            }
        }
        return publishClient;
    }

    /**
     * Each tick adds intervalDurationMs to the total and reports only when there is a context and
     * a profile and a stream is running. It then always schedules the next tick one minute later,
     * so the loop keeps ticking while idle until onStopResult removes it or onDestroy quits the
     * thread.
     */
    private final class ReportCallback implements Handler.Callback {
        @Override
        public final boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 120:
                {
                    totalReportedMs += intervalDurationMs;
                    if (UStreamingContext.appContext != null
                            && profile != null
                            && isRecording()) {
                        Utils.isHoneycombTablet(UStreamingContext.appContext);
                        DataModelHttpApi.getInstance()
                                .reportStep120(profile.getStreamUrl(),
                                        intervalDurationMs + "",
                                        "0", "0", "0",
                                        Utils.getPackageName(UStreamingContext.appContext),
                                        Utils.deviceID(UStreamingContext.appContext),
                                         2,
                                         DataModelHttpApi.network(UStreamingContext.appContext));
                        intervalDurationMs = 0;
                    }
                    if (workHandler != null) {
                        // Rescheduling happens whether or not a report was sent.
                        workHandler.removeMessages(120);
                        workHandler.sendEmptyMessageDelayed(120, REPORT_INTERVAL_MS);
                    }
                }
                break;
            }
            return false;
        }
    }

    /**
     * Carries the host and publish URL chosen by EventHandler over to publish on the work thread.
     */
    private final class ConnectTask implements Runnable {
        String host;
        String url;

        public ConnectTask(String host, String url) {
            this.host = host;
            this.url = url;
        }

        @Override
        public final void run() {
            publish(host, url);
        }
    }

    /**
     * Runs on the constructing thread: 2 reports an error, 1 checks the profile URL and starts a
     * connection, 0 reacts to a network state change.
     */
    private final class EventHandler extends Handler {
        public EventHandler(Looper myLooper) {
            super(myLooper);
        }

        @Override
        public final void handleMessage(Message msg) {

            switch (msg.what) {
                case 2:
                {
                    //notify error state
                    UStreamStateListener.Error error = UStreamStateListener.Error.int2Enum(msg.arg1);

                    // Goes through streamStateCallback, the same object the publisher reports to,
                    // not through the user's listener directly.
                    if (streamStateCallback != null) {
                        streamStateCallback.onStreamError(error, msg.obj);
                    }
                }
                break;
                case 1:
                {

                    // A start message that arrives while already recording does nothing.
                    if (!isRecording()) {
                        // Thrown on the handler thread; because the message was posted, the caller
                        // of startRecording or restart never sees these exceptions.
                        if (profile == null) {
                            throw new IllegalArgumentException("UStreamingProfile is null.");
                        }
                        if (UStreamingContext.appContext == null) {
                            throw new IllegalArgumentException("UStreamingContext.appcontext is null.");
                        }
                        // Without a network connection the message is dropped without any
                        // callback.
                        if (Utils.isNetworkConnected(UStreamingContext.appContext)) {
                             String url = profile.getStreamUrl();
                            //check url format
                            if (!TextUtils.isEmpty(url)) {
                                Matcher matcher = RTMP_URL_PATTERN.matcher(url);
                                if (matcher.matches()) {
                                    String host = matcher.group(1);
                                    if (Utils.isIP(host)) {
                                        int index = url.indexOf('?');
                                        String[] params = url.substring(index + 1).split("\\&");
                                        host = "";
                                        for (String p : params) {
                                            if (p.contains("host")) {
                                                host = p.replace("host" + "=", "");
                                            }
                                        }
                                        if (TextUtils.isEmpty(host)) {
                                            if (streamStateCallback != null) {
                                                streamStateCallback.onStreamError(UStreamStateListener.Error.INVALID_STREAMING_URL.details(
                                                                "Invalid RTMP URL. Must be in format: rtmp://host[:port]/application[/streamId] or rtmp://ip[:port]/application[/streamId]?host=xxx.xx.xx"), "");
                                            }
                                            return;
                                        }
                                    }
                                    // A host that is still an address after the query lookup, e.g.
                                    // from "host=<ip>", is rejected as well, so only named hosts
                                    // reach publish.
                                    if (Utils.isIP(host)) {
                                        if (streamStateCallback != null) {
                                            streamStateCallback.onStreamError(
                                                    UStreamStateListener.Error.INVALID_STREAMING_URL.details(
                                                            "Invalid RTMP URL. Must be in format: rtmp://host[:port]/application[/streamId] or rtmp://ip[:port]/application[/streamId]?host=xxx.xx.xx"), "");
                                        }
                                        return;
                                    }
                                    // Group 3 holds the last port repetition; with no port the
                                    // value is 1935. A digit run too large for an int makes
                                    // parseInt throw here.
                                    String port1 = matcher.group(3);
                                    int port = 1935;
                                    if (port1 != null) {
                                        port = Integer.parseInt(port1);
                                    }
                                    String app = matcher.group(4);
                                    String stream = matcher.group(6);
                                    String ipAddress = host;

                                    String publishUrl = "rtmp://" + host + ":" + port + "/" + app;
                                    // Checked again right before posting the connection to the
                                    // work thread.
                                    if (!isRecording()) {
                                        workHandler.post(new ConnectTask(ipAddress, publishUrl));
                                    }
                                }
                                else {
                                    //notify error
                                    if (streamStateCallback != null) {
                                        streamStateCallback.onStreamError(
                                                UStreamStateListener.Error.INVALID_STREAMING_URL.details(
                                                        "Invalid RTMP URL. Must be in format: rtmp://host[:port]/application[/streamId] or rtmp://ip[:port]/application[/streamId]?host=xxx.xx.xx"), "");
                                    }
                                }
                            } else {
                                //notify error
                                if (streamStateCallback != null) {
                                    streamStateCallback.onStreamError(
                                            UStreamStateListener.Error.INVALID_STREAMING_URL.details(
                                                    "Invalid RTMP URL. Must be in format: rtmp://host[:port]/application[/streamId] or rtmp://ip[:port]/application[/streamId]?host=xxx.xx.xx"), "");
                                }

                            }
                        }
                    }
                }
                break;

                case 0:
                {
                    // arg1 carries the network state as an int.
                    UNetworkListener.State state = UNetworkListener.State.int2Enum(msg.arg1);
                    switch (state) {
                        case DISCONNECT:
                        {
                            L.d(TAG, "network disconnect");
                            // stopRecording also clears streamStarted, so a RECONNECT after this
                            // does not call restart.
                            stopRecording();
                        }
                        break;
                        case RECONNECT:
                        {
                            L.d(TAG, "network reconnect");
                            if (streamStarted) {
                                // restart posts the start with a 5000 ms delay and replaces any
                                // start that is still pending.
                                restart();
                            }
                        }
                        break;
                        default:
                            break;
                    }
                    // The user's listener hears every state, including ones not handled above,
                    // after the internal handling.
                    if (networkListener != null) {
                      networkListener.onNetworkStateChanged(state, msg.obj);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }
}
