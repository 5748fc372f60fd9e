/*
 * Decodes several audio files and sums their 16-bit samples into one stream for a sink. Each
 * input's decoder writes through a MixerInput into its own fixed-size buffer. Once every buffer is
 * full, the caller that completed the set mixes them, writes the result with a running timestamp
 * and wakes the writers waiting for space. A single-permit semaphore serializes all buffer access,
 * and the lock object is used only to sleep and wake writers. Input 0 defines both the format and
 * the end: when it finishes, the mixer stops itself and reports completion.
 */
package com.lemon.faceu.openglfilter.video;

import com.lemon.faceu.openglfilter.common.FilterConstants;
import com.lemon.faceu.openglfilter.common.FilterCore;
import com.lemon.faceu.sdk.utils.Log;

import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * 多路音频混音器
 */
public class MultiAudioMixer {
    final static String TAG = "MultiAudioMixer";

    AudioExtractor.MoviePlayer[] decoders; //音频解码器
    String[] inputPaths; //多路音频输入文件名
    AudioBuffer[] buffers; //各路音频缓冲区
    byte[] mixBuffer; //混音缓冲区，用于混音操作暂时性保存

    int bytesPerMs; //每毫秒长度，用于时间戳转换

    int sampleRate; //采样率

    int channelCount; //声道数

    final Object lock = new Object();

    /**
     * Whoever holds the one permit owns every buffer, the finished flags and the timestamp.
     */
    final Semaphore semaphore = new Semaphore(1);

    /**
     * Stays -1 until input 0 delivers its first data, whose timestamp then seeds the output
     * timeline.
     */
    long presentationTimeUs = -1; //音频播放时间戳

    AudioSink sink; //音频数据消费者

    /**
     * Tracked per input; a finished input is refilled with silence after each mix so it never
     * holds the others back.
     */
    boolean[] finished;
    boolean muteFirstTrack = false;

    MixerListener listener;

    /**
     * 多路音频混音构造函数
     * @param inputPaths    多路音频文件输入地址
     * @param muteFirstTrack 是否静音第0路音频
     * @param listener 音频混合结束监听器
     * @throws IOException
     */
    public MultiAudioMixer(String[] inputPaths, boolean muteFirstTrack, MixerListener listener) throws IOException {
        this.inputPaths = inputPaths;
        this.listener = listener;
        this.muteFirstTrack = muteFirstTrack;

        decoders = new AudioExtractor.MoviePlayer[this.inputPaths.length];
        buffers = new AudioBuffer[this.inputPaths.length];
        finished = new boolean[this.inputPaths.length];
        int bufferLen = 0;

        for (int i = 0; i < this.inputPaths.length; ++i) {
            MixerInput input = new MixerInput(i);
            AudioExtractor decoder = new AudioExtractor(FilterCore.getContext(), this.inputPaths[i]);
            decoder.setDataSink(input);
            if (i == 0) {
                bytesPerMs = decoder.getBytesPerMs();
                sampleRate = decoder.getSampleRate();
                channelCount = decoder.getChannelCount();
                // bufferLen is set only for input 0, so every buffer and mixBuffer hold 20 ms of
                // the first input's audio. The other inputs' formats are not read, so they are
                // mixed as if they matched it.
                bufferLen = decoder.getBytesPerMs() * 20;
            }

            decoders[i] = new AudioExtractor.MoviePlayer(decoder, input);
            buffers[i] = new AudioBuffer();
            byte[] buffer = new byte[bufferLen];
            for (int j = 0; j < bufferLen; ++j) {
                buffer[j] = 0;
            }
            buffers[i].buffer = buffer;
            buffers[i].filledBytes = 0;

            finished[i] = false;
        }
        mixBuffer = new byte[bufferLen];

        if (FilterConstants.RECORD_VERBOSE) {
            Log.i(TAG, "byteCntPreMs: %d, sampleRate: %d, channelCnt: %d", bytesPerMs, sampleRate, channelCount);
        }
    }

