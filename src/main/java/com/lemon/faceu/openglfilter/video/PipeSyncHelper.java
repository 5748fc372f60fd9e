/*
 * Alternates one writer and one reader through a single state flag: 0 lets the writer go and 1
 * lets the reader go. The composer hands the same instance to the video decoder and the renderer.
 */
package com.lemon.faceu.openglfilter.video;

import android.annotation.SuppressLint;

import com.lemon.faceu.sdk.utils.Log;

@SuppressLint("UseValueOf")
public class PipeSyncHelper {
    static final String TAG = "PipeSyncHelper";

    int state = 0;
    final Integer writeLock = new Integer(0);
    final Integer readLock = new Integer(1);

    public void waitForWrite() {
        synchronized (writeLock) {
            // The state is rechecked in a loop, so a wake-up with the state unchanged goes back to
            // waiting.
            while (state != 0) {
                try {
                    writeLock.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "interrupt on wait writer");
                }
            }
        }
    }

    public void signalRead() {
        synchronized (readLock) {
            // Only signalRead() sets 1 and only signalWrite() sets 0, and each notifies just the
            // side waiting on its own monitor.
            state = 1;
            readLock.notify();
        }
    }

    public void waitForRead() {
        synchronized (readLock) {
            while (state == 0) {
                try {
                    readLock.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "interrupt exception on " + e.getMessage());
                }
            }
        }
    }

    public void signalWrite() {
        synchronized (writeLock) {
            state = 0;
            writeLock.notify();
        }
    }
}
