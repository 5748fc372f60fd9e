/*
 * Receives each frame that an IImageReader reads back, with its timestamp, size and rotation.
 */
package com.lemon.faceu.openglfilter.grab;

import com.lemon.faceu.openglfilter.gpuimage.draw.Rotation;

import java.nio.ByteBuffer;

public interface ImageReaderCallback {
    /** RGBA pixels of a frame; the buffer is reused after the call returns. */
    void onReadData(long timestamp, ByteBuffer buffer, int width, int height, Rotation rotation);
}
