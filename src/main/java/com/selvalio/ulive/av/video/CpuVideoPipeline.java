/*
 * Camera frames arrive in a fixed set of reused byte buffers and are handled on the camera's
 * callback thread. Each is thinned to the set fps, filtered in place, optionally turned into a
 * screenshot, then converted to NV12 and posted to a dedicated encode thread. The encoder
 * (MediaCodec through AvcCodec, or jcodec) exists only between startEncoding and stopEncoding.
 * encodeHandler, the encoders and output are guarded by this object's lock, which also lets
 * toggleCodecMode swap encoders while frames flow. The camera thread never waits for encoding
 * itself, only for the two locks.
 */
package com.selvalio.ulive.av.video;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.UScreenShotListener;
import com.selvalio.ulive.av.AVOptions;
import com.selvalio.ulive.av.FilterHolder;
import com.selvalio.ulive.av.VideoEncoder;
import com.selvalio.ulive.filter.UVideoCPUFilter;
import com.selvalio.ulive.packets.rtmp.RtmpPublisher;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.H264FixedRateControl;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The camera draws the preview on the app's texture; its NV21 frames go through the app's CPU filter
 * and, while streaming, to the hardware (MediaCodec) or software (jcodec) H.264 encoder.
 */
public final class CpuVideoPipeline extends VideoPipeline implements Camera.PreviewCallback {
    /**
     * Frames hold this lock while the filter runs, so setFilter waits for the current frame to
     * finish.
     */
    private final FilterHolder<UVideoCPUFilter> filter = new FilterHolder<>();
    private final AVOptions config;
    /**
     * Kept only so stopPreview(true) can release it.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Non-null exactly while encoding. stopEncoding clears it under the lock, so no new frame is
     * posted after that.
     */
    private HandlerThread encodeThread;
    private Handler encodeHandler;
    private RtmpPublisher output;
    private AvcCodec avcCodec;
    private SoftwareEncoder softwareEncoder;
    /**
     * Encoding start time. Frame timestamps are elapsed milliseconds since it, so the first is
     * near 0.
     */
    private long encodeStartMs;
    /**
     * Time of the last frame let through, zero before the first. Drives the fps thinning.
     */
    private long lastFrameMs;

    public CpuVideoPipeline(VideoEncoder encoder) {
        super(encoder);
        this.config = encoder.config;
    }

    @Override
    public boolean prepare() {
        // Mode 0 (jcodec) needs nothing from the device; any other mode needs a working MediaCodec
        // AVC encoder.
        return config.videoCodecMode == 0 || AvcCodec.available();
    }

    @Override
    public void startPreview(Camera camera, SurfaceTexture surfaceTexture, int visualWidth, int visualHeight) throws IOException {
        this.surfaceTexture = surfaceTexture;
        camera.setPreviewTexture(surfaceTexture);
        // One NV21 frame is a full-size luma plane plus half as much interleaved chroma, so
        // 1280x720 needs 1382400 bytes.
        int frameBytes = config.videoCaptureWidth * config.videoCaptureHeight * 3 / 2;
        // The camera fills only buffers handed to it. Every path through onPreviewFrame gives its
        // buffer back; otherwise frames would stop arriving once all buffers were used.
        for (int i = 0; i < config.videoBufferQueueNum; i++) {
            camera.addCallbackBuffer(new byte[frameBytes]);
        }
        camera.setPreviewCallbackWithBuffer(this);
    }

