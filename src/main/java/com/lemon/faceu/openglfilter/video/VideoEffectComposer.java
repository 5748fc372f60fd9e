/*
 * Re-encodes a video file through a GL filter chain into a new MPEG-4 file, optionally adding an
 * overlay bitmap and mixed-in audio. Every step runs as a message on the main looper. Start builds
 * the decoder, renderer, encoders, mixer and writer; the renderer's surface callback then starts
 * the writer, whose start listener launches decoding and mixing. Each active track sets a bit in a
 * mask, and the audio and video stopped messages clear those bits. Once the mask is empty,
 * everything is released and the listener gets the output path, while stop() releases at once
 * without reporting.
 */
package com.lemon.faceu.openglfilter.video;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lemon.faceu.openglfilter.common.FilterCompat;
import com.lemon.faceu.openglfilter.gpuimage.base.DecorateFilter;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageFilter;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageFilterGroupBase;
import com.lemon.faceu.openglfilter.gpuimage.filtergroup.GPUImageFilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.oes.OESFilterBase;
import com.lemon.faceu.openglfilter.render.SurfaceTextureRenderer;
import com.lemon.faceu.sdk.utils.Log;
import com.lemon.faceu.sdk.utils.MiscUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * 视频特效合成处理
 */
public class VideoEffectComposer {
    static final String TAG = "VideoEffectComposer";

    /**
     * 处理消息定义
     */
    static final int MSG_START = 1;
    static final int MSG_STOP = 2;
    static final int MSG_AUDIO_STOPPED = 3;
    static final int MSG_VIDEO_STOPPED = 4;

    /**
     * 音视频轨道定义
     */
    static final int TRACK_VIDEO = 1;
    /**
     * Bit flags combined in activeTrackMask.
     */
    static final int TRACK_AUDIO = 2;

    String inputPath; //音视频输入
    String audioPath; //音频处理
    String outputPath; //音视频输出

    Bitmap overlayBitmap; //音视频叠加图像
    boolean videoOnly; //去除原视频声音

    MovieWriter movieWriter;
    VideoExtractor videoDecoder;
    MultiAudioMixer audioMixer;
    VideoExtractor.MoviePlayer decodeTask;

    PipeSyncHelper pipeSync;
    boolean keepOriginalSize; //返回原始视频尺寸

    SurfaceTextureRenderer renderer;
    //活动轨道mask
    int activeTrackMask = 0;

    ComposerListener listener;
    GPUImageFilter filter; //指定滤镜

    ComposerHandler handler;

    /**
     * Given to the video extractor and counted down here on setup failure; release() waits on it
     * before tearing anything down.
     */
    CountDownLatch readyLatch = new CountDownLatch(1);

    public VideoEffectComposer(String videoPath,
                               Bitmap overlayBitmap,
                               String audioPath,
                               String outputPath,
                               boolean videoOnly,
                               boolean keepOriginalSize,
                               GPUImageFilter filter) {
        this.inputPath = videoPath;
        this.audioPath = audioPath;
        this.outputPath = outputPath;
        this.overlayBitmap = overlayBitmap;
        this.videoOnly = videoOnly;
        this.keepOriginalSize = keepOriginalSize;
        this.filter = filter;
        // Built on the main looper, so all compose messages, and the listener calls they make, run
        // on the main thread.
        handler = new ComposerHandler(Looper.getMainLooper());
    }

    public void setListener(ComposerListener listener) {
        this.listener = listener;
    }

    public interface ComposerListener {
        void onComposeError();
        void onComposeFinished(String outputPath); //合帧成功回调
    }

    /**
     * 启动合成
     */
    public void start() {
        handler.sendMessage(Message.obtain(handler, MSG_START));
    }

    public void stop() {
        handler.sendMessage(Message.obtain(handler, MSG_STOP));
    }

