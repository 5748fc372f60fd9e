/*
 * Turns GL textures into CPU pixel data on its own looper thread, which shares the caller's EGL
 * context. startRecording starts the thread, waits until its Handler exists, and then posts START;
 * on that thread, START builds the EglCore, the FrameRenderer, the MediaGL3 pixel buffers and a
 * GPUImageFilter. Each frameAvailable posts a FRAME message and returns a semaphore for its
 * texture ID. handleFrame holds two frames back, then draws the oldest, reads it into
 * outputBuffer, passes it to the callback and releases that texture's semaphore. stopRecording
 * queues STOP and then QUIT and joins the thread, while INVALIDATE drops pending frames and wakes
 * every waiter.
 */
package com.lemon.faceu.openglfilter.grab;

import android.annotation.TargetApi;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lemon.faceu.openglfilter.common.FilterConstants;
import com.lemon.faceu.openglfilter.egl.EglCore;
import com.lemon.faceu.openglfilter.egl.FrameRenderer;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageFilter;
import com.lemon.faceu.openglfilter.gpuimage.draw.Rotation;
import com.lemon.faceu.openglfilter.gpuimage.util.TextureRotationUtil;
import com.lemon.faceu.sdk.utils.Log;
import com.lemon.faceu.sdk.utils.MediaGL3;
import com.lemon.faceu.sdk.utils.MiscUtils;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