    @Override
    public void stopPreview(boolean releaseTexture) {
        if (releaseTexture && surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    /** The camera draws straight onto the app's texture, which follows its view's size. */
    @Override
    public void updatePreview(int visualWidth, int visualHeight) {
        L.d(VideoEncoder.TAG, "preview size " + visualWidth + "x" + visualHeight);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        int width = config.videoCaptureWidth;
        int height = config.videoCaptureHeight;
        long now = SystemClock.elapsedRealtime();
        // Frames come at the camera's rate; those closer than the set fps allows are dropped.
        if (lastFrameMs != 0 && now - lastFrameMs < 1000 / config.videoFPS) {
            // videoFPS must be positive. At 15 the gap is 1000 / 15 = 66 ms, so a frame 40 ms
            // after the last goes straight back to the camera.
            camera.addCallbackBuffer(data);
            return;
        }
        lastFrameMs = now;
        // Only frames let through count toward getFps.
        encoder.frameDrawn();
        // The filter changes data in place, so the screenshot and the encoder both see the
        // filtered frame.
        UVideoCPUFilter cpuFilter = filter.acquireFilter();
        try {
            if (cpuFilter != null) {
                cpuFilter.onFrame(data, width, height);
            }
        } finally {
            filter.releaseFilter();
        }
        // Read once and cleared, so one request yields one bitmap. The bitmap is built on this
        // thread, and only the result call is posted to the main thread.
        UScreenShotListener screenShot = pendingScreenShot;
        if (screenShot != null) {
            pendingScreenShot = null;
            final Bitmap bitmap = toBitmap(data, width, height);
            encoder.mainHandler.post(() -> screenShot.onScreenShotResult(bitmap));
        }
        // Checked under the lock, so a frame cannot be posted after stopEncoding has cleared the
        // handler.
        synchronized (this) {
            if (encodeHandler != null) {
                // The conversion makes a copy, so the camera buffer can go back at once while the
                // encode thread works on the copy.
                final byte[] nv12 = toNV12(data, width, height, config.captureOrientation == 1, encoder.isMirrored());
                final long ptsMs = now - encodeStartMs;
                encodeHandler.post(() -> encode(nv12, ptsMs));
            }
        }
        camera.addCallbackBuffer(data);
    }

    /**
     * Runs on the encode thread in posting order, and the lock keeps the encoder from being
     * swapped or closed in the middle of a frame. Hardware output reaches the publisher from
     * AvcCodec.drain; software output is sent here.
     */
    private synchronized void encode(byte[] nv12, long ptsMs) {
        if (avcCodec != null) {
            avcCodec.encode(nv12, ptsMs);
        } else if (softwareEncoder != null) {
            output.sendVideo(softwareEncoder.encode(nv12), ptsMs);
        }
    }

    @Override
    public synchronized boolean startEncoding(RtmpPublisher output) {
        this.output = output;
        try {
            // The encoder opens before the thread. On failure nothing is started and encodeHandler
            // stays null, so no frames are posted.
            openEncoder();
        } catch (IOException | RuntimeException e) {
            L.e(VideoEncoder.TAG, "video encoder start failed: " + e);
            return false;
        }
        encodeThread = new HandlerThread("ulive-video-encode");
        encodeThread.start();
        encodeHandler = new Handler(encodeThread.getLooper());
        encodeStartMs = SystemClock.elapsedRealtime();
        return true;
    }

    private void openEncoder() throws IOException {
        if (config.videoCodecMode == 1) {
            avcCodec = new AvcCodec(config, false, output);
        } else {
            softwareEncoder = new SoftwareEncoder(config);
        }
    }

    private void closeEncoder() {
        if (avcCodec != null) {
            avcCodec.release();
            avcCodec = null;
        }
        softwareEncoder = null;
    }

    @Override
    public void stopEncoding() {
        HandlerThread thread;
        // The handler is cleared first so onPreviewFrame stops posting. The thread is then joined
        // outside the lock, because its pending encode calls need that lock and could never finish
        // if this thread held it.
        synchronized (this) {
            thread = encodeThread;
            encodeThread = null;
            encodeHandler = null;
        }
        if (thread != null) {
            // quitSafely lets frames already queued be encoded before the thread ends.
            thread.quitSafely();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // An interrupted wait keeps the interrupt flag and still goes on to close the
                // encoder.
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this) {
            // Taken under the same lock as encode, so closing never overlaps a frame in progress.
            closeEncoder();
        }
    }

    /** Streams on with the other encoder; the hardware one must be there. */
    @Override
    public synchronized boolean toggleCodecMode() {
        // config.videoCodecMode already holds the mode to switch to. Hardware needs a working
        // codec; software needs nothing.
        if (config.videoCodecMode == 1 && !AvcCodec.available()) {
            return false;
        }
        // When not encoding nothing is opened here, and the next startEncoding opens the new mode.
        if (encodeHandler != null) {
            // The other encoder opens first; the running one is closed only once it has.
            try {
                openEncoder();
            } catch (IOException | RuntimeException e) {
                // On failure the running encoder is untouched and keeps streaming.
                return false;
            }
            // The old mode's encoder is dropped: the jcodec one by reference, the MediaCodec one
            // by release.
            if (config.videoCodecMode == 1) {
                softwareEncoder = null;
            } else if (avcCodec != null) {
                avcCodec.release();
                avcCodec = null;
            }
        }
        return true;
    }

    @Override
    public synchronized void onBitrateChanged() {
        // Hardware takes the new kbps live. jcodec's fixed rate control gets a new
        // bits-per-macroblock value.
        if (avcCodec != null) {
            avcCodec.setBitrate(config.mediacodecAVCBitRate);
        } else if (softwareEncoder != null) {
            softwareEncoder.setBitrate(config);
        }
    }

    /**
     * Locks the filter for the app. Each call must be paired with releaseFilter on the same
     * thread, and frames wait meanwhile.
     */
    public UVideoCPUFilter acquireFilter() {
        return filter.acquireFilter();
    }

    public void releaseFilter() {
        filter.releaseFilter();
    }

    public void setFilter(UVideoCPUFilter videoCPUFilter) {
        filter.setFilter(videoCPUFilter);
    }

    /** NV21 to NV12, turned a quarter clockwise for portrait and mirrored when asked. */
    static byte[] toNV12(byte[] nv21, int width, int height, boolean rotate, boolean mirror) {
        // Rotation swaps the sides: output pixel (x, y) comes from source (y, height-1-x). A
        // 640x480 frame becomes 480x640, and output (0, 0) takes source (0, 479), its bottom-left
        // corner. Mirroring reverses x before that lookup.
        int outWidth = rotate ? height : width;
        int outHeight = rotate ? width : height;
        // Same byte count as the input either way, since only the sides swap.
        byte[] out = new byte[width * height * 3 / 2];
        int frame = width * height;
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                int sx = mirror ? outWidth - 1 - x : x;
                int srcX = rotate ? y : sx;
                int srcY = rotate ? height - 1 - sx : y;
                out[y * outWidth + x] = nv21[srcY * width + srcX];
                // One chroma pair per 2x2 block, written at the block's top-left pixel. Each
                // chroma row is outWidth bytes of pairs, so output (4, 2) writes at frame +
                // outWidth + 4.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int src = frame + (srcY / 2) * width + (srcX / 2) * 2;
                    int dst = frame + (y / 2) * outWidth + x;
                    // NV21 stores V then U, while NV12 wants U first, so the pair is swapped.
                    out[dst] = nv21[src + 1];
                    out[dst + 1] = nv21[src];
                }
            }
        }
        return out;
    }

    /** An NV21 frame as an ARGB bitmap (BT.601). */
    static Bitmap toBitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        int frame = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Fixed point scaled by 1024, undone by the >> 10 below. Luma below 16 is treated
                // as 16.
                int luma = Math.max(0, (nv21[y * width + x] & 0xff) - 16) * 1192;
                // Each 2x2 block shares one V,U pair: pixel (5, 3) reads V at frame + width + 4
                // and U just after it.
                int chroma = frame + (y / 2) * width + (x & ~1);
                int v = (nv21[chroma] & 0xff) - 128;
                int u = (nv21[chroma + 1] & 0xff) - 128;
                int r = clamp((luma + 1634 * v) >> 10);
                int g = clamp((luma - 833 * v - 400 * u) >> 10);
                int b = clamp((luma + 2066 * u) >> 10);
                argb[y * width + x] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /** The software H.264 encoder (jcodec), with a key frame every iFrameInterval seconds. */
    static final class SoftwareEncoder {
        private final int width;
        private final int height;
        private final H264FixedRateControl rateControl;
        private final H264Encoder h264;
        private final Picture picture;
        private final ByteBuffer buffer;

        SoftwareEncoder(AVOptions config) {
            width = config.videoOutputWidth;
            height = config.videoOutputHeight;
            rateControl = new H264FixedRateControl(bitsPerMacroblock(config));
            h264 = new H264Encoder(rateControl);
            // The key interval is counted in frames: 15 fps with a 2-second interval puts a key
            // frame every 30 frames.
            h264.setKeyInterval(config.videoFPS * config.videoIFrameInterval);
            picture = Picture.create(width, height, ColorSpace.YUV420J);
            // Output room of three bytes per pixel, twice a raw 4:2:0 frame.
            buffer = ByteBuffer.allocate(width * height * 3);
        }

        private static int bitsPerMacroblock(AVOptions config) {
            // Spreads the bitrate evenly over a frame's 16x16 macroblocks: 800 kbps at 15 fps on
            // 720x1280 (45 * 80 = 3600 macroblocks) gives 800000 / 15 / 3600 = 14 bits. Never
            // below 1.
            int macroblocks = ((config.videoOutputWidth + 15) / 16) * ((config.videoOutputHeight + 15) / 16);
            return Math.max(1, config.mediacodecAVCBitRate * 1000 / config.videoFPS / macroblocks);
        }

        void setBitrate(AVOptions config) {
            rateControl.setRate(bitsPerMacroblock(config));
        }

        /** One NV12 frame to an Annex-B access unit. */
        byte[] encode(byte[] nv12) {
            byte[] luma = picture.getPlaneData(0);
            byte[] u = picture.getPlaneData(1);
            byte[] v = picture.getPlaneData(2);
            int frame = width * height;
            for (int i = 0; i < frame; i++) {
                // Samples are stored minus 128, so 0..255 fits the signed bytes of the picture
                // planes.
                luma[i] = (byte) ((nv12[i] & 0xff) - 128);
            }
            // NV12 chroma alternates U and V, each a quarter of the luma count.
            for (int i = 0; i < frame / 4; i++) {
                u[i] = (byte) ((nv12[frame + 2 * i] & 0xff) - 128);
                v[i] = (byte) ((nv12[frame + 2 * i + 1] & 0xff) - 128);
            }
            buffer.clear();
            // The work buffer is reused for every frame, so the result is copied out before the
            // next call.
            ByteBuffer encoded = h264.encodeFrame(picture, buffer).getData();
            byte[] data = new byte[encoded.remaining()];
            encoded.get(data);
            return data;
        }
    }
}
