/*
 * Builds the audio/video streaming setup from a UStreamingProfile and turns RTMP publisher
 * callbacks into state and error events. prepare copies the profile into AVOptions, applies
 * fallbacks and ConfigHelper adjustments, creates both encoders and an RtmpPublisher with its own
 * HandlerThread, then moves to STATE_PREPARED; stop tears these down and returns to STATE_IDLE.
 * RtmpPublisher reports connect, send-failure, stop and network-block results through the
 * PublisherListener methods, which call notifyState and notifyError. These dispatch through the
 * EventDispatcher singleton to streamStateListener, with STOP and IOERROR each passed at most once
 * per arming of stopPending or ioErrorPending.
 */
package com.selvalio.ulive.av;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.selvalio.ucommon.Utils;
import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.UCameraSessionListener;
import com.selvalio.ulive.UStreamStateListener;
import com.selvalio.ulive.UStreamStateListener.Error;
import com.selvalio.ulive.UStreamStateListener.State;
import com.selvalio.ulive.UStreamingProfile;
import com.selvalio.ulive.compat.AVOptionsNormalizer;
import com.selvalio.ulive.helper.ConfigHelper;
import com.selvalio.ulive.packets.rtmp.RtmpPacketFactory;
import com.selvalio.ulive.packets.rtmp.RtmpPublisher;
import com.selvalio.ulive.packets.rtmp.RtmpSender;

/**
 * Manager audio and video streaming
 *
 * 1. Audio and Video encoder setup;
 * 2. Publishing audio and video stream over RTMP.
 */
public final class StreamPublisher implements RtmpPublisher.PublisherListener {
    /**
     * Lifecycle codes held in state. This class itself only ever sets IDLE, PREPARED and RECORDED,
     * while isStreaming also counts RECORDING.
     */
    static final int STATE_IDLE = 101;
    static final int STATE_PREVIEWING = 102;
    static final int STATE_PREVIEWED = 103;
    static final int STATE_RECORDING = 104;
    static final int STATE_RECORDED = 105;
    static final int STATE_PREPARED = 106;

    /**
     * Values compared against options.videoCodecMode; prepare forces SW when HW_V1 is unavailable.
     */
    static final int ENC_TYPE_SW = 0;
    static final int ENC_TYPE_HW_V1 = 1;

    /**
     * Values for options.filterMode; the software encoder always ends up with YUV_CPU.
     */
    static final int FILTER_MODE_YUV_CPU = 0;
    static final int FILTER_MODE_RGB_GPU = 1;

     /**
      * Static, so every instance shares it; it is null until the first constructor runs and is
      * then set to the same value each time.
      */
     static String TAG;

    /**
     * stream state callback
     */
    UStreamStateListener streamStateListener;
    /**
     * camera capture state callback
     */
    UCameraSessionListener cameraSessionListener;
    /**
     * RTMP publish audio and video
     */
    RtmpSender rtmpSender;
    /**
     * RTMP over the internet client
     */
    RtmpPublisher rtmpPublisher;
    /**
     * Video encoder
     */
    VideoEncoder videoEncoder;
    /**
     * Audio encoder
     */
    AudioEncoder audioEncoder;
    /**
     * streaming profile
     */
    UStreamingProfile streamingProfile;

    private boolean started = false;

    /**
     * One-shot gates: a STOP notification or an IOERROR is delivered only while the matching flag
     * is set, and delivering it clears the flag. EasyStreamingImpl's publish sets both when a stream
     * starts.
     */
    boolean stopPending = false;
    boolean ioErrorPending = false;

    /**
     * Guards state and the encoder and publisher references, so the getters see either a live
     * component or null, never a half-torn-down one.
     */
    final Object lock = new Object();

    /**
     * Replaced inside prepare by whatever AVOptionsNormalizer.normalize returns.
     */
    AVOptions options = new AVOptions();
    int state = STATE_IDLE;

    /**
     * Obtains the EventDispatcher singleton here, before any notifyState or notifyError call
     * dispatches through it.
     */
    public StreamPublisher(){
        TAG = "UEasyStreaming";
        EventDispatcher.getInstance();
    }

