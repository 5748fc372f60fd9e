/*
 * Encodes 16-bit PCM pushed in through writeData into AAC-LC at 64 kbit/s and writes the encoded
 * frames to a MediaMuxer track. Producers call writeData on their own threads; getMediaFormat
 * hands out the encoder's output format, and drainEncoder then moves ready frames to the muxer
 * under a started track index. lock guards encoder between writeData and release(), so a release
 * during writing ends further input instead of using a released codec.
 */
package com.lemon.faceu.openglfilter.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.lemon.faceu.openglfilter.common.FilterConstants;
import com.lemon.faceu.sdk.utils.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(18)
public class AudioWriter implements AudioSink, EncoderDrainer {
    static final String TAG = "AudioWriter";

    static final String MIME_TYPE = "audio/mp4a-latm";

    MediaCodec encoder;
    final Object lock = new Object();
    /**
     * End time in microseconds of the last sample written to the muxer; a later sample stamped
     * earlier is moved up to it.
     */
    long lastPresentationUs = 0;
    /**
     * Computed as in AudioExtractor, e.g. 176 for 44100 Hz stereo; only drainEncoder uses it,
     * since writeData takes its own parameter of the same name.
     */
    int bytesPerMs;

    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public AudioWriter(int sampleRate, int channels ) throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        Log.d(TAG, "format: " + format);
        bytesPerMs = sampleRate / 1000 * channels * 2;
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
    }

    /**
     * Makes one dequeue of up to 50 ms and returns the format only when the result is
     * INFO_OUTPUT_FORMAT_CHANGED; every other result yields null, so the caller has to call again
     * until a format comes back.
     */
    public MediaFormat getMediaFormat(MediaMuxer muxer) {
        MediaFormat newFormat = null;
        int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 50000); // 50ms timeout
        if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (FilterConstants.RECORD_VERBOSE)
                Log.d(TAG, "no output available, spinning to await EOS");
        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // should happen before receiving buffers, and should only happen once
            newFormat = encoder.getOutputFormat();
            if (FilterConstants.RECORD_VERBOSE) Log.d(TAG, "encoder output format changed: " +
                    newFormat);
        } else if (encoderStatus < 0) {
            if (FilterConstants.RECORD_VERBOSE)
                Log.d(TAG, "unexcepted result from encode.dequueOutputBuffer");
        }
        if (FilterConstants.RECORD_VERBOSE)
            Log.d(TAG, "getMediaFormat: " + newFormat);
        return newFormat;
    }


    public AudioSink asDataSink() {
        return this;
    }

    /**
     * Taken under lock, so writeData cannot dequeue or queue on the codec while it is stopped;
     * after this writeData returns at once.
     */
    public void release() {
        Log.i(TAG, "AudioWriter releasing everything");
        synchronized (lock) {
            if (encoder != null) {
                encoder.stop();
                encoder.release();
                encoder = null;
            }
        }
    }

    /**
     * Takes encoded buffers until none is ready within 1 ms, writing each one that holds data to
     * the muxer, then returns without waiting for end of stream.
     */
    public void drainEncoder(MediaMuxer muxer, int trackIndex, boolean endOfStream) {
        final int TIMEOUT_USEC = 1000;
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        while (true) {
            if (FilterConstants.RECORD_VERBOSE) Log.d(TAG, "audio drainData");
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // getMediaFormat consumes the format change, so another one arriving here throws.
                throw new RuntimeException("format changed twice");
            } else if (encoderStatus < 0) {
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }
                // Codec config data is dropped by zeroing its size, so the buffer is released
                // without reaching the muxer.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    // -1 as the track index means the muxer track was never added, so data cannot
                    // be written.
                    if (-1 == trackIndex) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    // Limits the write to this buffer's valid bytes.
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    if (bufferInfo.presentationTimeUs < lastPresentationUs) {
                        bufferInfo.presentationTimeUs = lastPresentationUs;
                    }
                    if (FilterConstants.RECORD_VERBOSE)
                        Log.d(TAG, "writeSampleData to muxer, timeUs: " + bufferInfo.presentationTimeUs);
                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                    // Advances by the encoded size divided by bytesPerMs, rounded up to whole
                    // milliseconds: 300 bytes at 176 bytes per ms gives 2 ms, so the next sample
                    // may start no earlier than 2000 us later.
                    lastPresentationUs = bufferInfo.presentationTimeUs + (bufferInfo.size / bytesPerMs + ((bufferInfo.size % bytesPerMs) > 0 ? 1 : 0)) * 1000L;
                }
                // Released whether or not anything was written, so the encoder gets its buffer
                // back.
                encoder.releaseOutputBuffer(encoderStatus, false);
            }
        }
    }


    /**
     * Splits the data into chunks that fit an encoder input buffer, each a whole number of
     * milliseconds of audio, and stamps each at startTimeUs plus its offset in whole milliseconds.
     */
    public void writeData(byte[] data, int bytesRead, long startTimeUs, int bytesPerMs) {

        if (FilterConstants.RECORD_VERBOSE)
            Log.d(TAG, "writeData size: %d, presentationTimeUs: %d, bytePreMS: %d", bytesRead, startTimeUs, bytesPerMs);

        for (int i = 0; ; ) {
            if (FilterConstants.RECORD_VERBOSE)
                Log.d(TAG, "writeData");

            if (i >= bytesRead) {
                break;
            }

            ByteBuffer[] inputBuffers;
            int index;
            synchronized (lock) {
                // A released encoder ends the call, and the bytes not yet queued are dropped.
                if (encoder == null) {
                    if (FilterConstants.RECORD_VERBOSE)
                        Log.d(TAG, "Encoder is null, end looper");
                    return;
                }
                inputBuffers = encoder.getInputBuffers();
                // Waits at most 16 us; -1 means no input buffer is free, so the loop sleeps 16 ms
                // and tries again.
                index = encoder.dequeueInputBuffer(16);
            }
            if (-1 == index) {
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    Log.e(TAG, "wait more data, but interrupted");
                }
                continue;
            }

            // note position limit and capacity
            int byteMayRead = Math.min(data.length - i, inputBuffers[index].capacity());
            // Example: with bytesPerMs 64, buffer capacity 4096 and a fully read 10240-byte array,
            // chunks of 4096, 4096 and 2048 bytes are queued at startTimeUs, startTimeUs + 64000
            // and startTimeUs + 128000.
            int roundByteMayRead = byteMayRead / bytesPerMs * bytesPerMs;
            inputBuffers[index].position(0);
            inputBuffers[index].put(data, i, roundByteMayRead);

            synchronized (lock) {
                // may be released during put operation. check null
                if (encoder != null) {
                    encoder.queueInputBuffer(index, 0, roundByteMayRead, startTimeUs + 1000 * (i / bytesPerMs), 0);
                }
            }
            if (FilterConstants.RECORD_VERBOSE)
                Log.d(TAG, "write data, size: %d time: %d", roundByteMayRead, startTimeUs + 1000 * (i / bytesPerMs));

            i += roundByteMayRead;
        }
        if (FilterConstants.RECORD_VERBOSE)
            Log.d(TAG, "offset > size");
    }
}
