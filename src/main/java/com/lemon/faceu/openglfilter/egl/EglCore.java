/*
 * Sets up one EGL display, config and context, then creates, binds, swaps, time-stamps and
 * destroys surfaces on them for FrameRenderer. The constructor picks the config that every later
 * surface call uses, so it must succeed first. The flags choose an alpha channel, recordability,
 * and whether OpenGL ES 3 is tried before 2. release unbinds and destroys the context, ends the
 * display, and resets both fields.
 */
package com.lemon.faceu.openglfilter.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/** An EGL display and context, sharing textures with the given context. */
public final class EglCore {
    /** The surfaces can feed a video encoder. */
    public static final int FLAG_RECORDABLE = 0x01;
    /** Tries OpenGL ES 3 first, then 2. */
    public static final int FLAG_TRY_GLES3 = 0x02;
    /** The surfaces have an alpha channel (32 bits a pixel). */
    public static final int FLAG_ALPHA = 0x04;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    EGLContext context = EGL14.EGL_NO_CONTEXT;
    EGLConfig config;

    /**
     * A null shared context is treated as none, so no textures are shared then.
     */
    public EglCore(EGLContext sharedContext, int flags) {
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // version receives the major and minor EGL version; the code never reads it afterwards.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new IllegalStateException("unable to initialize EGL14");
        }
        // ES 3 is tried only when asked for. If it yields no config or no context, context stays
        // EGL_NO_CONTEXT and the ES 2 attempt below runs.
        if ((flags & FLAG_TRY_GLES3) != 0) {
            createContext(sharedContext, flags, 3);
        }
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            createContext(sharedContext, flags, 2);
        }
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            throw new IllegalStateException("unable to create an EGL context");
        }
    }

    private void createContext(EGLContext sharedContext, int flags, int version) {
        // Key and value pairs ending in EGL_NONE: 8 bits each for red, green and blue, and 8 for
        // alpha only with FLAG_ALPHA, on surfaces usable as both pbuffer and window. Without
        // FLAG_RECORDABLE the recordable key becomes EGL_NONE, which ends the list there, so the
        // trailing 1 and EGL_NONE are ignored.
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, (flags & FLAG_ALPHA) != 0 ? 8 : 0,
                EGL14.EGL_RENDERABLE_TYPE, version == 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT | EGL14.EGL_WINDOW_BIT,
                (flags & FLAG_RECORDABLE) != 0 ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only the first matching config is asked for. With no match, context keeps its old value,
        // so the constructor falls back to ES 2 or throws.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            return;
        }
        config = configs[0];
        // The context's client version matches the renderable type requested in the config, 3 or
        // 2.
        context = EGL14.eglCreateContext(display, config, sharedContext, new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL14.EGL_NONE}, 0);
    }

    /**
     * A pbuffer is an offscreen surface of exactly the given size.
     */
    EGLSurface createOffscreenSurface(int width, int height) {
        return EGL14.eglCreatePbufferSurface(display, config, new int[] {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
    }

    EGLSurface createWindowSurface(Object surface) {
        return EGL14.eglCreateWindowSurface(display, config, surface, new int[] {EGL14.EGL_NONE}, 0);
    }

    void makeCurrent(EGLSurface surface) {
        EGL14.eglMakeCurrent(display, surface, surface, context);
    }

    boolean swapBuffers(EGLSurface surface) {
        return EGL14.eglSwapBuffers(display, surface);
    }

    /**
     * Nanoseconds; on a recordable surface feeding an encoder this becomes the frame's timestamp.
     */
    void setPresentationTime(EGLSurface surface, long nanoseconds) {
        EGLExt.eglPresentationTimeANDROID(display, surface, nanoseconds);
    }

    void releaseSurface(EGLSurface surface) {
        EGL14.eglDestroySurface(display, surface);
    }

    /**
     * Unbinds every surface and context from this thread before destroying the context. Because
     * display is reset below, a second call skips all EGL calls.
     */
    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
    }
}