    /**
     * prepare audio/video streaming
     *
     * @param profile (param1 : camera profile, param2 video profile,
     * param3, filter profile, param4, audio profile)
     * */
    public final boolean prepare(UStreamingProfile profile) {
        // The whole setup runs under lock. A call in any state other than STATE_IDLE returns false
        // and changes nothing.
        synchronized (lock) {
            // audio / video env can only be prepared in idle state
            if (state != STATE_IDLE) {
                    L.w(TAG, "stream prepare not in idle state, ignore, current state = " + getStateName());
                return false;
            }

            notifyState(State.PREPARING.details("start init audio and video streaming env."), null);

            streamingProfile = profile;

            options.filterMode = profile.getFilterProfile().getFilterMode();
            options.videoCodecMode = profile.getVideoProfile().getCodecMode();
            options.videoFPS = profile.getVideoProfile().getFps();
            options.audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
            options.audioSampleRate = profile.getAudioProfile().getSamplerate();
            options.audioChannels = profile.getAudioProfile().getChannels();
            options.audioBitrate = profile.getAudioProfile().getBitrate();
            // The queue count is floored at 2: a profile value of 0 or 1 gives 2, and 4 stays 4.
            // The video queue below uses the same rule.
            if (profile.getAudioProfile().getBufferQueueNums() >= 2) {
                options.audioBufferQueueNum = profile.getAudioProfile().getBufferQueueNums();
            } else {
                options.audioBufferQueueNum = 2;
            }
            options.audioFormat = profile.getAudioProfile().getFormat();
            // Only exactly one channel selects mono; any other count, including 0, selects stereo.
            if (profile.getAudioProfile().getChannels() == 1) {
                options.audioChannelConfig = AudioFormat.CHANNEL_IN_MONO;
            } else {
                options.audioChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
            }
            // A frame is a tenth of a second of samples, with two bytes each for 16-bit PCM. At
            // 44100 Hz that is 4410 samples and 8820 bytes, and the buffer holds one frame. The
            // byte count ignores the channel count.
            options.audioFrameSamples = options.audioSampleRate / 10;
            options.audioFrameBytes = options.audioFrameSamples << 1;
            options.audioBufferSize = options.audioFrameBytes;
            options.audioSource = MediaRecorder.AudioSource.DEFAULT;
            options.audioRecordSampleRate = options.audioSampleRate;
            options.renderingMode = profile.getFilterProfile().getRenderingMode();
            options.mediacodecAVCBitRate = profile.getVideoProfile().getBitrate();
            if (profile.getCameraProfile().getVideoBufferQueueNum() >= 2) {
                options.videoBufferQueueNum = profile.getCameraProfile().getVideoBufferQueueNum();
            } else {
                options.videoBufferQueueNum = 2;
            }
            options.videoIFrameInterval = profile.getVideoProfile().getIFrameInterval();
            // Fixed send-queue length, later passed to the RtmpPublisher WorkHandler.
            options.sendQueueSize = 150;
            options.captureOrientation = profile.getVideoProfile().getCaptureOrientation();
            options.isFrontCameraNeedFlip = profile.getCameraProfile().isFrontCameraFlip();
            options.reconfigured = false;

            // normalize may return a different object, so its result is assigned back. The checks
            // below then work on the normalized values.
            options = AVOptionsNormalizer.normalize(options);

            //check
            if (options.videoCodecMode == ENC_TYPE_HW_V1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                options.videoCodecMode = ENC_TYPE_SW;
            }
            if (options.videoCodecMode == ENC_TYPE_SW && options.filterMode == FILTER_MODE_RGB_GPU) {
                options.filterMode = FILTER_MODE_YUV_CPU;//don't support rgb encoding. use yuv encoding.
            }

            // These run after the codec and filter fallbacks, so they see the final modes, and
            // they run in this order: defaults, device limits, then the profile.
            ConfigHelper.applyDefaults(options);
            ConfigHelper.applyDeviceLimits(options);

            ConfigHelper.applyProfile(options, profile);

            L.d(TAG, "mobile config\n" +
                "video resloution w & h: " + options.videoOutputWidth + "x" + options.videoOutputHeight + "\n" +
                "video codec mode: " + (options.videoCodecMode == ENC_TYPE_SW ? "SOFT" : "HARD") + "\n" +
                "video filter mode: " + (options.filterMode == FILTER_MODE_YUV_CPU ? "CPU" : "GPU") + "\n" +
                "video orientatoin: " + ((options.captureOrientation == 0) ? "landscape" : "portrait") + "\n" +
                "video fps: " + options.videoFPS + "\n" +
                "video bitrate: " + options.mediacodecAVCBitRate + "\n" +
                "audio bitrate: " + options.audioBitrate + "\n" +
                "audio channels: " + (options.audioChannelConfig == AudioFormat.CHANNEL_IN_STEREO ? "stereo" : "mono") + "\n" +
                "audio samplerate: " + options.audioSampleRate + "\n" +
                "brand: " + Utils.getDeviceBrand() + "_" + Utils.getDeviceModel() + "\n" +
                "android sdk: " + Utils.getAndroidSDKVersionInt() + "\n" +
                "sdk: 1.5.3-rc1" + "}\n");

            // The video encoder gets a Handler on the main looper. The camera listener is copied
            // only when one was set before prepare.
            videoEncoder = new VideoEncoder(options, new Handler(Looper.getMainLooper()));
            if (cameraSessionListener != null) {
                videoEncoder.cameraSessionListener = cameraSessionListener;
            }
            audioEncoder = new AudioEncoder(options);

            // Video is prepared before audio. On either failure the method returns false while
            // state is still STATE_IDLE, so prepare can be called again.
            if (!videoEncoder.prepare(profile)) {
                notifyError(Error.VIDEO_PREPARE_FAILED.details("sorry, video streaming env prepare failed."), null);
                L.d(TAG, options.toString());
                return false;
            }

            if (!audioEncoder.prepare()) {
                notifyError(Error.AUDIO_PREPARE_FAILED.details("sorry, audio streaming env prepare failed."), null);
                L.d(TAG, options.toString());
                return false;
            }

            // The worker thread must be started before its Looper can back the WorkHandler. The
            // handler receives the send-queue size and a packet factory built from the final
            // options.
            rtmpPublisher = new RtmpPublisher();
            synchronized (rtmpPublisher.lock) {
                rtmpPublisher.workThread = new HandlerThread("RtmpPublisher-WorkHandlerThread");
                rtmpPublisher.workThread.start();
                rtmpPublisher.workHandler = new RtmpPublisher.WorkHandler(options.sendQueueSize,
                        new RtmpPacketFactory(options), rtmpPublisher.workThread.getLooper());
            }
            synchronized (rtmpPublisher.lock) {
                // Registers this object for the connect, send, stop and network-block callbacks.
                rtmpPublisher.workHandler.setListener(this);
            }
            rtmpSender = new RtmpSessionAdapter(this);

            // PREPARED is announced before state changes, and options.prepared is set last.
            notifyState(State.PREPARED.details("audio and video streaming env prepare succeed."), null);
            setState(STATE_PREPARED);
            options.prepared = true;
            return true;
        }
    }

