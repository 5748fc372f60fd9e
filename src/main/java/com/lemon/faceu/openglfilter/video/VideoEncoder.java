/*
 * Encodes H.264 from frames drawn onto the codec's input Surface and hands the output to a
 * MediaMuxer. The caller polls getMediaFormat until the first output format arrives, adds a muxer
 * track with it, and then calls drainEncoder repeatedly, with endOfStream true at the end. When a
 * VideoExtractor is set as the timestamp source, each written frame takes the next time from that
 * decoder's renderedTimestamps queue, which pairs encoder outputs with decoded frames in order.
 * Timestamps are kept non-decreasing across all writes.
 */
package com.lemon.faceu.openglfilter.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import com.lemon.faceu.openglfilter.common.FilterConstants;
import com.lemon.faceu.sdk.utils.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/** An H.264 encoder fed through its input Surface, drained into a MediaMuxer by MovieWriter. */
@TargetApi(18)
public class VideoEncoder implements EncoderDrainer {
    static final String TAG = "VideoEncoder";
    static final String MIME_TYPE = "video/avc";

    /**
     * Null after release; any later call on this object fails.
     */
    MediaCodec encoder;
    Surface inputSurface;
    VideoExtractor timestampSource;
    /**
     * Timestamp of the last sample written, used to keep output times from going backward.
     */
    long lastPresentationUs = 0;
    /**
     * Ensures signalEndOfInputStream is sent only once, however many times drainEncoder is called
     * with endOfStream.
     */
    boolean endSignalled;
    /**
     * Reused for every dequeue, so its fields are only valid right after each dequeueOutputBuffer
     * call.
     */
    final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public VideoEncoder(int width, int height, int bitRate, int frameRate) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // COLOR_FormatSurface makes the codec take its input from the Surface created below
        // instead of from byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // One key frame per second of video.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        Log.d(TAG, "format: " + format);
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input Surface must be created after configure and before start, so this order cannot
        // change.
        inputSurface = encoder.createInputSurface();
        encoder.start();
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /** Output frames are stamped with the times of the frames this decoder rendered, in order. */
    public void setTimestampSource(VideoExtractor source) {
        timestampSource = source;
    }

    @Override
    public MediaFormat getMediaFormat(MediaMuxer muxer) {
        // Waits up to 50 ms for output; every status other than the format change, including
        // TRY_AGAIN_LATER, yields null and the caller must ask again.
        int status = encoder.dequeueOutputBuffer(bufferInfo, 50000);
        if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            return encoder.getOutputFormat();
        }
        if (FilterConstants.RECORD_VERBOSE) {
            Log.d(TAG, "no format yet: " + status);
        }
        return null;
    }

    /** Drains what is ready; at the end, signals end of input and drains until end of stream or a pause in output. */
    @Override
    public void drainEncoder(MediaMuxer muxer, int trackIndex, boolean endOfStream) {
        if (endOfStream && !endSignalled) {
            // After this call no more frames are accepted from the Surface; the codec flushes what
            // it holds and ends with an END_OF_STREAM buffer.
            encoder.signalEndOfInputStream();
            endSignalled = true;
        }
        while (true) {
            // At the end it waits 10 ms per dequeue so the flushed tail can arrive; during
            // recording it waits only 1 ms so the caller's loop is not held up.
            int status = encoder.dequeueOutputBuffer(bufferInfo, endOfStream ? 10000 : 1000);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The first format change must already have been consumed by getMediaFormat, since
                // the muxer track was built from it.
                throw new RuntimeException("format changed twice");
            } else if (status >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(status);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec-config data already travels in the output format the muxer track was
                    // made from, so it is skipped here, but the buffer is still released below.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    // Takes one decoder timestamp per written frame; with no source, or when the
                    // queue is empty, the encoder's own presentation time is kept.
                    Long decodedUs = timestampSource == null ? null : timestampSource.renderedTimestamps.poll();
                    if (decodedUs != null) {
                        bufferInfo.presentationTimeUs = decodedUs;
                    }
                    // Clamps backward times: if the last write was at 66666 µs and this frame says
                    // 50000 µs, it is written at 66666 µs.
                    if (bufferInfo.presentationTimeUs < lastPresentationUs) {
                        bufferInfo.presentationTimeUs = lastPresentationUs;
                    }
                    lastPresentationUs = bufferInfo.presentationTimeUs;
                    // Limits the buffer to the valid region the codec reported, so the muxer reads
                    // exactly size bytes from offset.
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, data, bufferInfo);
                }
                // Every dequeued buffer must go back to the codec, whether it was written or
                // skipped, or the encoder runs out of output buffers.
                encoder.releaseOutputBuffer(status, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // END_OF_STREAM ends the drain; otherwise the loop keeps going until the codec
                    // has nothing ready.
                    break;
                }
            }
        }
    }

    @Override
    public void release() {
        if (encoder != null) {
            // The codec is stopped before it is released, and the field is nulled, so a second
            // release call does nothing.
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }
}