    /**
     * 混音输出设定
     * @param sink
     */
    public void setSink(AudioSink sink) {
        this.sink = sink;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    /**
     * 触发开始
     */
    public void start() {
        for (int i = 0; i < decoders.length; ++i) {
            // Decoded data arrives later through each input's MixerInput callbacks.
            decoders[i].execute();
        }
    }

    volatile boolean stopRequested = false;

    /**
     * 触发结束
     */
    public void requestStop() {
        // The flag is set before notifying, so a writer woken here sees it and leaves its copy
        // loop.
        stopRequested = true;
        synchronized (lock) {
            lock.notifyAll();
        }

        if (decoders != null) {
            for (int i = 0; i < decoders.length; ++i) {
                decoders[i].requestStop();
            }
        }
    }

    /**
     * 等待所有解码任务完成
     */
    public void release() {
        // This only waits for each decoder to finish; stopping them is left to requestStop(),
        // which the composer calls just before.
        if (decoders != null) {
            for (int i = 0; i < decoders.length; ++i) {
                decoders[i].awaitFinished();
            }
        }
    }

    /**
     * 尝试混合并写入数据
     */
    void mixAndWrite() {
        // Mixing happens only when every input has a full buffer; otherwise the caller keeps
        // collecting.
        for (int i = 0; i < buffers.length; ++i) {
            if (buffers[i].filledBytes < buffers[i].buffer.length ) {
                return;
            }
        }

        if (FilterConstants.RECORD_VERBOSE) {
            Log.d(TAG, "tryWriteData");
        }

        // Samples are 16-bit little-endian, with the low byte at i and the high byte at i + 1.
        // Signed samples are added and clamped, so 20000 + 15000 = 35000 becomes 32767 and -20000
        // + -15000 becomes -32768.
        for (int i = 0; i < mixBuffer.length; i += 2) {
            int sum = 0;
            for (int j = 0; j < buffers.length; ++j) {
                // The high byte keeps its sign when widened and the low byte is masked to 0-255,
                // so bytes 0xFF, 0x7F decode to 32767.
                short value = buffers[j].buffer[i + 1];
                sum += (short) ((value << 8) | (buffers[j].buffer[i] & 0xFF));
            }

            if (sum > 32767) {
                sum = 32767;
            } else if(sum < -32768) {
                sum = -32768;
            }

            // The clamped sum is written back in the same little-endian order.
            mixBuffer[i + 1] = (byte) ((sum & 0xFF00) >> 8);
            mixBuffer[i] = (byte) (sum & 0xFF);
        }

        sink.writeData(mixBuffer, mixBuffer.length, presentationTimeUs, bytesPerMs);
        if (FilterConstants.RECORD_VERBOSE) {
            Log.d(TAG, "write data: %d, presentationTimeUs: %d", mixBuffer.length, presentationTimeUs);
        }

        // The length converts to whole ms and then to microseconds: 1280 bytes at 64 bytes per ms
        // advances 20 ms, or 20000 us.
        presentationTimeUs += mixBuffer.length / bytesPerMs * 1000;

        // Input 0 decides the length: once it has finished, the mix stops here and the listener is
        // told, whether or not other inputs still have data.
        if (finished[0]) {
            buffers[0].filledBytes = 0;
            requestStop();
            listener.onMixFinished();
        } else {
            // Finished inputs stay full of silence, so the next mix waits only on inputs still
            // decoding; the rest are emptied for refill.
            for (int k = 0; k < buffers.length; ++k) {
                if (finished[k]) {
                    byte[] buffer = buffers[k].buffer;
                    for (int i = 0; i < buffer.length; ++i) {
                        buffer[i] = 0;
                    }

                    buffers[k].filledBytes = buffer.length;
                } else {
                    buffers[k].filledBytes = 0;
                }
            }

            // Wakes writers blocked on a full buffer; the stop branch needs no notify here because
            // requestStop() already does it.
            synchronized (lock) {
                lock.notifyAll();
            }

            if (FilterConstants.RECORD_VERBOSE) {
                Log.i(TAG, "notifyAll");
            }
        }
    }

    /**
     * Per-input adapter: the decoder sees it as its sink and finish listener, and it writes into
     * the buffer at its index.
     */
    class MixerInput implements AudioExtractor.OnFinishListener, AudioSink {
        public MixerInput(int index) {
            this.index = index;
        }

        int index;

        @Override
        public void writeData(byte[] data, int filledLen, long presentationTimeUs, int bytesPreMs) {
            if (FilterConstants.RECORD_VERBOSE) {
                Log.d(TAG, "writeData, size: %d, presentationTimeUs: %d, bytePreMS: %d", filledLen, presentationTimeUs, bytesPreMs);
            }

            int copyed = 0;
            // Only input 0's first timestamp is used; the other inputs' timestamps are ignored.
            if (index == 0 && MultiAudioMixer.this.presentationTimeUs == -1) {
                MultiAudioMixer.this.presentationTimeUs = presentationTimeUs;
            }

            // Copies in chunks as buffer space frees up, and drops the remaining data once a stop
            // is requested.
            while (copyed < filledLen && !stopRequested) {
                try {
                    semaphore.acquire();
                    if (FilterConstants.RECORD_VERBOSE) {
                        Log.d(TAG, "acquire semaphore");
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "acquire operator interrupted", e);
                }
                AudioBuffer buffer = buffers[index];

                // A full buffer means the others have not caught up, so this input waits for the
                // next mix to empty it.
                if (buffer.filledBytes >= buffer.buffer.length) {
                    if (FilterConstants.RECORD_VERBOSE) {
                        Log.d(TAG, "try enter wait state");
                    }
                    // The permit is released while holding lock, and the notifier must take lock
                    // to notify, so no wake-up can be lost before wait(); a stop requested before
                    // this point is seen here instead.
                    synchronized (lock) {
                        try {
                            if (FilterConstants.RECORD_VERBOSE) {
                                Log.i(TAG, "enter wait state");
                            }
                            semaphore.release();
                            if (!stopRequested) {
                                lock.wait();
                            }
                        } catch (InterruptedException e) {
                            Log.e(TAG, "interrupt exception on wait");
                        }
                    }
                    // The permit is taken again because the end of the loop releases it in both
                    // branches.
                    try {
                        semaphore.acquire();
                    } catch (InterruptedException e) {
                        Log.e(TAG, "acquire operator interrupted", e);
                    }
                } else {
                    // Copies at most the free space: 3000 bytes into a 1280-byte buffer holding
                    // 1000 copies 280, and the loop continues with the rest.
                    int newCopyCnt = Math.min(filledLen - copyed, buffer.buffer.length - buffer.filledBytes);
                    if (FilterConstants.RECORD_VERBOSE) {
                        Log.i(TAG, "copy data, size: " + newCopyCnt);
                    }
                    if (newCopyCnt > 0) {
                        // With muteFirstTrack, input 0's bytes are counted but never copied, so
                        // its buffer keeps zeros and adds silence while still pacing the mix.
                        if (index != 0 || !muteFirstTrack) {
                            System.arraycopy(data, copyed, buffer.buffer, buffer.filledBytes, newCopyCnt);
                        }
                        copyed += newCopyCnt;
                        buffer.filledBytes += newCopyCnt;
                    }

                    // Mixing is tried after every copy, so the input that completes the set does
                    // the mix.
                    mixAndWrite();
                }

                semaphore.release();
                if (FilterConstants.RECORD_VERBOSE) {
                    Log.d(TAG, "release semaphore");
                }
            }
        }

        @Override
        public void onFinished() {
            if (FilterConstants.RECORD_VERBOSE) {
                Log.i(TAG, "audio stoped, index: " + index);
            }

            // Taking the permit keeps marking finished and padding from interleaving with a copy
            // or a mix.
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                Log.e(TAG, "acquire operator interrupted", e);
            }

            finished[index] = true;

            AudioBuffer buffer = buffers[index];
            // The unfilled tail is zero-padded and the buffer marked full, so the last partial
            // chunk still gets mixed.
            for (int i = buffer.filledBytes; i < buffer.buffer.length; ++i) {
                buffer.buffer[i] = 0;
            }
            buffer.filledBytes = buffer.buffer.length;

            mixAndWrite();
            semaphore.release();
        }
    }

    static class AudioBuffer {
        public AudioBuffer() {

        }

        public byte[] buffer = null;
        public int filledBytes = 0;
    }

    public interface MixerListener{
        void onMixFinished();
    }
}
