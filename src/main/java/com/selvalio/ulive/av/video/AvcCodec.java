/*
 * Wraps one MediaCodec AVC encoder, which the constructor configures and starts and which must be
 * released when done. Input comes either as NV12 byte frames through encode, which also drains, or
 * through inputSurface, whose owner calls drain after each submitted frame. drain hands the
 * publisher the codec configuration first and then each encoded frame, with timestamps in
 * milliseconds. Bitrates arrive in kbps and are turned into bits per second here.
 */
package com.selvalio.ulive.av.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import com.selvalio.ulive.av.AVOptions;
import com.selvalio.ulive.packets.rtmp.RtmpPublisher;

import java.io.IOException;
import java.nio.ByteBuffer;

/** The hardware H.264 encoder: NV12 frames or an input Surface in, Annex-B access units to the publisher. */
final class AvcCodec {
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private final MediaCodec codec;
    private final RtmpPublisher output;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    final Surface inputSurface;

    /**
     * Probes by creating an encoder of the type and releasing it at once. A missing or unusable
     * codec gives false.
     */
    static boolean available() {
        try {
            MediaCodec.createEncoderByType(MIME).release();
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    AvcCodec(AVOptions config, boolean surfaceInput, RtmpPublisher output) throws IOException {
        this.output = output;
        MediaFormat format = MediaFormat.createVideoFormat(MIME, config.videoOutputWidth, config.videoOutputHeight);
        // Surface input needs the surface color format. Byte input uses semi-planar YUV 4:2:0, the
        // NV12 layout the CPU pipeline produces.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, surfaceInput ? MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // config holds kbps, but MediaFormat wants bits per second, so 800 becomes 800000.
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.mediacodecAVCBitRate * 1000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.videoFPS);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.videoIFrameInterval);
        codec = MediaCodec.createEncoderByType(MIME);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface has to be made after configure and before start.
        inputSurface = surfaceInput ? codec.createInputSurface() : null;
        codec.start();
    }

    /** Encodes one NV12 frame. */
    void encode(byte[] nv12, long ptsMs) {
        // Waits up to 10 ms (10000 us) for a free input buffer. Without one the frame is dropped,
        // but output is still drained.
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            ByteBuffer buffer = codec.getInputBuffer(index);
            buffer.clear();
            // Copies at most what the buffer holds, so a larger frame is cut at its end.
            buffer.put(nv12, 0, Math.min(nv12.length, buffer.remaining()));
            // Timestamps go from milliseconds to microseconds: 40 ms becomes 40000.
            codec.queueInputBuffer(index, 0, buffer.position(), ptsMs * 1000, 0);
        }
        drain();
    }

    /** Sends what the encoder has ready: SPS and PPS when its format is known, then frames. */
    void drain() {
        // Zero timeout: takes whatever output is ready and stops at the first try-again. Other
        // negative indices are skipped.
        for (int index = codec.dequeueOutputBuffer(info, 0); index != MediaCodec.INFO_TRY_AGAIN_LATER; index = codec.dequeueOutputBuffer(info, 0)) {
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The codec's csd-0 and csd-1 buffers hold SPS and PPS. They are sent joined in
                // one buffer, SPS first, with timestamp 0.
                MediaFormat format = codec.getOutputFormat();
                ByteBuffer sps = format.getByteBuffer("csd-0");
                ByteBuffer pps = format.getByteBuffer("csd-1");
                if (sps != null && pps != null) {
                    byte[] config = new byte[sps.remaining() + pps.remaining()];
                    sps.get(config, 0, sps.remaining());
                    pps.get(config, config.length - pps.remaining(), pps.remaining());
                    output.sendVideo(config, 0);
                }
            } else if (index >= 0) {
                ByteBuffer buffer = codec.getOutputBuffer(index);
                byte[] data = new byte[info.size];
                buffer.position(info.offset);
                buffer.get(data);
                // Back to milliseconds for the publisher. The buffer must be released afterwards,
                // or the codec runs out of output buffers.
                output.sendVideo(data, info.presentationTimeUs / 1000);
                codec.releaseOutputBuffer(index, false);
            }
        }
    }

    void setBitrate(int kbps) {
        Bundle parameters = new Bundle();
        // Changes the bitrate on the running codec without reconfiguring it, converting kbps to
        // bits per second as the constructor does.
        parameters.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, kbps * 1000);
        codec.setParameters(parameters);
    }

    void release() {
        // The codec is stopped and released before its input surface.
        codec.stop();
        codec.release();
        if (inputSurface != null) {
            inputSurface.release();
        }
    }
}