@TargetApi(18)
public class PBOImageReader extends Thread
        implements IImageReader
{
    private static final String TAG = "PBOImageReader";

    /**
     * Message codes for EncoderHandler; only their distinctness matters, and handleMessage throws
     * on any other value.
     */
    private static final int MSG_START = 0;
    private static final int MSG_STOP = 1;
    private static final int MSG_INVALIDATE_FRAMES = 4;
    private static final int MSG_FRAME = 3;
    private static final int MSG_UPDATE_CONTEXT = 6;
    private static final int MSG_QUIT = 8;

    private EglCore eglCore;
    private FrameRenderer renderer;

    /**
     * Direct float buffers in native byte order at 4 bytes per float, built once and shared by
     * every drawn frame. texCoordBuffer holds the unrotated mapping and flippedTexCoordBuffer the
     * 180-degree one, and each is rewound to position 0 after put so drawing starts at the first
     * element.
     */
    final FloatBuffer cubeVertexBuffer;
    final FloatBuffer texCoordBuffer;
    final FloatBuffer flippedTexCoordBuffer;

    /**
     * Written only under lock, by run(); it is volatile so that frameAvailable and stopRecording,
     * which read it outside the lock, see the latest value.
     */
    private volatile EncoderHandler handler;
    /**
     * Guards running and looperReady, and is the monitor startRecording waits on until run() has
     * created the handler.
     */
    private final Object lock = new Object();

    private boolean looperReady;

    private boolean running = false;

    /**
     * Sized from mWidth and mHeight on a session's first frame and passed to the callback on every
     * frame, so its contents change with each read.
     */
    ByteBuffer outputBuffer = null;

    /**
     * Native pixel-buffer handles, filled by MediaGL3.initPixelBuffers on START and freed by
     * releasePixelBuffers on STOP.
     */
    long[] pixelBuffers = new long[5];
    int pixelBufferIndex = 0;

    /**
     * pendingFrames is touched only on the looper thread. semaphores is also read and filled by
     * frameAvailable on the caller's thread, hence the concurrent map; it keeps one semaphore per
     * texture ID, starting with zero permits, and this class never removes entries.
     */
    Queue<FrameInfo> pendingFrames = new LinkedList<>();
    Map<Integer, Semaphore> semaphores = new ConcurrentHashMap<>();

    public PBOImageReader()
    {
        cubeVertexBuffer = ByteBuffer
                .allocateDirect(FilterConstants.CUBE.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) cubeVertexBuffer.put(FilterConstants.CUBE)).position(0);

        float[] texCoords = TextureRotationUtil.getRotation(Rotation.NORMAL, false, false);
        texCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) texCoordBuffer.put(texCoords)).position(0);

        float[] flippedTexCoords = TextureRotationUtil.getRotation(Rotation.ROTATION_180, false, false);
        flippedTexCoordBuffer = ByteBuffer.allocateDirect(flippedTexCoords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) flippedTexCoordBuffer.put(flippedTexCoords)).position(0);
    }

    /**
     * Created on START once the EGL context is current on the looper thread; handleFrame draws
     * each frame's texture through it.
     */
    GPUImageFilter filter;

    ImageReaderCallback callback;

    /**
     * Set on the looper thread by START; handleFrame uses them for the output buffer size and for
     * each pixel read.
     */
    int mWidth;
    int mHeight;

    /**
     * A call made while a run is active logs and returns, so its width, height and context are
     * ignored. The while loop around wait() holds until run() sets looperReady, which covers
     * spurious wakeups and guarantees handler is non-null when START is posted outside the lock.
     */
    @Override
    public void startRecording(EGLContext context, int width, int height)
    {
        Log.d(TAG, "Encoder: startRecording() context: " + context);
        synchronized (lock)
        {
            if (running)
            {
                Log.w(TAG, "Encoder thread already running");
                return;
            }
            running = true;
            new Thread(this, "PBOImageReader").start();
            while (!looperReady)
            {
                try
                {
                    lock.wait();
                }
                catch (InterruptedException ie)
                {
                    /* not expected */
                }
            }
        }

        handler.sendMessage(handler.obtainMessage(MSG_START, width, height, context));
    }

    @Override
    public void stopRecording()
    {
        // STOP is queued before QUIT, so buffers and EGL are released before the looper ends; the
        // join then waits for run() to finish. Does nothing if never started. A local copy, since
        // run() nulls the field once the looper has quit.
        EncoderHandler handler = this.handler;
        if(handler != null)
        {
            Thread thread = handler.getLooper().getThread();
            handler.sendMessage(handler.obtainMessage(MSG_STOP));
            handler.sendMessage(handler.obtainMessage(MSG_QUIT));
            // running stays true until run() has passed Looper.loop(), so the join is skipped only
            // when the thread has already finished.
            if (running)
            {
                MiscUtils.TestTime testTime = new MiscUtils.TestTime();
                try
                {
                    thread.join();
                }
                catch (InterruptedException e)
                {
                    Log.e(TAG, "thread interrupt failed");
                }
                Log.d(TAG, "stopRecording cost: " + testTime.getDiff());
            }
        }
    }

    @Override
    public void setImageReaderCallback(ImageReaderCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Reads under lock, because running is written by startRecording and by run() on the looper
     * thread.
     */
    public boolean isRunning()
    {
        synchronized (lock)
        {
            return running;
        }
    }

    /**
     * Posted to the looper thread, which rebuilds EGL around the new context; this needs
     * startRecording to have run first, since handler is used as is.
     */
    public void updateSharedContext(EGLContext sharedContext)
    {
        handler.sendMessage(handler.obtainMessage(MSG_UPDATE_CONTEXT, sharedContext));
    }

    /**
     * One queued frame; flipped chooses which texture-coordinate buffer handleFrame draws it with.
     */
    static class FrameInfo
    {
        long timestamp;
        int textureId;
        boolean flipped;
    }

    /**
     * Returns null before the looper is ready, for a zero timestamp, or when sendMessage fails
     * because the looper is exiting. Otherwise it returns the texture's semaphore, created with
     * zero permits on the first call for that ID. The semaphore gains a permit once the frame is
     * read, or when frames are invalidated or recording stops.
     */
    @Override
    public Semaphore frameAvailable(int textureId, long timestamp, boolean flipped)
    {
        synchronized (lock)
        {
            if (!looperReady)
            {
                return null;
            }
        }

        if (timestamp == 0)
        {
            Log.w(TAG, "got SurfaceTexture with timestamp of zero");
            return null;
        }

        Semaphore semaphore = semaphores.get(textureId);
        if (semaphore == null)
        {
            semaphore = new Semaphore(0);
            semaphores.put(textureId, semaphore);
        }
        FrameInfo fi = new FrameInfo();
        fi.textureId = textureId;
        fi.timestamp = timestamp;
        fi.flipped = flipped;

        boolean result = handler.sendMessage(handler.obtainMessage(MSG_FRAME, fi));

        return result ? semaphore : null;
    }

    @Override
    public void invalidAllFrame()
    {
        // Before the thread starts, or after it has exited, handler is null and the call does
        // nothing.
        if(handler != null)
            handler.sendMessage(handler.obtainMessage(MSG_INVALIDATE_FRAMES));
    }

    /**
     * Runs on the new thread: prepares a Looper, publishes the handler, wakes startRecording, then
     * blocks in Looper.loop() until QUIT. Resetting the flags afterwards lets a later
     * startRecording start a fresh thread.
     */
    @Override
    public void run()
    {
        Looper.prepare();
        synchronized (lock)
        {
            handler = new EncoderHandler(this);
            looperReady = true;
            lock.notify();
        }
        Looper.loop();

        Log.d(TAG, "Encoder thread exiting");
        synchronized (lock)
        {
            running = false;
            looperReady = false;
            handler = null;
        }
    }

    /**
     * Holds the reader only weakly; once it has been collected, messages are dropped with a
     * warning.
     */
    private static class EncoderHandler extends Handler
    {
        private WeakReference<PBOImageReader> readerRef;

        public EncoderHandler(PBOImageReader encoder)
        {
            readerRef = new WeakReference<>(encoder);
        }

        @Override
        // runs on encoder thread
        public void handleMessage(Message msg)
        {
            int what = msg.what;
            Object obj = msg.obj;

            PBOImageReader reader = readerRef.get();
            if (reader == null)
            {
                Log.w(TAG, "EncoderHandler.handleMessage: encoder is null");
                return;
            }

            switch (what)
            {
                case MSG_START:
                    reader.handleStartRecording((EGLContext) obj, msg.arg1, msg.arg2);
                    break;
                case MSG_STOP:
                    reader.handleStopRecording();
                    break;
                case MSG_INVALIDATE_FRAMES:
                    reader.handleInvalidateFrames();
                    break;
                case MSG_FRAME:
                    reader.handleFrame((FrameInfo) obj);
                    break;
                case MSG_UPDATE_CONTEXT:
                    reader.handleUpdatedSharedContext((EGLContext) msg.obj);
                    break;
                case MSG_QUIT:
                    // After quit(), messages queued behind QUIT are not handled, and loop()
                    // returns into run().
                    Looper looper = Looper.myLooper();
                    if (looper != null)
                    {
                        looper.quit();
                    }
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

    /**
     * Drops pending frames without drawing them. Each texture's semaphore gets one permit, however
     * many of its frames were pending, so waiting callers resume.
     */
    private void handleInvalidateFrames()
    {
        pendingFrames.clear();
        for(Semaphore semaphore: semaphores.values())
        {
            if(semaphore != null)
            {
                semaphore.release();
            }
        }
    }

    /**
     * initEncoder runs first, because the EGL context must be current on this thread before the
     * pixel buffers and the filter are made. START must precede any FRAME, since handleFrame uses
     * filter and renderer.
     */
    private void handleStartRecording(EGLContext sharedContext, int width, int height)
    {
        Log.d(TAG, "handleStartRecording " + sharedContext + " threadId: " + Thread.currentThread().getId());
        initEncoder(sharedContext, width, height);
        mWidth = width;
        mHeight = height;

        MediaGL3.initPixelBuffers(pixelBuffers, mWidth, mHeight);

        filter = new GPUImageFilter();
        filter.init();
        filter.onOutputSizeChanged(width, height);
    }

    private void handleFrame(FrameInfo fi)
    {
        // Allocated on a session's first frame at 4 bytes per pixel, e.g. 720x1280 gives 3,686,400
        // bytes.
        if (outputBuffer == null)
        {
            outputBuffer = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
        }

        // Frames lag two behind. With A and B pending, C's arrival draws A and leaves B and C
        // queued, so the last two frames of a session are cleared at STOP without being drawn.
        if(pendingFrames.size() >= 2)
        {
            FrameInfo last = pendingFrames.poll();

            // An unflipped frame is drawn with the 180-degree coordinates, and a flipped one with
            // the unrotated set.
            if (!last.flipped)
            {
                filter.onDraw(last.textureId, cubeVertexBuffer, flippedTexCoordBuffer);
            }
            else
            {
                filter.onDraw(last.textureId, cubeVertexBuffer, texCoordBuffer);
            }

            renderer.swapBuffers();

            MediaGL3.dispatchReadPixelCmd(pixelBuffers[pixelBufferIndex], mWidth, mHeight);
            // Takes the result of this frame's read, so its pixels go out with its own timestamp.
            MediaGL3.copyPixels(pixelBuffers[pixelBufferIndex], mWidth, mHeight, outputBuffer);

            if(callback != null)
            {
                callback.onReadData(last.timestamp, outputBuffer, mHeight, mWidth, Rotation.NORMAL);
            }

            // Lets the caller reuse this texture; the entry exists because frameAvailable created
            // it before posting the frame.
            semaphores.get(last.textureId).release();
        }

        pendingFrames.add(fi);
    }

    /**
     * Wakes each waiting caller with one permit. The pixel buffers are freed while the EGL context
     * is still current, before releaseEncoder tears it down.
     */
    private void handleStopRecording()
    {
        Log.d(TAG, "handleStopRecording");
        for(Semaphore semaphore: semaphores.values())
        {
            if(semaphore != null)
            {
                semaphore.release();
            }
        }

        MediaGL3.releasePixelBuffers(pixelBuffers);
        releaseEncoder();
        // The next session starts with no stale frame and a buffer of its own size.
        pendingFrames.clear();
        outputBuffer = null;
    }

    /**
     * Drops the renderer's surface before releasing the core it was made from. It then recreates
     * the surface on a core sharing the new context and makes it current, so later draws go there.
     */
    private void handleUpdatedSharedContext(EGLContext newSharedContext)
    {
        Log.d(TAG, "handleUpdatedSharedContext " + newSharedContext);
        renderer.releaseSurface();
        eglCore.release();

        eglCore = new EglCore(newSharedContext, EglCore.FLAG_TRY_GLES3);

        renderer.recreate(eglCore);
        renderer.makeCurrent();
    }

    /**
     * Creates a core that shares sharedContext, trying GLES3, and a width-by-height renderer made
     * current on this thread.
     */
    private void initEncoder(EGLContext sharedContext, int width, int height)
    {
        eglCore = new EglCore(sharedContext, EglCore.FLAG_TRY_GLES3);
        renderer = new FrameRenderer(eglCore, width, height);
        renderer.makeCurrent();
    }

    /**
     * Nulls each field after releasing it, so a second call, or a call before START, does nothing.
     */
    private void releaseEncoder()
    {
        if (renderer != null)
        {
            renderer.release();
            renderer = null;
        }

        if (eglCore != null)
        {
            eglCore.release();
            eglCore = null;
        }
    }
}
