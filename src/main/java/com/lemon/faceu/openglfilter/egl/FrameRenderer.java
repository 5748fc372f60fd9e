/*
 * Wraps one EGL surface of an EglCore: a pbuffer of the stored size when no window is given,
 * otherwise a window surface on the given object. It forwards binding, swapping and time-stamping
 * to the core. The window and size are kept so recreate can build the same kind of surface on
 * another core.
 */
package com.lemon.faceu.openglfilter.egl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * An EGL surface to draw on: offscreen at the given size, or a window surface (a video encoder's
 * input Surface, a SurfaceTexture).
 */
public final class FrameRenderer {
    private EglCore eglCore;
    private final Object window;
    private final int width;
    private final int height;
    private EGLSurface surface;

    public FrameRenderer(EglCore eglCore, int width, int height) {
        this(eglCore, null, width, height);
    }

    public FrameRenderer(EglCore eglCore, Object window, int width, int height) {
        this.window = window;
        this.width = width;
        this.height = height;
        recreate(eglCore);
    }

    /** A new surface on the given core; the old one must have been released. */
    public void recreate(EglCore eglCore) {
        this.eglCore = eglCore;
        surface = window == null ? eglCore.createOffscreenSurface(width, height) : eglCore.createWindowSurface(window);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(surface);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(surface);
    }

    public void setPresentationTime(long nanoseconds) {
        eglCore.setPresentationTime(surface, nanoseconds);
    }

    public void releaseSurface() {
        // Guarded so repeated calls destroy the surface only once. release drops only the surface,
        // never the core, which its owner releases separately.
        if (surface != EGL14.EGL_NO_SURFACE) {
            eglCore.releaseSurface(surface);
            surface = EGL14.EGL_NO_SURFACE;
        }
    }

    public void release() {
        releaseSurface();
    }
}
