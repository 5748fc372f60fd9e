/*
 * Captures microphone PCM, passes it through the app's optional audio filter, encodes it to AAC
 * with MediaCodec and hands each packet to an RtmpPublisher. Calls go prepare, start, stop,
 * release: prepare creates the codec, and start configures it, opens the microphone and launches
 * the ulive-audio thread. stop ends that thread before tearing anything down. running is volatile
 * because the caller's thread clears it while the encode thread polls it, and the filter holder is
 * shared the same way, since setFilter can run while encoding is under way.
 */
package com.selvalio.ulive.av;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.filter.UAudioCPUFilter;
import com.selvalio.ulive.packets.rtmp.RtmpPublisher;

import java.io.IOException;
import java.nio.ByteBuffer;

/** The microphone, the app's audio filter, and AAC encoding through MediaCodec. */
public final class AudioEncoder {
    static final String TAG = "AudioEncoder";
    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;

    final AVOptions config;
    final FilterHolder<UAudioCPUFilter> softAudioCore = new FilterHolder<>();
    private MediaCodec codec;
    private AudioRecord record;
    private Thread thread;
    private volatile boolean running;

    AudioEncoder(AVOptions options) {
        this.config = options;
    }

    /** Fails when the microphone's settings are refused or no AAC encoder is there. */
    boolean prepare() {
        // A negative minimum buffer size is how AudioRecord rejects a sample rate, channel layout
        // or encoding it cannot record.
        if (AudioRecord.getMinBufferSize(config.audioRecordSampleRate, config.audioChannelConfig, config.audioEncoding) <= 0) {
            L.e(TAG, "audio record settings not supported.");
            return false;
        }
        try {
            codec = MediaCodec.createEncoderByType(MIME);
        } catch (IOException | IllegalArgumentException e) {
            L.e(TAG, "no AAC encoder: " + e);
            return false;
        }
        return true;
    }

    boolean start(final RtmpPublisher output) {
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MIME, config.audioSampleRate, config.audioChannels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            // The profile's bitrate is in kbps, so the default of 64 becomes 64000 bit/s here.
            format.setInteger(MediaFormat.KEY_BIT_RATE, config.audioBitrate * 1000);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, config.audioBufferSize);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            int minSize = AudioRecord.getMinBufferSize(config.audioRecordSampleRate, config.audioChannelConfig, config.audioEncoding);
            // The recorder buffer is the larger of the platform minimum and room for
            // audioBufferQueueNum buffers; with 4096-byte buffers and 4 of them that is 16384
            // bytes, unless the minimum is larger.
            record = new AudioRecord(config.audioSource, config.audioRecordSampleRate, config.audioChannelConfig,
                    config.audioEncoding, Math.max(minSize, config.audioBufferSize * config.audioBufferQueueNum));
            record.startRecording();
        } catch (RuntimeException e) {
            L.e(TAG, "audio start failed: " + e);
            return false;
        }
        // Set before the thread starts so its loop runs from the very first check.
        running = true;
        thread = new Thread(() -> encode(output), "ulive-audio");
        thread.start();
        return true;
    }

    private void encode(RtmpPublisher output) {
        byte[] pcm = new byte[config.audioFrameBytes];
        // Timestamps are microseconds since this loop began, taken from the monotonic nanosecond
        // clock.
        long startNs = System.nanoTime();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (running) {
            int size = record.read(pcm, 0, pcm.length);
            if (size < 0) {
                L.e(TAG, "audio record read failed: " + size);
                break;
            }
            // The filter is taken and given back around each frame, with the release in finally so
            // a throwing filter still returns it; the filter edits pcm in place before encoding.
            UAudioCPUFilter filter = softAudioCore.acquireFilter();
            try {
                if (filter != null) {
                    filter.onFrame(pcm, size);
                }
            } finally {
                softAudioCore.releaseFilter();
            }
            // Waits up to 10 ms for an input buffer; if none frees up in that time, this frame is
            // not queued.
            int input = codec.dequeueInputBuffer(10000);
            if (input >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(input);
                buffer.clear();
                buffer.put(pcm, 0, size);
                codec.queueInputBuffer(input, 0, size, (System.nanoTime() - startNs) / 1000, 0);
            }
            // Drains every ready output without waiting, until the codec reports none left; other
            // negative codes, such as buffers changed, are skipped.
            for (int index = codec.dequeueOutputBuffer(info, 0); index != MediaCodec.INFO_TRY_AGAIN_LATER; index = codec.dequeueOutputBuffer(info, 0)) {
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // On a format change the codec's csd-0 config is sent first, flagged as config
                    // with a time of 0.
                    ByteBuffer csd = codec.getOutputFormat().getByteBuffer("csd-0");
                    if (csd != null) {
                        byte[] config = new byte[csd.remaining()];
                        csd.get(config);
                        output.sendAudio(config, 0, true);
                    }
                } else if (index >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    // The packet is copied out because releaseOutputBuffer hands the buffer back
                    // to the codec for reuse; the timestamp goes out in milliseconds.
                    byte[] data = new byte[info.size];
                    buffer.position(info.offset);
                    buffer.get(data);
                    output.sendAudio(data, info.presentationTimeUs / 1000, (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0);
                    codec.releaseOutputBuffer(index, false);
                }
            }
        }
    }

    void stop() {
        if (!running) {
            return;
        }
        // Cleared before the join, so the loop ends after its current pass; only then are the
        // recorder and codec stopped, so the thread never reads from a stopped recorder, and a
        // second call returns at once.
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then carries on with the teardown.
            Thread.currentThread().interrupt();
        }
        record.stop();
        record.release();
        record = null;
        codec.stop();
    }

    void release() {
        stop();
        // The null check covers a release after prepare failed or after an earlier release.
        if (codec != null) {
            codec.release();
            codec = null;
        }
    }

    void setFilter(UAudioCPUFilter filter) {
        softAudioCore.setFilter(filter);
    }

    void releaseFilter() {
        softAudioCore.releaseFilter();
    }
}