    /**
     * @return is streaming now
     * */
    public final boolean isStreaming() {
        // Reads state without taking lock.
        return state == STATE_RECORDED || state == STATE_RECORDING;
    }

    /**
     * stop streaming
     * */
    public final void stop() {
        // Pending publisher messages are removed before the thread quits, so queued work does not
        // run. Each component is null-checked, so repeated calls are harmless and always end in
        // STATE_IDLE. No STOP notification is sent from here.
        synchronized (lock) {
            if (rtmpPublisher != null) {
                synchronized (rtmpPublisher.lock) {
                    rtmpPublisher.workHandler.removeCallbacksAndMessages(null);
                    rtmpPublisher.workThread.quit();
                }
                rtmpPublisher = null;
            }

            if (videoEncoder != null) {
                videoEncoder.release();
                videoEncoder = null;
            }

            if (audioEncoder != null) {
                audioEncoder.release();
                audioEncoder = null;
            }
            setState(STATE_IDLE);
        }
    }

    /**
     * @return remote server address string
     * */
    public final String getServerIpAddress() {
        // Returns null before prepare and after stop. The other getters return 0 in that case.
        synchronized (lock) {
            return rtmpPublisher == null ? null : rtmpPublisher.getServerIpAddress();
        }
    }

    /**
     * @return video frame rate
     * */
    public final float getVideoFps() {
        synchronized (lock) {
            return videoEncoder == null ? 0.0f : videoEncoder.getFps();
        }
    }

