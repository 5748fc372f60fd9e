/*
 * Muxes the output of several encoders into one MPEG-4 file on a background thread. The thread
 * first polls each registered writer until it yields a format and adds that format as a track. It
 * then starts the muxer and repeatedly drains every writer until release() clears the flag,
 * finishing with a last drain and releasing the writers. release() joins that thread before
 * stopping and freeing the muxer, and addWriter() is rejected once writing.
 */
package com.lemon.faceu.openglfilter.video;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.lemon.faceu.openglfilter.common.FilterConstants;
import com.lemon.faceu.sdk.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@TargetApi(18)
public class MovieWriter {
    static final String TAG = "Movie.MovieWriter";

    MediaMuxer muxer;
    Thread writeThread;
    volatile boolean writing = false;
    List<WriteTrack> writeTracks;
    WriteListener listener;

    static class WriteTrack {
        EncoderDrainer writer;
        /**
         * Stays -1 until the muxer accepts this writer's format; a -1 track is skipped in the last
         * drain.
         */
        int trackIndex;

        public WriteTrack(EncoderDrainer writer) {
            this.writer = writer;
            this.trackIndex = -1;
        }
    }

    class WriteThread extends Thread {
        @Override
        public void run() {
            Log.i(TAG, "writeThread enter");

            // The listener runs on this write thread, before any track is added.
            if (listener != null) {
                listener.onWriteStart();
            }

            for (WriteTrack wt : writeTracks) {
                MediaFormat format;
                // Polls each writer in turn until it returns a format or writing is cleared, so
                // tracks are added in registration order.
                do {
                    long beginTimestamp = System.currentTimeMillis();
                    if (FilterConstants.RECORD_VERBOSE) {
                        Log.d(TAG, "getMediaFormat start for writer[%s]", wt.writer);
                    }
                    format = wt.writer.getMediaFormat(muxer);
                    if (FilterConstants.RECORD_VERBOSE) {
                        Log.d(TAG, "getMediaFormat end for writer[%s]", wt.writer);
                    }

                    if (format != null) {
                        wt.trackIndex = muxer.addTrack(format);
                        Log.d(TAG, "add track : " + format);
                    }

                    // A quick null poll is followed by a 10 ms sleep so the loop does not spin,
                    // while a slow poll retries at once.
                    if (format == null && System.currentTimeMillis() - beginTimestamp < 10) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "interrupt exception " + e.getMessage());
                        }
                    }
                } while (format == null && writing);
            }

            // A stop before any writer had a format leaves no track, and a muxer without tracks
            // cannot start; the writers are still released below.
            boolean anyTrack = false;
            for (WriteTrack wt : writeTracks) {
                anyTrack |= wt.trackIndex != -1;
            }
            if (anyTrack) {
                muxer.start();
                Log.i(TAG, "muxer start");
            }

            // This loop runs only if writing is still set after every writer got a format, so each
            // trackIndex used here is valid.
            while (writing) {
                long beginTimestamp = System.currentTimeMillis();
                for (WriteTrack wt : writeTracks) {
                    wt.writer.drainEncoder(muxer, wt.trackIndex, false);
                }

                // A pass that took under 10 ms is padded with a 10 ms sleep.
                if (System.currentTimeMillis() - beginTimestamp < 10) {
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                        Log.d(TAG, "interrupt when sleep");
                    }
                }
            }

            // The last pass uses true instead of false and skips writers that never got a track.
            for (WriteTrack wt : writeTracks) {
                if (wt.trackIndex != -1) {
                    wt.writer.drainEncoder(muxer, wt.trackIndex, true);
                }
            }

            // Every writer is released here, on this thread, including ones without a track.
            for (WriteTrack wt : writeTracks) {
                wt.writer.release();
            }

            Log.i(TAG, "writeThread exit");
        }
    }

    public MovieWriter(File outputFile) throws IOException {
        // Creating the muxer opens the output path, and an IOException from it propagates out of
        // the constructor.
        muxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        this.writeTracks = new ArrayList<>();
    }

    public void addWriter(EncoderDrainer writer) {
        // Tracks are added only before the muxer starts, so late writers are rejected.
        if (writing) {
            throw new RuntimeException("addWrite call after start");
        }

        writeTracks.add(new WriteTrack(writer));
    }

    public void start() {
        // The flag is set before the thread starts, so its polling and drain loops first see it as
        // true.
        writing = true;
        writeThread = new WriteThread();
        writeThread.start();
        Log.i(TAG, "start");
    }

    public void setListener(WriteListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the flag and joins the thread, so the final drains finish before muxer.stop(). Errors
     * from stop, such as on a muxer never started, are logged and swallowed; the muxer is released
     * either way.
     */
    public void release() {
        // Only a call made while writing stops and joins the thread; later calls go straight to
        // the muxer step, which does nothing once the muxer is null.
        if (writing) {
            writing = false;

            Log.i(TAG, "release");
            try {
                writeThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "interrupt when wait thread exit.");
            }
        }

        if (muxer != null) {
            try {
                muxer.stop();
            } catch (Exception e) {
                Log.e(TAG, "exception on stop, " + e.getMessage());
            }
            muxer.release();

            muxer = null;
        }
    }

    public interface WriteListener {
        void onWriteStart();
    }
}
