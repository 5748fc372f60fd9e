/*
 * Reads GL textures into pooled ByteBuffers on whichever thread calls frameAvailable, and uses a
 * looper thread only to pass them to the callback and return them to the pool. Each frameAvailable
 * queues its frame; once five are queued, the oldest is read into a pool buffer through a
 * per-texture GraphicBufferHolder. The result is posted as DELIVER, or as RECYCLE on that
 * texture's first read. startRecording starts the looper thread and stores the size, and
 * stopRecording posts STOP and QUIT and joins; after that, run() frees the GraphicBuffers.
 */
package com.lemon.faceu.openglfilter.grab;

import android.annotation.TargetApi;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.lemon.faceu.openglfilter.common.FilterCompat;
import com.lemon.faceu.openglfilter.common.FilterConstants;
import com.lemon.faceu.openglfilter.gpuimage.draw.OpenGlUtils;
import com.lemon.faceu.openglfilter.gpuimage.draw.Rotation;
import com.lemon.faceu.sdk.utils.FuMedia;
import com.lemon.faceu.sdk.utils.Log;
import com.lemon.faceu.sdk.utils.MiscUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

@TargetApi(18)
public class SyncEGLImageReader
        implements IImageReader, Runnable
{

    final static String TAG = "SyncEGLImageReader";

    /**
     * Message codes for ReaderHandler; only their distinctness matters, and handleMessage throws
     * on any other value.
     */
    private static final int MSG_STOP = 1;
    private static final int MSG_DELIVER_FRAME = 2;
    static final int MSG_RECYCLE_FRAME = 3;
    private static final int MSG_QUIT = 4;

    /**
     * At most three read buffers exist at once. When all are posted and none has been returned
     * yet, the frame due for reading is dropped unread.
     */
    private static final int BUFFER_POOL_SIZE = 3;

    /**
     * Written only under lock, by run(); it is volatile so that frameAvailable and stopRecording,
     * which read it outside the lock, see the latest value.
     */
    private volatile ReaderHandler handler;
    private final Object lock = new Object();

    private boolean looperReady;

    private boolean running = false;

    ImageReaderCallback callback;

    /**
     * Set by startRecording on the caller's thread after the looper is ready; a call that returns
     * early because a run is active leaves them unchanged.
     */
    int mWidth;
    int mHeight;

    /**
     * Created lazily with the first frame. It is an ArrayBlockingQueue because the caller's thread
     * polls it while the looper thread adds buffers back. It is never replaced, so buffers sized
     * for an earlier width and height can remain in it.
     */
    Queue<ByteBuffer> bufferPool;

    /**
     * Frames waiting to be read, filled and drained on the caller's thread.
     */
    final Queue<InputFrame> pendingFrames = new LinkedList<>();

    /**
     * One GraphicBufferHolder per texture ID, made on that texture's first read and freed by run()
     * after the loop ends.
     */
    Map<Integer, GraphicBufferHolder> graphicBuffers = new HashMap<>();

    /**
     * Starts the looper thread at most once per run and waits, looping on wait(), until run() has
     * made the handler. Width and height are stored only after that, so a call made while running
     * keeps the old size.
     */
    @Override
    public void startRecording(EGLContext context, int width, int height)
    {
        Log.d(TAG, "startRecording");
        synchronized (lock)
        {
            if (running)
            {
                Log.w(TAG, "thread already running");
                return;
            }
            running = true;
            new Thread(this, "SyncEGLImageReader").start();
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

        mWidth = width;
        mHeight = height;
    }

    /**
     * Posts STOP then QUIT, and the join waits until run() has also freed the GraphicBuffers. Does
     * nothing when handler is null, that is, before the thread starts or after it has exited.
     */
    @Override
    public void stopRecording()
    {
        Log.d(TAG, "stopRecording");
        if(handler != null)
        {
            Log.d(TAG, "stopRecording run");
            Thread thread = handler.getLooper().getThread();
            handler.sendMessage(handler.obtainMessage(MSG_STOP));
            handler.sendMessage(handler.obtainMessage(MSG_QUIT));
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
     * A frame waiting in pendingFrames; enqueueTimeMillis is set only when VOIP_PROFILE is on.
     */
    static class InputFrame
    {
        long timestamp;
        int textureId;
        boolean flipped;

        long enqueueTimeMillis;

    }

    /**
     * A read result posted to the looper thread; the message owns buffer until deliverFrame or
     * recycleBuffer puts it back in the pool.
     */
    static class OutputFrame
    {
        ByteBuffer buffer;
        long timestamp;
        boolean flipped;

        long enqueueTimeMillis;
    }

    /**
     * Returns null if not ready, no handler or zero timestamp; otherwise a fresh one-permit
     * semaphore, so acquiring it never blocks. Synchronized, as run() frees the GraphicBuffers.
     */
    @Override
    public synchronized Semaphore frameAvailable(int textureId, long timestamp, boolean flipped)
    {
        synchronized (lock)
        {
            if(!looperReady)
                return null;
        }

        Handler handler = this.handler;
        if (handler == null)
            return null;

        if (timestamp == 0)
        {
            Log.w(TAG, "got SurfaceTexture with timestamp of zero");
            return null;
        }

        long startTime = System.currentTimeMillis();

        InputFrame fi = new InputFrame();
        fi.textureId = textureId;
        fi.timestamp = timestamp;
        fi.flipped = flipped;
        if(FilterConstants.VOIP_PROFILE)
            fi.enqueueTimeMillis = System.currentTimeMillis();
        pendingFrames.add(fi);

        // The pool is sized by the first frame. At 720x1280, each of the three buffers takes
        // 720*1280*4 = 3,686,400 bytes.
        if (bufferPool == null)
        {
            bufferPool = new ArrayBlockingQueue<>(BUFFER_POOL_SIZE);
            for (int i = 0; i < BUFFER_POOL_SIZE; i++)
            {
                ByteBuffer buffer = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
                bufferPool.add(buffer);
            }
        }

        // Keeps four frames back. Frames 1 to 4 only queue; frame 5 brings the size to five, so
        // frame 1 is read and 2 to 5 remain. Each later call then reads the frame from four calls
        // earlier.
        if (pendingFrames.size() == 5)
        {
            InputFrame inputFrame = pendingFrames.poll();
            if (inputFrame != null)
            {
                ByteBuffer buffer = bufferPool.poll();
                // With the pool empty, the polled frame is dropped unread, yet the call still
                // returns a semaphore.
                if (buffer != null)
                {
                    // isFirstRead marks a texture whose GraphicBuffer is created just now; that
                    // first read is posted as RECYCLE, so the callback never sees it.
                    boolean isFirstRead = false;

                    GraphicBufferHolder holder = graphicBuffers.get(inputFrame.textureId);
                    if(holder == null)
                    {
                        isFirstRead = true;
                        holder = new GraphicBufferHolder();
                        holder.initBuffer(mWidth, mHeight);
                        graphicBuffers.put(inputFrame.textureId, holder);
                        Log.d(TAG, "init GraphicBuffer, width: %d, height: %d", mWidth, mHeight);
                    }

                    // After a restart at a new size, an old buffer is replaced here and discarded.
                    // The new buffer returns to the pool once delivered or recycled, so the pool
                    // settles on the current size.
                    if(buffer.capacity() != mWidth * mHeight * 4)
                    {
                        buffer = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
                        Log.d(TAG, "alloc buffer");
                    }

                    long localStartTime = System.currentTimeMillis();
                    // The texture stays bound only while the holder reads. These GL calls run on
                    // the calling thread, so a GL context must be current there.
                    OpenGlUtils.bindTexture(GLES20.GL_TEXTURE_2D, inputFrame.textureId);
                    holder.readPixels(buffer, mWidth, mHeight);
                    OpenGlUtils.bindTexture(GLES20.GL_TEXTURE_2D, 0);

                    if(FilterConstants.VOIP_PROFILE)
                        Log.d(TAG, "read cost: " + (System.currentTimeMillis() - localStartTime));

                    OutputFrame outputFrame = new OutputFrame();
                    outputFrame.buffer = buffer;
                    outputFrame.timestamp = inputFrame.timestamp;
                    outputFrame.flipped = inputFrame.flipped;
                    if(FilterConstants.VOIP_PROFILE)
                    {
                        outputFrame.enqueueTimeMillis = inputFrame.enqueueTimeMillis;
                    }

                    if(isFirstRead)
                    {
                        handler.sendMessage(handler.obtainMessage(MSG_RECYCLE_FRAME, outputFrame));
                    }
                    else
                    {
                        handler.sendMessage(handler.obtainMessage(MSG_DELIVER_FRAME, outputFrame));
                    }
                }
            }
        }

        if(FilterConstants.VOIP_PROFILE)
        {
            long endTime = System.currentTimeMillis();
            Log.d(TAG, "total read cost: " + (endTime - startTime));
        }

        return new Semaphore(1);
    }

    @Override
    public void invalidAllFrame()
    {
        // Runs on the caller's thread and discards queued frames unread; buffers already posted to
        // the looper are still delivered or recycled.
        pendingFrames.clear();
    }

    /**
     * Prepares the Looper, publishes the handler, wakes startRecording, then blocks in loop()
     * until QUIT. Resetting the flags afterwards lets a later startRecording start another thread.
     */
    @Override
    public void run()
    {
        Log.i(TAG, "Encoder thread enter");

        Looper.prepare();
        synchronized (lock)
        {
            handler = new ReaderHandler(this);
            looperReady = true;
            lock.notify();
        }
        Looper.loop();

        synchronized (lock)
        {
            running = false;
            looperReady = false;
            handler = null;
        }

        // GraphicBuffers are freed on the looper thread after the loop ends, though created on the
        // caller's thread; frameAvailable holds this monitor while it reads, so none is freed under
        // a read.
        synchronized (this)
        {
            for(GraphicBufferHolder holder: graphicBuffers.values())
            {
                holder.release();
            }
            graphicBuffers.clear();
        }

        Log.i(TAG, "Encoder thread exiting");
    }

    /**
     * Holds the reader only weakly; once it has been collected, messages are dropped with a
     * warning.
     */
    private static class ReaderHandler extends Handler
    {
        private WeakReference<SyncEGLImageReader> readerRef;

        public ReaderHandler(SyncEGLImageReader reader)
        {
            readerRef = new WeakReference<>(reader);
        }

        @Override
        public void handleMessage(Message msg)
        {
            int what = msg.what;
            Object obj = msg.obj;

            SyncEGLImageReader reader = readerRef.get();
            if (reader == null)
            {
                Log.w(TAG, "reader is null");
                return;
            }

            switch (what)
            {
                case MSG_STOP:
                    reader.handleStop();
                    break;
                case MSG_DELIVER_FRAME:
                    reader.deliverFrame((OutputFrame)obj);
                    break;
                case MSG_RECYCLE_FRAME:
                    reader.recycleBuffer((OutputFrame) obj);
                    break;
                case MSG_QUIT:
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
     * Returns the buffer to the pool without calling the callback.
     */
    void recycleBuffer(OutputFrame frame)
    {
        bufferPool.add(frame.buffer);
    }

    /**
     * Flipped frames are reported as NORMAL and others as ROTATION_180. The callback must be done
     * with frame.buffer when it returns, since the buffer then goes back to the pool and a later
     * read overwrites it.
     */
    void deliverFrame(OutputFrame frame)
    {
        if(callback != null)
        {
            callback.onReadData(frame.timestamp, frame.buffer, mHeight, mWidth, frame.flipped ? Rotation.NORMAL : Rotation.ROTATION_180);
        }
        if(FilterConstants.VOIP_PROFILE)
        {
            Log.d(TAG, "frame entire cost: " + (System.currentTimeMillis() - frame.enqueueTimeMillis));
        }
        bufferPool.add(frame.buffer);
    }

    /**
     * STOP does no work here; the loop ends on the QUIT that follows it.
     */
    void handleStop()
    {

    }

    /**
     * Creates an android.view.GraphicBuffer by reflection and reads its mNativeObject field as a
     * long. Any failure is logged and caught, giving (0, null), or (0, object) if the field is
     * absent. Callers treat a first value of 0 as failure.
     */
    public static Pair<Long, Object> createGraphicBuffer(int width, int height)
    {
        long directBufferId = 0l;
        Object graphicBufferObj = null;

        try
        {
            Class<?> graphicBufferCls = Class.forName("android.view.GraphicBuffer");
            Method createMethod = graphicBufferCls.getMethod("create", int.class, int.class, int.class, int.class);
            graphicBufferObj = createMethod.invoke(null, width, height, 2, 3);
            Field[] fields = graphicBufferCls.getDeclaredFields();
            for (int i = 0; i < fields.length; i++)
            {
                // setAccessible lets a private field be read.
                fields[i].setAccessible(true);
                if ("mNativeObject".equals(fields[i].getName()))
                {
                    directBufferId = (long) fields[i].get(graphicBufferObj);
                }
            }

            Log.d(TAG, "graphicBuffer : " + graphicBufferObj);

        }
        catch (Throwable t)
        {
            Log.e(TAG, "can't create GraphicBuffer using Reflection", t);
        }

        return new Pair<>(directBufferId, graphicBufferObj);
    }

    /**
     * Holds one native buffer id, where 0 means none; with 0, readPixels leaves the ByteBuffer as
     * it was and release does nothing.
     */
    static class GraphicBufferHolder
    {
        long nativeBufferId = 0;
        Object graphicBufferObject;

        public void initBuffer(int width, int height)
        {
            // On the reflection path, a zero pointer leaves nativeBufferId at 0. Otherwise the
            // wrapped id is kept together with the Java object, which stays referenced until
            // release.
            if(FilterCompat.useReflectionToCreateBuffer)
            {
                Pair<Long, Object> pair = createGraphicBuffer(width, height);
                if(0l != pair.first)
                {
                    nativeBufferId = FuMedia.wrapGraphicBuffer(width, height, pair.first);
                    graphicBufferObject = pair.second;
                }
            }
            else
            {
                nativeBufferId = FuMedia.initGraphicBuffer(width, height);
            }
            Log.i(TAG, "init GrpahicBuffer, directId: " + nativeBufferId);
        }

        public void readPixels(ByteBuffer pixels, int width, int height)
        {
            if(0 != nativeBufferId)
            {
                FuMedia.readGraphicBuffer(nativeBufferId, pixels, width, height);
            }
        }

        /**
         * Zeroes the id before destroying it, so a repeated call does nothing. Both branches
         * destroy the id; the reflection branch also drops the Java object.
         */
        public void release()
        {
            if(0 != nativeBufferId)
            {
                Log.i(TAG, "destroy graphic bufferId: " + nativeBufferId);
                long bufferId = nativeBufferId;
                nativeBufferId = 0;
                if(FilterCompat.useReflectionToCreateBuffer)
                {
                    graphicBufferObject = null;
                    FuMedia.destroyGraphicBuffer(bufferId);
                }
                else
                {
                    FuMedia.destroyGraphicBuffer(bufferId);
                }
            }
        }
    }
}
