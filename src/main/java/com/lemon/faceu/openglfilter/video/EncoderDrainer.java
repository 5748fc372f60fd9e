/*
 * Defines the contract MovieWriter drives: callers poll getMediaFormat until it is non-null, use
 * that format to get a muxer track, call drainEncoder for that track repeatedly and finally with
 * endOfStream true, then release.
 */
package com.lemon.faceu.openglfilter.video;

import android.media.MediaFormat;
import android.media.MediaMuxer;

/** An encoder whose output MovieWriter muxes. */
public interface EncoderDrainer {
    /** The encoder's output format once it is known, else null: callers poll. */
    MediaFormat getMediaFormat(MediaMuxer muxer);

    /** Writes the encoder's ready output to the muxer's track; at the end, all of it. */
    void drainEncoder(MediaMuxer muxer, int trackIndex, boolean endOfStream);

    void release();
}
