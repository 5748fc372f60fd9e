/*
 * Declares a frame recorder's lifecycle: start and stop it, hand each rendered texture to
 * renderFrame with its timestamp, report surface size changes, and release it with onDestroy;
 * callers can wait on the returned semaphore before reusing the texture.
 */
package com.lemon.faceu.openglfilter.video;

import java.io.File;
import java.util.concurrent.Semaphore;

/** Records the app's rendered frames into a file. */
public interface Recorder {
    File getOutputFile();

    void start();

    void stop();

    /** Records the texture; the semaphore is released once it is drawn, or null when not recording. */
    Semaphore renderFrame(int textureId, long timeStamp, boolean changeTexCoord);

    void onOutputSizeChanged(int width, int height);

    void onDestroy();
}
