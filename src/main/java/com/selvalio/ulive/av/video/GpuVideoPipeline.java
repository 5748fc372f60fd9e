/*
 * All EGL and GL work runs on one HandlerThread that startPreview makes and stopPreview ends.
 * Calls from other threads reach it through runAndWait, which blocks until the task is done, or
 * through a plain post. setUpGl builds the EGL context, the camera's external texture and an
 * offscreen framebuffer around a 2D texture of output size. Each onFrameAvailable then renders the
 * frame through these into the preview surface and, while encoding, the encoder's surface. The
 * AvcCodec lives from startEncoding to stopEncoding and outlives a preview restart, while its EGL
 * surface is rebuilt with each new context.
 */
package com.selvalio.ulive.av.video;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.UScreenShotListener;
import com.selvalio.ulive.av.AVOptions;
import com.selvalio.ulive.av.FilterHolder;
import com.selvalio.ulive.av.VideoEncoder;
import com.selvalio.ulive.filter.UVideoGPUFilter;
import com.selvalio.ulive.packets.rtmp.RtmpPublisher;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * The camera draws into an external texture; on the pipeline's GL thread each frame is copied to a
 * 2D texture, passed through the app's GPU filter, and drawn to the preview and, while streaming,
 * to the hardware H.264 encoder's input surface.
 */