    class ComposerHandler extends Handler {
        public ComposerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:
                    startCompose();
                    break;
                case MSG_STOP:
                    handleStop();
                    break;
                case MSG_AUDIO_STOPPED:
                    onAudioStopped();
                    break;
                case MSG_VIDEO_STOPPED:
                    onVideoStopped();
                    break;
            }
        }
    }

    /**
     * 启动合成任务执行
     */
    void startCompose() {
        try {
            setupPipeline();
        } catch (IOException e) {
            Log.printStack(TAG, e);
            // Counting down first lets the release triggered by stop() get past its await.
            readyLatch.countDown();

            listener.onComposeError();
            stop();
        }
    }

    /**
     * 管道搭建，包括处理链路搭建和参数设置
     * @throws IOException
     */
    void setupPipeline() throws IOException {
        // Only height gets a default, so 640 is the output height unless the source size is used.
        int width, height = 640;
        movieWriter = new MovieWriter(new File(outputPath));
        videoDecoder = new VideoExtractor(new File(inputPath), readyLatch);
        Log.i(TAG, "start composer, width: %d, height: %d", videoDecoder.getVideoWidth(), videoDecoder.getVideoHeight());
        VideoEncoder videoEncoder;
        if (keepOriginalSize) {
            height = videoDecoder.getVideoHeight();
            width = videoDecoder.getVideoWidth();
            videoEncoder = new VideoEncoder(videoDecoder.getVideoWidth(), videoDecoder.getVideoHeight(), 5 * 1024 * 1024, videoDecoder.getFrameRate());
        } else {
            if (FilterCompat.shareWithSameSize) {
                height = videoDecoder.getVideoHeight();
                width = videoDecoder.getVideoWidth();
            } else {
                // Width is scaled to keep the source ratio at height 640: 1920x1080 gives 1920 *
                // 640 / 1080 = 1137, made even as 1136, which is already a multiple of 16.
                int originalWidth = videoDecoder.getVideoWidth();
                int originalHeight = videoDecoder.getVideoHeight();
                width = originalWidth * 640 / originalHeight;
                width &= ~1;

                if (FilterCompat.useMultipleOf16) {
                    width &= ~15;
                }
            }

            videoEncoder = new VideoEncoder(width, height, 1024 * 1024, videoDecoder.getFrameRate());
        }

        videoEncoder.setTimestampSource(videoDecoder);
        renderer = new SurfaceTextureRenderer(videoEncoder.getInputSurface(), width, height, 32);
        renderer.setSurfaceCallback(surfaceCallback);

        // Filters apply in the order added: the OES stage first, then the overlay if any, then the
        // caller's filter.
        GPUImageFilterGroupBase pipeline = new GPUImageFilterGroup();
        pipeline.addFilter(new OESFilterBase());
        if (overlayBitmap != null) {
            pipeline.addFilter(new DecorateFilter(overlayBitmap));
        }
        if (filter != null) {
            pipeline.addFilter(filter);
        }
        renderer.setFilter(pipeline);

        // The video writer is always added first, so the muxer's track polling handles it before
        // audio.
        movieWriter.addWriter(videoEncoder);
        activeTrackMask |= TRACK_VIDEO;

        // When source audio is kept, input 0 is the video file itself. With videoOnly and an extra
        // track, the source is still input 0 but muted, so it still sets the mix's length and
        // timing. With neither, no audio track is written.
        if (!videoOnly) {
            if (MiscUtils.isNilOrNull(audioPath)) {
                audioMixer = new MultiAudioMixer(new String[]{inputPath}, false, mixerCallback);
            } else {
                audioMixer = new MultiAudioMixer(new String[]{inputPath, audioPath}, false, mixerCallback);
            }
            AudioWriter audioWriter = new AudioWriter(audioMixer.getSampleRate(), audioMixer.getChannelCount());
            audioMixer.setSink(audioWriter.asDataSink());
            movieWriter.addWriter(audioWriter);
            activeTrackMask |= TRACK_AUDIO;
        } else {
            if (!MiscUtils.isNilOrNull(audioPath)) {
                audioMixer = new MultiAudioMixer(new String[]{inputPath, audioPath}, true, mixerCallback);
                AudioWriter audioWriter = new AudioWriter(audioMixer.getSampleRate(), audioMixer.getChannelCount());
                audioMixer.setSink(audioWriter.asDataSink());
                movieWriter.addWriter(audioWriter);
                activeTrackMask |= TRACK_AUDIO;
            }
        }

        // The decode task is only created here and is executed once the writer starts.
        decodeTask = new VideoExtractor.MoviePlayer(videoDecoder, decodeCallback);
        pipeSync = new PipeSyncHelper();
        // The decoder and renderer share one PipeSyncHelper so they alternate through it.
        videoDecoder.setWriter(pipeSync);
        renderer.setPipeSync(pipeSync);
        // The rest of the start sequence continues in the surface callback set above.
        renderer.start();
    }

    /**
     * 外部关闭合成操作及资源释放
     */
    void handleStop() {
        Log.i(TAG, "handler stop composer");
        // Clearing the listener first means a stop reports neither an error nor a finish
        // afterwards.
        listener = null;
        release();
    }


    /**
     * 渲染纹理创建完成回调
     */
    ComposerSurfaceCallback surfaceCallback = new ComposerSurfaceCallback(this);

    MovieWriter.WriteListener writerStartCallback = new WriterStartCallback(this);

    /**
     * 解码完成回调
     */
    VideoExtractor.PlaybackListener decodeCallback = new PlaybackFinishedNotifier(this);

    /**
     * 混音完成回调
     */
    MultiAudioMixer.MixerListener mixerCallback = new BufferReadyNotifier(this);

    /**
     * 视频轨道解码处理完成操作
     */
    void onVideoStopped() {
        Log.i(TAG, "video is stopped");
        activeTrackMask &= ~TRACK_VIDEO;
        finishIfDone();
    }

    /**
     * 音频轨道解码处理完成操作
     */
    void onAudioStopped() {
        Log.i(TAG, "audio is stopped");
        activeTrackMask &= ~TRACK_AUDIO;
        finishIfDone();
    }

    /**
     * 判断合成任务是否已经完成
     */
    void finishIfDone() {
        // The mask holds only the two positive bits, so this is true once both tracks are done.
        if (activeTrackMask <= 0) {
            // Release comes before the callback, so the muxer has been stopped when the listener
            // gets the path.
            release();
            if (listener != null) {
                listener.onComposeFinished(outputPath);
            }
        }
    }

    void release() {
        try {
            // Blocks until readyLatch reaches zero, which a failed setup also ensures.
            readyLatch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "interrupted Exception on acquire");
        }
        Log.i(TAG, "release everything");

        if (movieWriter != null) {
            // The writer goes first: its release joins the write thread, which finishes the last
            // drains and releases the encoders.
            movieWriter.release();
            movieWriter = null;
        }

        if (decodeTask != null) {
            decodeTask.requestStop();
            decodeTask.awaitFinished();
            decodeTask = null;
        }

        if (renderer != null) {
            renderer.stop();
            renderer = null;
        }

        if (audioMixer != null) {
            // A stop is requested before waiting, so mixer inputs blocked on a full buffer wake
            // and leave their loops.
            audioMixer.requestStop();
            audioMixer.release();
            audioMixer = null;
        }
    }
}
