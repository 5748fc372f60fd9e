package com.lemon.faceu.openglfilter.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lemon.faceu.openglfilter.common.FilterConstants;
import com.lemon.faceu.sdk.utils.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * setDataSink should be called before play(); with no sink set, chunks are still decoded but then
 * dropped.
 */
@TargetApi(18)
public class AudioExtractor {
    static final String TAG = "Movie.AudioExtractor";
    Context mContext;
    String sourcePath;

    int sampleRate;
    int channelCount;
    /**
     * Set in the constructor from the track format; bytesPerMs assumes 2 bytes per sample, so
     * 44100 Hz stereo gives 44100/1000 = 44 (the fraction is dropped) × 2 × 2 = 176.
     */
    int bytesPerMs;

    /**
     * One instance is reused for every output dequeue, and decodeLoop may overwrite its
     * presentationTimeUs before passing it on.
     */
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Replaced only when a chunk is larger than it and kept between chunks, so only the first
     * bufferInfo.size bytes passed to the sink are valid.
     */
    byte[] pcmBuffer;
    AudioSink dataSink;
    /**
     * End time in microseconds of the last chunk given to the sink; a later chunk stamped earlier
     * is moved up to this value, so sink timestamps never go backward.
     */
    long lastPresentationUs = 0;
    /**
     * Volatile because requestStop() sets it from another thread while decodeLoop reads it on
     * every pass.
     */
    volatile boolean stopRequested;

    public interface OnFinishListener {
        void onFinished();
    }

    /**
     * execute() starts run() on a thread named "Movie Player", requestStop() forwards to the
     * extractor, and awaitFinished() blocks until run() has ended.
     */
    public static class MoviePlayer implements Runnable {
        private final Object lock = new Object();

        private AudioExtractor extractor;
        private Thread thread;
        private OnFinishListener listener;

        /**
         * Guarded by lock; set only in run()'s finally block.
         */
        private boolean finished = false;

        private static final int MSG_FINISHED = 0;

        private PlayerHandler handler;

        public MoviePlayer(AudioExtractor extractor, OnFinishListener listener) {
            this.extractor = extractor;
            this.listener = listener;
            // Bound to the main looper, so onFinished() runs on the main thread whichever thread
            // builds or runs the player.
            handler = new PlayerHandler(Looper.getMainLooper());
        }

        public void execute() {
            thread = new Thread(this, "Movie Player");
            thread.start();
        }

        public void requestStop() {
            extractor.requestStop();
        }