public final class GpuVideoPipeline extends VideoPipeline implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Shared vertex shader: passes the quad corners through and transforms the texture coordinates
     * by uTexMatrix.
     */
    private static final String VERTEX = "attribute vec4 aPosition;\nattribute vec4 aTexCoord;\nuniform mat4 uTexMatrix;\n"
            + "varying vec2 vTexCoord;\nvoid main() {\n  gl_Position = aPosition;\n  vTexCoord = (uTexMatrix * aTexCoord).xy;\n}\n";
    /**
     * Samples the camera's external texture, which needs the OES extension and sampler type.
     */
    private static final String FRAGMENT_OES = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\n"
            + "varying vec2 vTexCoord;\nuniform samplerExternalOES uTexture;\nvoid main() {\n  gl_FragColor = texture2D(uTexture, vTexCoord);\n}\n";
    private static final String FRAGMENT_2D = "precision mediump float;\nvarying vec2 vTexCoord;\nuniform sampler2D uTexture;\n"
            + "void main() {\n  gl_FragColor = texture2D(uTexture, vTexCoord);\n}\n";
    /**
     * Column-major 4x4 matrices. MIRROR maps a texture x coordinate s to 1 - s, so 0.25 becomes
     * 0.75.
     */
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    private static final float[] MIRROR = {-1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 0, 0, 1};

    private final FilterHolder<UVideoGPUFilter> filter = new FilterHolder<>();
    private final AVOptions config;
    /**
     * Full-view quad drawn as a triangle strip, with corners bottom-left, bottom-right, top-left,
     * top-right.
     */
    private final FloatBuffer quad = floats(-1, -1, 1, -1, -1, 1, 1, 1);
    /**
     * Texture coordinates for the same corners, four values each to match the vec4 attribute.
     */
    private final FloatBuffer texCoords = floats(0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 1, 1, 0, 0);
    /**
     * Refilled from the camera texture on every frame.
     */
    private final float[] cameraMatrix = new float[16];
    private HandlerThread glThread;
    private Handler glHandler;
    /**
     * EGL state, valid only on the GL thread between setUpGl and stopPreview.
     */
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLConfig eglConfig;
    private EGLSurface previewSurface = EGL14.EGL_NO_SURFACE;
    /**
     * Stays EGL_NO_SURFACE while no encoder is attached, and onFrameAvailable draws to the encoder
     * only otherwise.
     */
    private EGLSurface encoderSurface = EGL14.EGL_NO_SURFACE;
    private SurfaceTexture appTexture;
    /**
     * Made in setUpGl around oesTexture. It is null once stopPreview has run, which tells
     * onFrameAvailable to skip late frames.
     */
    private SurfaceTexture cameraTexture;
    private int oesTexture;
    /**
     * Attached to framebuffer and sized to the output. It holds each camera frame for the filter
     * and for both draws.
     */
    private int frameTexture;
    private int framebuffer;
    private int oesProgram;
    private int textureProgram;
    /**
     * Viewport for the preview draw, written only on the GL thread.
     */
    private int previewWidth;
    private int previewHeight;
    private AvcCodec avcCodec;
    /**
     * The filter that last had onInit. Cleared on stopPreview, so a new context initializes the
     * filter again.
     */
    private UVideoGPUFilter initializedFilter;
    /**
     * Base for the encoder's presentation times.
     */
    private long encodeStartMs;

    public GpuVideoPipeline(VideoEncoder encoder) {
        super(encoder);
        this.config = encoder.config;
    }

    /** GPU frames go to the hardware encoder's input surface: it must be there. */
    @Override
    public boolean prepare() {
        return AvcCodec.available();
    }

    @Override
    public void startPreview(final Camera camera, final SurfaceTexture surfaceTexture, int visualWidth, int visualHeight) throws IOException {
        appTexture = surfaceTexture;
        previewWidth = visualWidth;
        previewHeight = visualHeight;
        // A new GL thread for each preview, ended by stopPreview.
        glThread = new HandlerThread("ulive-gl");
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
        // Blocks until the GL setup has run, because cameraTexture is created there and the camera
        // needs it on the next line.
        runAndWait(this::setUpGl);
        camera.setPreviewTexture(cameraTexture);
    }

    private void setUpGl() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        // Only the first matching config is taken.
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, new int[1], 0);
        eglConfig = configs[0];
        context = EGL14.eglCreateContext(display, eglConfig, EGL14.EGL_NO_CONTEXT, new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        previewSurface = EGL14.eglCreateWindowSurface(display, eglConfig, appTexture, new int[] {EGL14.EGL_NONE}, 0);
        // The preview surface is current by default. Each frame switches to the encoder surface
        // and back.
        EGL14.eglMakeCurrent(display, previewSurface, previewSurface, context);
        if (avcCodec != null) {
            // The preview restarts while streaming (a camera switch): the running encoder gets a surface in the new context.
            encoderSurface = EGL14.eglCreateWindowSurface(display, eglConfig, avcCodec.inputSurface, new int[] {EGL14.EGL_NONE}, 0);
        }

        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        oesTexture = ids[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Made on the GL thread with its listener on glHandler, so onFrameAvailable runs where the
        // context is current.
        cameraTexture = new SurfaceTexture(oesTexture);
        cameraTexture.setOnFrameAvailableListener(this, glHandler);

        GLES20.glGenTextures(1, ids, 0);
        frameTexture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture);
        // Allocated at output size with no data. Each frame's first draw writes its content.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, config.videoOutputWidth, config.videoOutputHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glGenFramebuffers(1, ids, 0);
        framebuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, frameTexture, 0);
        // Unbound again so later draws go to the window surface unless a frame binds it.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        oesProgram = program(FRAGMENT_OES);
        textureProgram = program(FRAGMENT_2D);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (cameraTexture == null) {
            return;
        }
        // Latches the newest camera image into oesTexture, and the matrix maps texture coordinates
        // for that image.
        cameraTexture.updateTexImage();
        cameraTexture.getTransformMatrix(cameraMatrix);
        encoder.frameDrawn();
        // The camera frame into the 2D frame texture, mirrored for the front camera when asked.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glViewport(0, 0, config.videoOutputWidth, config.videoOutputHeight);
        draw(oesProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture, cameraMatrix, encoder.isMirrored());
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        int texture = frameTexture;
        UVideoGPUFilter gpuFilter = filter.acquireFilter();
        try {
            if (gpuFilter != null) {
                // A filter instance gets onInit with the output size once, before its first frame,
                // and a new instance gets it again.
                if (gpuFilter != initializedFilter) {
                    gpuFilter.onInit(config.videoOutputWidth, config.videoOutputHeight);
                    initializedFilter = gpuFilter;
                }
                // The filter returns the texture to show and encode. Without a filter the plain
                // frame texture is used.
                texture = gpuFilter.onDrawFrame(frameTexture);
            }
        } finally {
            filter.releaseFilter();
        }
        // The preview uses the view size and the encoder draw below uses the output size, so the
        // same texture is scaled to each.
        GLES20.glViewport(0, 0, previewWidth, previewHeight);
        draw(textureProgram, GLES20.GL_TEXTURE_2D, texture, IDENTITY, false);
        UScreenShotListener screenShot = pendingScreenShot;
        // Read before the swap, while the back buffer still holds this frame. The bitmap is made
        // on the GL thread, and only the result call is posted to the main thread.
        if (screenShot != null) {
            pendingScreenShot = null;
            final Bitmap bitmap = readPreview();
            encoder.mainHandler.post(() -> screenShot.onScreenShotResult(bitmap));
        }
        EGL14.eglSwapBuffers(display, previewSurface);
        if (encoderSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglMakeCurrent(display, encoderSurface, encoderSurface, context);
            GLES20.glViewport(0, 0, config.videoOutputWidth, config.videoOutputHeight);
            draw(textureProgram, GLES20.GL_TEXTURE_2D, texture, IDENTITY, false);
            // Presentation time in nanoseconds since encoding started: 40 ms after start gives
            // 40000000.
            EGLExt.eglPresentationTimeANDROID(display, encoderSurface, (SystemClock.elapsedRealtime() - encodeStartMs) * 1000000L);
            EGL14.eglSwapBuffers(display, encoderSurface);
            // Back to the preview surface, so the next frame's draws land there.
            EGL14.eglMakeCurrent(display, previewSurface, previewSurface, context);
            // Pulls the encoded output right after submitting the frame, on the GL thread, so the
            // publisher gets it frame by frame.
            avcCodec.drain();
        }
    }

    private Bitmap readPreview() {
        // Four bytes per pixel in RGBA, matching the read below.
        ByteBuffer pixels = ByteBuffer.allocateDirect(previewWidth * previewHeight * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, previewWidth, previewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap bitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        pixels.rewind();
        // ARGB_8888 memory holds R, G, B, A bytes, the same order glReadPixels wrote.
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }

    private void draw(int program, int target, int texture, float[] texMatrix, boolean mirror) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        // Texture unit 0, where the texture was just bound.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        float[] matrix = texMatrix;
        if (mirror) {
            // A fresh matrix leaves the shared one unchanged. The product applies the mirror to
            // the coordinates before the camera transform.
            matrix = new float[16];
            android.opengl.Matrix.multiplyMM(matrix, 0, texMatrix, 0, MIRROR, 0);
        }
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, matrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        // Four floats per vertex, matching texCoords.
        GLES20.glVertexAttribPointer(texCoord, 4, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static int program(String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floats(float... values) {
        // A direct buffer in native order, as glVertexAttribPointer needs. Rewound so drawing
        // starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Must not run on the GL thread, or the posted task would wait behind the one awaiting it.
     */
    private void runAndWait(Runnable task) {
        CountDownLatch done = new CountDownLatch(1);
        glHandler.post(() -> {
            task.run();
            done.countDown();
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void stopPreview(final boolean releaseTexture) {
        // With no preview started, or one already stopped, there is nothing to tear down.
        if (glThread == null) {
            return;
        }
        runAndWait(() -> {
            // Unbinds the context first, so the surfaces and the context can be destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (encoderSurface != EGL14.EGL_NO_SURFACE) {
                // Only the encoder's EGL surface goes. avcCodec stays, and the next setUpGl builds
                // a new surface for it.
                EGL14.eglDestroySurface(display, encoderSurface);
                encoderSurface = EGL14.EGL_NO_SURFACE;
            }
            EGL14.eglDestroySurface(display, previewSurface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
            cameraTexture.release();
            // Nulling it makes any frame callback still queued return at once.
            cameraTexture = null;
            // The next context has to run the filter's onInit again.
            initializedFilter = null;
            if (releaseTexture) {
                appTexture.release();
            }
        });
        // Quits only after the teardown has run, since runAndWait waited for it. A null glHandler
        // then sends stopEncoding down its direct path.
        glThread.quitSafely();
        glThread = null;
        glHandler = null;
    }

    @Override
    public void updatePreview(final int visualWidth, final int visualHeight) {
        if (glHandler != null) {
            // Posted, so the size changes between frames, never in the middle of one.
            glHandler.post(() -> {
                previewWidth = visualWidth;
                previewHeight = visualHeight;
            });
        }
    }

    @Override
    public boolean startEncoding(final RtmpPublisher output) {
        // The encoder's surface belongs to the preview's EGL context, so encoding needs a running
        // preview.
        if (glHandler == null) {
            return false;
        }
        // An array lets the GL-thread task hand its result back, and runAndWait's wait makes the
        // value visible here.
        final boolean[] started = {false};
        runAndWait(() -> {
            try {
                avcCodec = new AvcCodec(config, true, output);
                encoderSurface = EGL14.eglCreateWindowSurface(display, eglConfig, avcCodec.inputSurface, new int[] {EGL14.EGL_NONE}, 0);
                // Timestamps count from here, so the first encoded frame is near 0.
                encodeStartMs = SystemClock.elapsedRealtime();
                started[0] = true;
            } catch (IOException | RuntimeException e) {
                L.e(VideoEncoder.TAG, "video encoder start failed: " + e);
            }
        });
        return started[0];
    }

    @Override
    public void stopEncoding() {
        Runnable stop = () -> {
            if (encoderSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, encoderSurface);
                encoderSurface = EGL14.EGL_NO_SURFACE;
            }
            if (avcCodec != null) {
                avcCodec.release();
                avcCodec = null;
            }
        };
        // With the preview stopped, its GL thread and the encoder's surface are gone: the encoder is released here.
        if (glHandler == null) {
            stop.run();
        } else {
            // Waits, so the codec is released before returning. Because frames also run on this
            // thread, none draws to the destroyed surface.
            runAndWait(stop);
        }
    }

    /** GPU frames can only go to the hardware encoder's surface. */
    @Override
    public boolean toggleCodecMode() {
        return false;
    }

    @Override
    public void onBitrateChanged() {
        // Applied on the GL thread, where avcCodec is used. Without a preview nothing changes
        // here, though config keeps the new value.
        if (glHandler != null) {
            glHandler.post(() -> {
                if (avcCodec != null) {
                    avcCodec.setBitrate(config.mediacodecAVCBitRate);
                }
            });
        }
    }

    /**
     * Locks the filter for the app, pausing frames until releaseFilter is called on the same
     * thread.
     */
    public UVideoGPUFilter acquireFilter() {
        return filter.acquireFilter();
    }

    public void releaseFilter() {
        filter.releaseFilter();
    }

    public void setFilter(UVideoGPUFilter videoGPUFilter) {
        filter.setFilter(videoGPUFilter);
    }
}
