/*
 * Contract for reading rendered textures back: start with a sharing context and a size, pass each
 * frame to frameAvailable and wait on its semaphore before drawing that texture again, then stop.
 */
package com.lemon.faceu.openglfilter.grab;

import android.opengl.EGLContext;

import java.util.concurrent.Semaphore;

/** Reads rendered textures back into memory for an app's callback. */
public interface IImageReader {
    /** Starts reading textures of the given size, which the given context shares. */
    void startRecording(EGLContext context, int width, int height);

    void stopRecording();

    void setImageReaderCallback(ImageReaderCallback callback);

    /**
     * A texture holds a new frame; the returned semaphore is released once the texture may be drawn
     * again, or null when the frame was not taken.
     */
    Semaphore frameAvailable(int textureId, long timestamp, boolean flipped);

    /** Drops the frames not read yet. */
    void invalidAllFrame();
}
