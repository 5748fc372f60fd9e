/*
 * Decodes one file's video track into a MediaCodec that renders onto a caller-supplied Surface,
 * pacing each frame against a PipeSyncHelper so the renderer reading that Surface takes frames one
 * at a time. The constructor opens the track, setOutputSurface creates the decoder, and
 * MoviePlayer runs play on its own thread and reports the end through a PlaybackListener. Before
 * each frame is rendered, its presentation time goes into renderedTimestamps, which VideoEncoder
 * polls to stamp its output. A ready latch is counted down when play starts, and a volatile flag
 * lets another thread end playback early.
 */
package com.lemon.faceu.openglfilter.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.lemon.faceu.sdk.utils.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes a file's video track onto a Surface, one frame at a time with the renderer that reads
 * it, and keeps the times of the frames rendered for the encoder.
 */
@TargetApi(18)
public class VideoExtractor {
    static final String TAG = "Movie.VideoExtractor";

    final File sourceFile;
    /**
     * Counted down once at the start of play, so other threads can wait until playback has begun.
     */
    final CountDownLatch readyLatch;
    /**
     * Written by the playback thread and polled by VideoEncoder; the concurrent queue lets the two
     * run on different threads.
     */
    final Queue<Long> renderedTimestamps = new ConcurrentLinkedQueue<>();
    MediaExtractor extractor;
    int trackIndex;
    MediaFormat format;
    MediaCodec decoder;
    /**
     * Must be set before play runs, because play calls it for every rendered frame and once more
     * at the end.
     */
    PipeSyncHelper writer;
    /**
     * Volatile because requestStop sets it from another thread, and the decode loop reads it on
     * every pass.
     */
    volatile boolean stopRequested;

    public interface PlaybackListener {
        void onPlaybackStopped();
    }

    /** Opens the file's video track; fails on a file without one. */
    public VideoExtractor(File sourceFile, CountDownLatch readyLatch) throws IOException {
        this.sourceFile = sourceFile;
        this.readyLatch = readyLatch;
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(sourceFile.toString());
            trackIndex = -1;
            // Picks the first track whose MIME type starts with "video/", and the loop stops as
            // soon as one is found.
            for (int i = 0; i < extractor.getTrackCount() && trackIndex < 0; i++) {
                if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    trackIndex = i;
                }
            }
            if (trackIndex < 0) {
                throw new IOException("No video track found in " + sourceFile);
            }
        } catch (IOException | RuntimeException e) {
            // The extractor is released on any failure here, and runtime errors are rewrapped, so
            // callers only handle IOException.
            extractor.release();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        // Selecting the track makes readSampleData return samples from this track only.
        extractor.selectTrack(trackIndex);
        format = extractor.getTrackFormat(trackIndex);
    }

    public int getVideoWidth() {
        return format.getInteger(MediaFormat.KEY_WIDTH);
    }

    public int getVideoHeight() {
        return format.getInteger(MediaFormat.KEY_HEIGHT);
    }

    public int getFrameRate() {
        // Falls back to 30 when the container does not give a frame rate.
        return format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
    }

    public void setWriter(PipeSyncHelper writer) {
        this.writer = writer;
    }

    /** Sets the decoder up to draw onto the surface. */
    public void setOutputSurface(Surface surface) {
        // Must run before play; if the decoder cannot be created, it stays null and play returns
        // right after counting down the latch.
        try {
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, surface, null, 0);
            decoder.start();
        } catch (IOException e) {
            Log.e(TAG, "decoder setup failed", e);
            decoder = null;
        }
    }

    /**
     * Decodes until the end of the track or a stop request; each frame waits for the renderer. The
     * ready latch is counted down as playback begins: everything it needs is set up by then.
     */
    void play() {
        // Counted down before the null check, so waiters are released even when there is no
        // decoder.
        readyLatch.countDown();
        if (decoder == null) {
            return;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        boolean outputDone = false;
        // Each pass feeds at most one input sample and takes at most one output buffer, both with
        // 10 ms timeouts, until end of stream or a stop request.
        while (!outputDone && !stopRequested) {
            if (!inputDone) {
                int index = decoder.dequeueInputBuffer(10000);
                if (index >= 0) {
                    ByteBuffer buffer = decoder.getInputBuffer(index);
                    int size = extractor.readSampleData(buffer, 0);
                    if (size < 0) {
                        // When the extractor has no samples left (size < 0), an empty
                        // END_OF_STREAM buffer is queued so the decoder flushes its remaining
                        // frames.
                        decoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            int status = decoder.dequeueOutputBuffer(info, 10000);
            if (status >= 0) {
                // The END_OF_STREAM buffer usually has size 0, so it ends the loop without being
                // rendered.
                outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                boolean render = info.size != 0;
                if (render) {
                    writer.waitForWrite();
                    // The timestamp is queued before the frame reaches the Surface, so the encoder
                    // finds it when the matching output appears.
                    renderedTimestamps.add(info.presentationTimeUs);
                }
                // Passing render true sends the frame to the Surface, and false drops an empty
                // buffer; in both cases the buffer returns to the decoder.
                decoder.releaseOutputBuffer(status, render);
                if (render) {
                    writer.signalRead();
                }
            }
        }
        // Waits on the writer once more before the decoder and extractor are released, including
        // when playback ended because of a stop request.
        writer.waitForWrite();
        decoder.stop();
        decoder.release();
        extractor.release();
    }

    /** Runs the extractor's playback on its own thread and tells the listener when it ends. */
    public static class MoviePlayer implements Runnable {
        /**
         * Guards started and finished, which execute, awaitFinished and run share across threads.
         */
        private final Object lock = new Object();
        private final VideoExtractor extractor;
        private final PlaybackListener listener;
        private boolean started;
        private boolean finished;

        public MoviePlayer(VideoExtractor extractor, PlaybackListener listener) {
            this.extractor = extractor;
            this.listener = listener;
        }

        public void execute() {
            synchronized (lock) {
                // started is set before the thread starts, so an awaitFinished call made right
                // after execute blocks instead of returning at once.
                started = true;
            }
            new Thread(this, "Video Player").start();
        }

        public void requestStop() {
            // Only sets the flag; playback ends at the next pass of the decode loop, and
            // awaitFinished can wait for it.
            extractor.stopRequested = true;
        }

        /** Waits until playback has ended; a player never executed has nothing to wait for. */
        public void awaitFinished() {
            synchronized (lock) {
                // The loop re-checks after every wake-up, and interrupts are swallowed, so the
                // wait ends only once run has marked the player finished.
                while (started && !finished) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }

        @Override
        public void run() {
            try {
                extractor.play();
            } finally {
                synchronized (lock) {
                    // Set in finally so waiters are released even if play throws; the listener is
                    // notified after the waiters.
                    finished = true;
                    lock.notifyAll();
                }
                listener.onPlaybackStopped();
            }
        }
    }
}
