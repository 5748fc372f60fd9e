/*
 * Reads pixels through OpenGL ES 3 pixel pack buffers so the read does not stall the GL thread.
 * The usual sequence is: initPixelBuffers once, then dispatchReadPixelCmd into one slot,
 * copyPixels from that slot later, and finally releasePixelBuffers. Every call needs a current GL
 * context and the same width and height.
 */
package com.lemon.faceu.sdk.utils;

import android.annotation.TargetApi;
import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.ByteBuffer;

/** Asynchronous texture reads through OpenGL ES 3 pixel pack buffers. */
@TargetApi(18)
public class MediaGL3 {

    /** Makes one pixel buffer of width x height RGBA per slot. */
    public static void initPixelBuffers(long[] pixelBuffers, int width, int height) {
        int[] ids = new int[pixelBuffers.length];
        GLES30.glGenBuffers(ids.length, ids, 0);
        for (int i = 0; i < ids.length; i++) {
            // The GL buffer names are stored in the caller's long slots, and the other methods
            // cast them back to int.
            pixelBuffers[i] = ids[i];
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, ids[i]);
            // Allocates width*height*4 bytes per buffer, for example 1,228,800 for 640x480;
            // GL_STREAM_READ marks the storage as written by GL and read by the app.
            GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, width * height * 4, null, GLES30.GL_STREAM_READ);
        }
        // Unbinding makes later glReadPixels calls elsewhere write to client memory again, not
        // into this buffer.
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }

    /** Starts reading the current framebuffer into the pixel buffer; the call does not wait. */
    public static void dispatchReadPixelCmd(long pixelBuffer, int width, int height) {
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, (int) pixelBuffer);
        // With a pack buffer bound, the last argument is an offset into that buffer, so the read
        // goes from the current read framebuffer into the buffer at offset 0.
        GLES30.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, 0);
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }

    /** Copies what the last read into the pixel buffer gave into output. */
    public static void copyPixels(long pixelBuffer, int width, int height, ByteBuffer output) {
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, (int) pixelBuffer);
        // Mapping makes the CPU wait until the pending read into this buffer has finished, so the
        // copy sees complete pixels.
        ByteBuffer mapped = (ByteBuffer) GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, width * height * 4, GLES30.GL_MAP_READ_BIT);
        // If mapping fails, output is left untouched.
        if (mapped != null) {
            output.clear();
            output.put(mapped);
            // output must have room for width*height*4 bytes; after flip it holds the copied
            // pixels ready to read from position 0.
            output.flip();
            GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
        }
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }

    public static void releasePixelBuffers(long[] pixelBuffers) {
        int[] ids = new int[pixelBuffers.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = (int) pixelBuffers[i];
            // Zeroing the slots marks them as freed before the GL buffers are deleted.
            pixelBuffers[i] = 0;
        }
        GLES30.glDeleteBuffers(ids.length, ids, 0);
    }
}
