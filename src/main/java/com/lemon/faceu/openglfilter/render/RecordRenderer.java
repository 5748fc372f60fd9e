/*
 * Renders textures onto an encoder's input Surface from a HandlerThread of its own. The output
 * Surface and size must be set before the first drawFrame while running. That call lazily makes
 * the thread, an EGL core and a plain GPUImageFilter, sharing whatever context is current on the
 * calling thread. Each drawFrame posts one draw and returns a semaphore to wait on.
 * setRunning(false) posts the EGL teardown, then ends and joins the thread.
 */
package com.lemon.faceu.openglfilter.render;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.lemon.faceu.openglfilter.egl.EglCore;
import com.lemon.faceu.openglfilter.egl.FrameRenderer;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageFilter;

import java.nio.FloatBuffer;
import java.util.concurrent.Semaphore;

/**
 * Draws the app's textures onto a recording Surface on its own thread, with a context that shares
 * the app's: the one current on the thread of the first drawFrame.
 */
public class RecordRenderer {
    private Surface outputSurface;
    private int width;
    private int height;
    private volatile boolean running;
    private HandlerThread thread;
    private Handler handler;
    private EglCore eglCore;
    private FrameRenderer renderer;
    private GPUImageFilter filter;

    public void setOutputSurface(Surface surface) {
        outputSurface = surface;
    }

    public void setOutputSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public synchronized void setRunning(boolean running) {
        this.running = running;
        if (!running && thread != null) {
            // Posted before quitSafely, so it runs after the draws already queued and before the
            // looper ends.
            handler.post(() -> {
                renderer.release();
                eglCore.release();
            });
            thread.quitSafely();
            try {
                // Blocks until the teardown has run on the render thread.
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag. The fields are still cleared, so the next draw
                // while running starts a new thread.
                Thread.currentThread().interrupt();
            }
            thread = null;
            handler = null;
        }
    }

    /**
     * Draws the texture with the given coordinates, stamped with timestamp (ns); the semaphore is
     * released once it is drawn. Null when not running.
     */
    public synchronized Semaphore drawFrame(final int textureId, final long timestamp, final FloatBuffer vertices, final FloatBuffer texCoords) {
        if (!running) {
            return null;
        }
        if (thread == null) {
            // Read on the caller's thread, since the new thread has no context yet to share.
            final EGLContext shared = EGL14.eglGetCurrentContext();
            thread = new HandlerThread("RecordRenderer");
            thread.start();
            handler = new Handler(thread.getLooper());
            // Posted before any draw, so the looper always runs setup first.
            handler.post(() -> {
                eglCore = new EglCore(shared, EglCore.FLAG_RECORDABLE);
                renderer = new FrameRenderer(eglCore, outputSurface, width, height);
                renderer.makeCurrent();
                filter = new GPUImageFilter();
                filter.init();
                filter.onOutputSizeChanged(width, height);
            });
        }
        // One permit per frame, released only after swapBuffers.
        final Semaphore drawn = new Semaphore(0);
        handler.post(() -> {
            android.opengl.GLES20.glViewport(0, 0, width, height);
            filter.onDraw(textureId, vertices, texCoords);
            // The caller's timestamp becomes the encoder frame's presentation time.
            renderer.setPresentationTime(timestamp);
            renderer.swapBuffers();
            drawn.release();
        });
        return drawn;
    }
}
