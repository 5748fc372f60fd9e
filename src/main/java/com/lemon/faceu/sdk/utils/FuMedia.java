/*
 * Reads a GL texture into client memory without waiting on a separate buffer. Each id returned by
 * initGraphicBuffer maps to a GL framebuffer; readGraphicBuffer attaches whichever texture is
 * bound to GL_TEXTURE_2D to that framebuffer and calls glReadPixels. All calls must run on a
 * thread with a current GL context.
 */
package com.lemon.faceu.sdk.utils;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Graphic buffers for synchronous texture reads: each is a framebuffer that the bound 2D texture is
 * attached to and read from. Ids are non-zero.
 */
public class FuMedia {
    /**
     * Starts at 1, so an id of 0 is never handed out.
     */
    private static final AtomicLong nextId = new AtomicLong(1);
    /**
     * Maps each handed-out id to its GL framebuffer name; the concurrent map allows ids to be
     * created and destroyed from different threads.
     */
    private static final Map<Long, Integer> framebuffers = new ConcurrentHashMap<>();

    public static long initGraphicBuffer(int width, int height) {
        int[] framebuffer = new int[1];
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        long id = nextId.getAndIncrement();
        framebuffers.put(id, framebuffer[0]);
        return id;
    }

    /** A graphic buffer for one made by android.view.GraphicBuffer; read the same way. */
    public static long wrapGraphicBuffer(int width, int height, long nativeBuffer) {
        return initGraphicBuffer(width, height);
    }

    /** Reads the texture bound to GL_TEXTURE_2D into pixels as RGBA. */
    public static void readGraphicBuffer(long id, ByteBuffer pixels, int width, int height) {
        int[] texture = new int[1];
        // Uses the current GL_TEXTURE_2D binding, so the caller must bind the texture to read
        // before this call.
        GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, texture, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers.get(id));
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture[0], 0);
        // Resetting the buffer makes glReadPixels write from index 0; it needs width*height*4
        // bytes, for example 3,686,400 for 720x1280.
        pixels.clear();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // Restores the default framebuffer 0, not whichever framebuffer was bound before the call.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public static void destroyGraphicBuffer(long id) {
        // remove returns null for ids that are unknown or already destroyed, so destroying twice
        // deletes nothing.
        Integer framebuffer = framebuffers.remove(id);
        if (framebuffer != null) {
            GLES20.glDeleteFramebuffers(1, new int[] {framebuffer}, 0);
        }
    }
}