        /**
         * Interruptions are swallowed and the wait resumes, so this returns only once run() has
         * set finished.
         */
        public void awaitFinished() {
            synchronized (lock) {
                while (!finished) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ie) {

                    }
                }
            }
        }

        @Override
        public void run() {
            // The finally block runs whether play() returns, stops early or throws, so waiters are
            // woken and the listener is notified in every case; an IOException is rethrown
            // unchecked only after that.
            try {
                extractor.play();
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            } finally {
                synchronized (lock) {
                    finished = true;
                    lock.notifyAll();
                }

                // The listener travels in message.obj, so the static handler keeps no reference to
                // the player.
                handler.sendMessage(handler.obtainMessage(MSG_FINISHED, listener));
            }
        }

        private static class PlayerHandler extends Handler {

            public PlayerHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message message) {
                int what = message.what;

                switch (what) {
                    case MSG_FINISHED:
                        OnFinishListener listener = (OnFinishListener) message.obj;
                        listener.onFinished();
                        break;
                    // MSG_FINISHED is the only message posted; any other value throws on the main
                    // thread.
                    default:
                        throw new RuntimeException("Unknown msg " + what);
                }
            }

        }
    }

    /**
     * Opens the source only to read its format; the extractor and asset descriptor are released in
     * finally even when opening or the track lookup throws, and play() must open the source again.
     */
    public AudioExtractor(Context context, String sourcePath) throws IOException {
        mContext = context;
        this.sourcePath = sourcePath;

        MediaExtractor extractor = null;
        AssetFileDescriptor assetFd = null;
        try {
            extractor = new MediaExtractor();
            if (sourcePath.startsWith("assets://")) {
                assetFd = mContext.getAssets().openFd(sourcePath.substring("assets://".length()));
                // A declared length below zero means the asset's length is unknown, so the whole
                // descriptor is passed; otherwise only the asset's slice of the file, from its
                // start offset, is read.
                if (assetFd.getDeclaredLength() < 0) {
                    extractor.setDataSource(assetFd.getFileDescriptor());
                } else {
                    extractor.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getDeclaredLength());
                }
            } else {
                extractor.setDataSource(sourcePath);
            }

            int trackIndex = findAudioTrack(extractor);
            // A source with no track whose MIME type starts with audio/ fails here with an
            // unchecked exception.
            if (trackIndex < 0) {
                throw new RuntimeException("No video track found in " + this.sourcePath);
            }
            extractor.selectTrack(trackIndex);
            Log.d(TAG, "init MediaExtractor");
            MediaFormat format = extractor.getTrackFormat(trackIndex);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            bytesPerMs = sampleRate / 1000 * channelCount * 2;
        } finally {
            if (extractor != null) {
                extractor.release();
                Log.d(TAG, "release MediaExtractor");
            }
            if (assetFd != null) {
                assetFd.close();
            }
        }
    }

    public int getBytesPerMs() {
        return bytesPerMs;
    }

    public void setDataSink(AudioSink dataSink) {
        this.dataSink = dataSink;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void requestStop() {
        stopRequested = true;
    }

    /**
     * Blocks the caller until decoding ends or a stop is requested. Codec, extractor and asset
     * descriptor are released in finally, the codec first, even if setup or decoding throws.
     */
    public void play() throws IOException {
        MediaExtractor extractor = null;
        MediaCodec codec = null;
        AssetFileDescriptor assetFd = null;

        try {
            extractor = new MediaExtractor();
            if (sourcePath.startsWith("assets://")) {
                assetFd = mContext.getAssets().openFd(sourcePath.substring("assets://".length()));
                if (assetFd.getDeclaredLength() < 0) {
                    extractor.setDataSource(assetFd.getFileDescriptor());
                } else {
                    extractor.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getDeclaredLength());
                }
            } else {
                extractor.setDataSource(sourcePath);
            }

            int trackIndex = findAudioTrack(extractor);
            if (trackIndex < 0) {
                throw new RuntimeException("No video track found in " + sourcePath);
            }
            extractor.selectTrack(trackIndex);
            Log.d(TAG, "init MediaExtractor");
            MediaFormat format = extractor.getTrackFormat(trackIndex);

            String mime = format.getString(MediaFormat.KEY_MIME);
            codec = MediaCodec.createDecoderByType(mime);
            // No surface is given, so decoded PCM stays in the codec's ByteBuffers for decodeLoop
            // to copy out.
            codec.configure(format, null, null, 0);
            codec.start();
            Log.d(TAG, "init MediaCodec");
            decodeLoop(extractor, trackIndex, codec);
        } finally {
            if (codec != null) {
                codec.stop();
                codec.release();
                Log.d(TAG, "release MediaCodec");
            }
            if (extractor != null) {
                extractor.release();
                Log.d(TAG, "release MediaExtractor");
            }
            if (assetFd != null) {
                assetFd.close();
            }
        }
    }

    /**
     * Returns the index of the first audio/ track, or -1 when there is none.
     */
    static int findAudioTrack(MediaExtractor extractor) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                if (FilterConstants.RECORD_VERBOSE) {
	                Log.d(TAG, "Extractor selected track " + i + " (" + mime + "): " + format);
                }
                return i;
            }
        }

        return -1;
    }

    /**
     * Each pass feeds at most one compressed sample and takes at most one decoded buffer, waiting
     * up to 10 ms for each, until the decoder flags end of stream on an output buffer.
     */
    private void decodeLoop(MediaExtractor extractor, int trackIndex, MediaCodec decoder) {
        final int TIMEOUT_USEC = 10000;
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        int inputChunk = 0;
        boolean outputDone = false;
        boolean inputDone = false;
        // -1 before any input, then the time the first input buffer was obtained, then 0 once the
        // startup lag has been logged, so the lag is logged only once.
        long firstInputTimeNsec = -1;
        while (!outputDone) {
            if (FilterConstants.RECORD_VERBOSE)
                Log.d(TAG, "loop");

            // Checked at the top of every pass; returning here leaves play()'s finally block to
            // stop and release the codec.
            if (stopRequested) {
                Log.d(TAG, "Stop requested");
                return;
            }

            if (!inputDone) {
                int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputBufIndex >= 0) {
                    if (firstInputTimeNsec == -1) {
                        firstInputTimeNsec = System.nanoTime();
                    }
                    int chunkSize = extractor.readSampleData(decoderInputBuffers[inputBufIndex], 0);
                    // A negative size means the extractor has no samples left: an empty
                    // end-of-stream buffer is queued and input stops, while output keeps being
                    // drained until the flag comes back.
                    if (chunkSize < 0) {
                        decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                        if (FilterConstants.RECORD_VERBOSE) Log.d(TAG, "sent input EOS");
                    } else {
                        if (extractor.getSampleTrackIndex() != trackIndex) {
                            Log.w(TAG, "WEIRD: got sample from track " +
                                    extractor.getSampleTrackIndex() + ", expected " + trackIndex);
                        }
                        long presentationTimeUs = extractor.getSampleTime();

                        decoder.queueInputBuffer(inputBufIndex, 0, chunkSize,
                                presentationTimeUs, 0);
                        if (FilterConstants.RECORD_VERBOSE)
                            Log.d(TAG, "submitted frame " + inputChunk + " to dec, size=" +
                                    chunkSize);
                        inputChunk ++;
                        extractor.advance();
                    }
                } else {
                    if (FilterConstants.RECORD_VERBOSE) Log.d(TAG, "input buffer not available");
                }
            }

            // Fetched again on every pass, so INFO_OUTPUT_BUFFERS_CHANGED needs only a log line.
            ByteBuffer[] buffers = decoder.getOutputBuffers();
            int decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (FilterConstants.RECORD_VERBOSE) Log.d(TAG, "no output from decoder available");
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                if (FilterConstants.RECORD_VERBOSE) Log.d(TAG, "decoder output buffers changed");
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The new format is only logged; sampleRate, channelCount and bytesPerMs keep
                // their constructor values.
                MediaFormat newFormat = decoder.getOutputFormat();
                if (FilterConstants.RECORD_VERBOSE) Log.d(TAG, "decoder output format changed: " + newFormat);
            } else if (decoderStatus < 0) {
                throw new RuntimeException(
                        "unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
            } else {
                if (firstInputTimeNsec != 0) {
                    long nowNsec = System.nanoTime();
                    Log.d(TAG, "startup lag " + ((nowNsec - firstInputTimeNsec) / 1000000.0) + " ms");
                    firstInputTimeNsec = 0;
                }
                if (FilterConstants.RECORD_VERBOSE)
                    Log.d(TAG, "surface decoder given buffer " + decoderStatus +
                            " (size=" + bufferInfo.size + ")");
                // The end-of-stream buffer can still carry data, so it is written below before the
                // loop exits.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (FilterConstants.RECORD_VERBOSE) Log.d(TAG, "output EOS");
                    outputDone = true;
                }

                boolean doRender = (bufferInfo.size != 0);

                // Empty buffers, and every buffer when no sink is set, are just released.
                if (dataSink != null && bufferInfo.size != 0) {
                    if (pcmBuffer ==null || pcmBuffer.length < bufferInfo.size) {
                        pcmBuffer = new byte[bufferInfo.size];
                    }
                    buffers[decoderStatus].get(pcmBuffer, 0, bufferInfo.size);
                    // Example: if the previous chunk ended at 24000 us and this one is stamped
                    // 23500 us, it is passed to the sink as 24000 us.
                    if (bufferInfo.presentationTimeUs < lastPresentationUs) {
                        bufferInfo.presentationTimeUs = lastPresentationUs;
                    }
                    dataSink.writeData(pcmBuffer, bufferInfo.size, bufferInfo.presentationTimeUs, bytesPerMs);
                    if (FilterConstants.RECORD_VERBOSE)
                        Log.d(TAG, "writeData, presentationTimeUs: " + bufferInfo.presentationTimeUs);
                    // The chunk length is rounded up to whole milliseconds: with 176 bytes per ms,
                    // a 4096-byte chunk is 23 ms remainder 48, so 24 ms, and the next chunk may
                    // start no earlier than 24000 us later.
                    lastPresentationUs = bufferInfo.presentationTimeUs + (bufferInfo.size / bytesPerMs + ((bufferInfo.size % bytesPerMs) > 0 ? 1 : 0)) * 1000L;
                }

                // Each output buffer has to go back to the decoder, or it runs out of output
                // buffers.
                decoder.releaseOutputBuffer(decoderStatus, doRender);
            }
        }
    }

}
