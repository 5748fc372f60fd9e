/*
 * Runs a render thread that owns a fresh EGL context, an external texture wrapped in a
 * SurfaceTexture, and the filter. After setup it hands the SurfaceTexture to the callback so a
 * producer can draw into it. It then loops: wait on the PipeSyncHelper, latch the frame, draw it
 * through the filter onto the output Surface with the frame's timestamp, swap, and signal back.
 * The callback, filter and pipe sync must be set before start. stop clears the flag and wakes the
 * wait, and the thread tears everything down itself.
 */
package com.lemon.faceu.openglfilter.render;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.lemon.faceu.openglfilter.common.FilterConstants;
import com.lemon.faceu.openglfilter.egl.EglCore;
import com.lemon.faceu.openglfilter.egl.FrameRenderer;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageFilter;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageFilterGroupBase;
import com.lemon.faceu.openglfilter.gpuimage.draw.OpenGlUtils;
import com.lemon.faceu.openglfilter.gpuimage.oes.OESFilterBase;
import com.lemon.faceu.openglfilter.gpuimage.util.TextureRotationUtil;
import com.lemon.faceu.openglfilter.video.PipeSyncHelper;
import com.lemon.faceu.sdk.utils.Log;

import java.nio.FloatBuffer;

/**
 * Owns the external texture a decoder draws into and, on its own thread, renders each frame
 * through the filter onto the output Surface, one frame at a time with the decoder.
 */
public class SurfaceTextureRenderer implements Runnable {
    static final String TAG = "SurfaceTextureRenderer";

    /**
     * Both calls come from the render thread: created once setup is done, destroyed before the
     * SurfaceTexture is released.
     */
    public interface SurfaceCallback {
        void onSurfaceTextureCreated(SurfaceTexture surface);

        void onSurfaceDestroyed();
    }

    private final Surface outputSurface;
    private final int width;
    private final int height;
    private final int bitsPerPixel;
    /**
     * Reused for every frame's transform matrix.
     */
    private final float[] transform = new float[16];
    private SurfaceCallback surfaceCallback;
    private GPUImageFilter filter;
    private PipeSyncHelper pipeSync;
    /**
     * Null until the render thread makes it; onSurfaceTextureCreated marks when it is ready.
     */
    private SurfaceTexture surfaceTexture;
    private Thread thread;
    private volatile boolean running;

    /** @param bitsPerPixel 32 for an output with alpha, 24 without */
    public SurfaceTextureRenderer(Surface outputSurface, int width, int height, int bitsPerPixel) {
        this.outputSurface = outputSurface;
        this.width = width;
        this.height = height;
        this.bitsPerPixel = bitsPerPixel;
    }

    public void setSurfaceCallback(SurfaceCallback callback) {
        surfaceCallback = callback;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public void setPipeSync(PipeSyncHelper pipeSync) {
        this.pipeSync = pipeSync;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void start() {
        // Set before the thread starts, so the loop sees it on its first check.
        running = true;
        thread = new Thread(this, TAG);
        thread.start();
    }

    /** Ends the render thread, waking it if it waits for a frame. */
    public void stop() {
        running = false;
        // signalRead wakes waitForRead, so the loop reaches the running check and exits.
        if (pipeSync != null) {
            pipeSync.signalRead();
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            // The interrupt is only logged; the render thread may still be running.
            Log.e(TAG, "interrupted on stop");
        }
    }

    @Override
    public void run() {
        // No shared context, so the texture exists only for this thread. 32 bits per pixel adds an
        // alpha channel.
        EglCore eglCore = new EglCore(EGL14.EGL_NO_CONTEXT, EglCore.FLAG_RECORDABLE | (bitsPerPixel == 32 ? EglCore.FLAG_ALPHA : 0));
        FrameRenderer renderer = new FrameRenderer(eglCore, outputSurface, width, height);
        renderer.makeCurrent();
        int[] texture = new int[1];
        // Filtering is set on the external target, which is where SurfaceTexture images land.
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Made while this thread's context is current, and attached to the texture generated
        // above.
        surfaceTexture = new SurfaceTexture(texture[0]);
        filter.init();
        filter.onOutputSizeChanged(width, height);
        // Looked up once. It is null when neither the filter nor its group's first member reads
        // OES, and then no matrix is passed.
        OESFilterBase oesFilter = findOesFilter(filter);
        FloatBuffer cube = OpenGlUtils.createFloatBuffer(FilterConstants.CUBE);
        FloatBuffer texCoords = OpenGlUtils.createFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
        // Runs on the render thread once the context, texture and filter are ready.
        surfaceCallback.onSurfaceTextureCreated(surfaceTexture);

        while (true) {
            // Checked after the wait, so a stop that wakes the wait exits without drawing.
            pipeSync.waitForRead();
            if (!running) {
                break;
            }
            // Latches the newest frame into the texture; this needs this thread's context current.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transform);
            if (oesFilter != null) {
                oesFilter.setTextureTransformMatrix(transform);
            }
            GLES20.glViewport(0, 0, width, height);
            filter.onDraw(texture[0], cube, texCoords);
            // The SurfaceTexture's timestamp, in nanoseconds, becomes the encoder frame's
            // presentation time.
            renderer.setPresentationTime(surfaceTexture.getTimestamp());
            renderer.swapBuffers();
            // Tells the other side this frame has been drawn.
            pipeSync.signalWrite();
        }

        // The callback runs before the SurfaceTexture is released.
        surfaceCallback.onSurfaceDestroyed();
        surfaceTexture.release();
        // Deleted while the context is still current, before the surface and the core are
        // released.
        GLES20.glDeleteTextures(1, texture, 0);
        renderer.release();
        eglCore.release();
        Log.i(TAG, "render thread exit");
    }

    /** The OES input: the filter itself or the first filter of its group. */
    private static OESFilterBase findOesFilter(GPUImageFilter filter) {
        // An empty group falls through to the instanceof test on the group itself, which gives
        // null.
        if (filter instanceof GPUImageFilterGroupBase && !((GPUImageFilterGroupBase) filter).getFilters().isEmpty()) {
            filter = ((GPUImageFilterGroupBase) filter).getFilters().get(0);
        }
        return filter instanceof OESFilterBase ? (OESFilterBase) filter : null;
    }
}
