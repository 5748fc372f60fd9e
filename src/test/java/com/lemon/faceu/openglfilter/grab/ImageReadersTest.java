/*
 * Tests PBOImageReader and SyncEGLImageReader by feeding frames through frameAvailable(texture,
 * timestamp, flag) and recording what reaches the callback. started installs a callback that logs
 * timestamp, rotation and buffer size, then starts recording with no EGL context at the given
 * size; expect and await pair a latch with the number of callbacks a step should produce. Buffer
 * sizes follow the recording size at 4 bytes per pixel: 4x2 gives 32 and 8x2 gives 64. One test
 * installs GPU shadows so each delivered buffer carries the texture id of its own frame.
 */
package com.lemon.faceu.openglfilter.grab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.lemon.faceu.openglfilter.gpuimage.draw.Rotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImageReadersTest {
    /** The GPU under the pixel-buffer reader: a draw fills the frame with its texture's id, and a read takes the frame. */
    @Implements(GLES20.class)
    public static class ShadowGpu extends ShadowGLES20 {
        /**
         * The last bound texture, the texture of the last draw, and the texture at the last read;
         * read stays null until the first read, so mapping before it returns null.
         */
        static volatile int bound;
        static volatile int drawn;
        static volatile Integer read;

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            bound = texture;
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            // A draw records whichever texture is bound at that moment.
            drawn = bound;
        }
    }

    @Implements(GLES30.class)
    public static class ShadowGpuReads {
        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, int offset) {
            // The offset form of glReadPixels, which reads into a bound pixel buffer, takes a
            // snapshot of the drawn texture.
            ShadowGpu.read = ShadowGpu.drawn;
        }

        @Implementation
        protected static Buffer glMapBufferRange(int target, int offset, int length, int access) {
            if (ShadowGpu.read == null) {
                return null;
            }
            // Fills the mapped range with the texture id's low byte, e.g. 32 bytes of 11 for
            // texture 11 at 4x2, then flips the buffer so it is read from position 0.
            ByteBuffer pixels = ByteBuffer.allocate(length);
            while (pixels.hasRemaining()) {
                pixels.put(ShadowGpu.read.byteValue());
            }
            return pixels.flip();
        }
    }

    private final List<String> read = new ArrayList<>();
    /**
     * Starts as a zero-count latch, so callbacks arriving before the first expect do no harm;
     * expect swaps in a new latch, and callbacks count down whichever one is current.
     */
    private final CountDownLatch[] expected = {new CountDownLatch(0)};

    private void expect(int frames) {
        expected[0] = new CountDownLatch(frames);
    }

    private void await() throws InterruptedException {
        // Fails if the expected callbacks do not arrive within 5 s.
        assertTrue(expected[0].await(5, TimeUnit.SECONDS));
    }

    private IImageReader started(IImageReader reader, int width, int height) {
        // Appends under the list's lock and counts the current latch down, so the test thread
        // waits for deliveries instead of assuming they happened inside frameAvailable.
        reader.setImageReaderCallback((timestamp, buffer, w, h, rotation) -> {
            synchronized (read) {
                read.add(timestamp + " " + rotation + " " + buffer.capacity());
            }
            expected[0].countDown();
        });
        reader.startRecording(EGL14.EGL_NO_CONTEXT, width, height);
        return reader;
    }

    /** Waits until every pooled buffer is back. */
    private static void settle(SyncEGLImageReader reader) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, until the pool holds 3 buffers; on timeout it
        // returns without failing.
        for (int i = 0; i < 500 && reader.bufferPool.size() < 3; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void pboReaderDeliversEachFrameTwoFramesLate() throws Exception {
        PBOImageReader reader = new PBOImageReader();
        // Before startRecording frameAvailable returns null, and afterwards a zero timestamp still
        // returns null.
        assertNull(reader.frameAvailable(5, 1, false));
        started(reader, 4, 2);
        assertNull(reader.frameAvailable(5, 0, false));
        expect(1);
        // After frames 1 to 3 the list holds only frame 1, with NORMAL rotation and 32 bytes, and
        // frame 1's semaphore is released.
        Semaphore semaphore = reader.frameAvailable(5, 1, false);
        reader.frameAvailable(5, 2, true);
        reader.frameAvailable(5, 3, false);
        await();
        assertTrue(semaphore.tryAcquire(5, TimeUnit.SECONDS));
        assertEquals(List.of("1 NORMAL 32"), read);

        // After invalidAllFrame, frames 2 and 3 never reach the callback; of frames 4 to 6 fed
        // before stopRecording, only 4 does, and the reader has stopped running.
        reader.invalidAllFrame();
        expect(1);
        reader.frameAvailable(5, 4, false);
        reader.frameAvailable(5, 5, false);
        reader.frameAvailable(5, 6, false);
        reader.stopRecording();
        await();
        assertEquals(List.of("1 NORMAL 32", "4 NORMAL 32"), read);
        assertFalse(reader.isRunning());
    }

    @Test
    @Config(shadows = {ShadowGpu.class, ShadowGpuReads.class})
    public void pboReaderSendsEachFramesOwnPixelsAndANewSessionStartsAfresh() throws Exception {
        PBOImageReader reader = new PBOImageReader();
        reader.setImageReaderCallback((timestamp, buffer, w, h, rotation) -> {
            synchronized (read) {
                read.add(timestamp + ":" + buffer.get(0) + "/" + buffer.capacity());
            }
            expected[0].countDown();
        });
        reader.startRecording(EGL14.EGL_NO_CONTEXT, 4, 2);
        // Each frame uses texture 10 plus its number, so the first byte shows whose pixels a
        // buffer holds: frame 1 carries 11.
        expect(2);
        for (int frame = 1; frame <= 4; frame++) {
            reader.frameAvailable(10 + frame, frame, false);
        }
        await();
        // Frames 3 and 4 are still queued at this stop.
        reader.stopRecording();
        // After the restart at 8x2, only frame 5 of frames 5 to 7 arrives, with its own texture 15
        // and 64 bytes, and frames 3 and 4 never appear.
        reader.startRecording(EGL14.EGL_NO_CONTEXT, 8, 2);
        expect(1);
        for (int frame = 5; frame <= 7; frame++) {
            reader.frameAvailable(10 + frame, frame, false);
        }
        await();
        reader.stopRecording();
        assertEquals(List.of("1:11/32", "2:12/32", "5:15/64"), read);
    }

    @Test
    public void syncReaderRecyclesEachTexturesFirstReadAndDeliversTheLaterOnes() throws Exception {
        SyncEGLImageReader reader = (SyncEGLImageReader) started(new SyncEGLImageReader(), 4, 2);
        assertNull(reader.frameAvailable(5, 0, false));
        expect(2);
        for (long timestamp = 1; timestamp <= 7; timestamp++) {
            // All frames use texture 5 and only timestamp 3 is flagged; every returned semaphore
            // can be taken at once.
            Semaphore semaphore = reader.frameAvailable(5, timestamp, timestamp == 3);
            assertTrue(semaphore.tryAcquire());
        }
        await();
        // Timestamp 1, the first read on texture 5, is absent; 2 arrives with ROTATION_180 and 3,
        // the flagged frame, with NORMAL.
        assertEquals(List.of("2 ROTATION_180 32", "3 NORMAL 32"), read);
        reader.stopRecording();
    }

    @Test
    public void syncReaderDropsFramesWhenNoBufferIsFreeAndResizesBuffers() throws Exception {
        CountDownLatch blocked = new CountDownLatch(1);
        SyncEGLImageReader reader = (SyncEGLImageReader) started(new SyncEGLImageReader(), 4, 2);
        // The new callback waits until blocked opens, which holds up delivery while more frames
        // arrive.
        reader.setImageReaderCallback((timestamp, buffer, w, h, rotation) -> {
            try {
                blocked.await();
            } catch (InterruptedException ignored) {
            }
            synchronized (read) {
                read.add(timestamp + " " + buffer.capacity());
            }
            expected[0].countDown();
        });
        for (long timestamp = 1; timestamp <= 5; timestamp++) {
            reader.frameAvailable(5, timestamp, false);
        }
        settle(reader);
        expect(3);
        for (long timestamp = 6; timestamp <= 9; timestamp++) {
            reader.frameAvailable(5, timestamp, false);
        }
        // Unblocking lets three deliveries through, timestamps 2 to 4; timestamps 1, 5 and 6
        // appear in neither list.
        blocked.countDown();
        await();
        assertEquals(List.of("2 32", "3 32", "4 32"), read);
        reader.stopRecording();

        // Frames queued before the stop are read after the restart, into buffers of the new size.
        read.clear();
        reader.startRecording(EGL14.EGL_NO_CONTEXT, 8, 2);
        // The four callbacks are 7, 8 and 9, queued before the stop but delivered in 64-byte
        // buffers, and then 11; timestamp 10, the first frame on texture 6, is absent, as
        // timestamp 1 was above.
        expect(4);
        for (long timestamp = 10; timestamp <= 15; timestamp++) {
            reader.frameAvailable(6, timestamp, false);
            settle(reader);
        }
        await();
        assertEquals(List.of("7 64", "8 64", "9 64", "11 64"), read);
        reader.stopRecording();
    }
}