    /**
     * @return internet sender speed
     * */
    public final float getUploadSpeed() {
        synchronized (lock) {
            return rtmpPublisher == null ? 0.0f : rtmpPublisher.getUploadSpeed();
        }
    }

    /**
     * @return buffered data size
     * */
    private float getBufferedDataSize() {
        synchronized (lock) {
            return rtmpPublisher == null ? 0.0f : rtmpPublisher.getBufferedDataSize();
        }
    }

    /**
     * @return length of publish
     * */
    public final int getPublishTime() {
        synchronized (lock) {
            return rtmpPublisher == null ? 0 : rtmpPublisher.getPublishTime();
        }
    }

    @Override
    public final void onConnectResult(int result) {
        // 0 means success: CONNECTED, then START, then STATE_RECORDED. Any other value reports
        // IOERROR with -1001, then STOP, each subject to its one-shot gate.
        if (result == 0) {
            notifyState(State.CONNECTED.details("connect server succeed."), null);

            // start result callback
            notifyState(State.START.details("streaming start."), null);

            setState(STATE_RECORDED);

        } else {
            notifyError(Error.IOERROR.details("connect server failed."), -1001);

            // stop result callback
            notifyState(State.STOP.details("streaming stop."), null);
        }
    }

    @Override
    public final void onSendFailed() {
        // Reports IOERROR with -1002, then STOP. If a connect failure already consumed both gates,
        // neither event is delivered.
        notifyError(Error.IOERROR.details("send data to server failed, tcp disconnected or other network error."), -1002);

        // stop result callback
        notifyState(State.STOP.details("streaming stop."), null);
    }

    @Override
    public final void onStopResult(int result) {
        // A nonzero result reports IOERROR with -1003, which StreamStateForwarder does not pass on
        // to the user listener.
        if (result == 0) {
            notifyState(State.STOP.details("streaming stop successed."), null);
        } else {
            notifyError(Error.IOERROR.details("streaming stop failed."), -1003);
        }
    }

    @Override
    public final void onNetworkBlock() {
        // The extra value is the publisher's buffered data size, or 0 once stop has cleared the
        // publisher.
        notifyState(State.NETWORK_BLOCK.details("network block."), getBufferedDataSize());
    }


    /**
     * Java monitors are reentrant, so prepare and stop can call this while already holding lock.
     */
    void setState(int state) {
        synchronized (lock) {
            this.state = state;
        }
    }

    /**
     * Used only for logging. Any unlisted value yields "unknown".
     */
    String getStateName() {
        String name;
        switch (state) {
            case STATE_IDLE:
                name = "STATE_IDLE";
                break;
            case STATE_PREVIEWING:
                name = "STATE_PREVIEWING";
                break;
            case STATE_PREVIEWED:
                name = "STATE_PREVIEWED";
                break;
            case STATE_RECORDING:
                name = "STATE_RECORDING";
                break;
            case STATE_RECORDED:
                name = "STATE_RECORDED";
                break;
            case STATE_PREPARED:
                name = "STATE_PREPARED";
                break;
            default:
                name = "unknown";
        }
        return name;
    }

    /**
     * The STOP gate is checked only when a listener exists, so with no listener stopPending stays
     * set. Every other state is dispatched whenever a listener is present.
     */
    void notifyState(State state, Object extra) {
        if (streamStateListener != null) {
            if (state == State.STOP) {
                if (stopPending) {
                    stopPending = false;
                } else {
                    return;
                }
            }
            EventDispatcher.getInstance().dispatch(new StateChangeEvent(streamStateListener, state, extra));
        }
    }

    /**
     * Unlike STOP, the IOERROR gate is consumed even when no listener is set. For example, after a
     * connect failure a later onSendFailed delivers neither IOERROR nor STOP until both flags are
     * set again.
     */
    void notifyError(Error error, Object extra) {
        if (error == Error.IOERROR) {
            if (ioErrorPending) {
                ioErrorPending = false;
            } else {
                return;
            }
        }
        if (streamStateListener != null) {
            EventDispatcher.getInstance().dispatch(new ErrorEvent(streamStateListener, error, extra));
        }
    }
}
