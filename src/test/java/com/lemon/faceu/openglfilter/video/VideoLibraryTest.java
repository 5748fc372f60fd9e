/*
 * Exercises the video library's parts on the fake device from MediaHost: the composer end to end,
 * the multi-input audio mixer, the audio extractor, the movie and audio writers, the audio
 * fetcher's argument checks, and the recorder. Each test gets a fresh temporary directory and a
 * fresh fake codec setup. Results are observed three ways: listener callbacks, logs written under
 * known tags, and the blocks caught by recordingSink. The mixer tests reach into the mixer's
 * buffers and semaphore to set up one exact interleaving between threads.
 */
package com.lemon.faceu.openglfilter.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.lemon.faceu.openglfilter.common.FilterCore;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageFilter;
import com.lemon.faceu.openglfilter.gpuimage.draw.Rotation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoLibraryTest {
    private File dir;
    /**
     * Written from the library's threads as well as the test thread, so every access is guarded by
     * synchronized on the list itself.
     */
    private final List<String> written = new ArrayList<>();
    /**
     * Records each block as "size@timeUs:firstSample", reading the first sample as signed 16-bit
     * little-endian. For example, bytes 0x10, 0x27 give 10000, and a clamped block gives 32767.
     */
    private final AudioSink recordingSink = (data, size, timeUs, bytesPerMs) -> {
        synchronized (written) {
            written.add(size + "@" + timeUs + ":" + (short) ((data[1] << 8) | (data[0] & 0xff)));
        }
    };

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("video").toFile();
        // Runs before each test, so every test starts with copy-through codecs already registered.
        MediaHost.install();
    }

    private String path(String name) {
        return new File(dir, name).getPath();
    }

    /**
     * Counts the logs under tag whose message starts with start; the tests use it to count tracks
     * added to the muxer.
     */
    private static long logs(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.startsWith(start)).count();
    }

    /** Composes and returns what the listener heard: the output path, "error", or null. */
    private String compose(String input, String audio, boolean videoOnly, boolean keepOriginalSize, boolean stopAtOnce) throws Exception {
        // A plain GPUImageFilter and a 4x4 overlay keep rendering trivial, so the tests check data
        // flow and not the picture.
        VideoEffectComposer composer = new VideoEffectComposer(input, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888),
                audio, path("out.mp4"), videoOnly, keepOriginalSize, new GPUImageFilter());
        String[] heard = new String[1];
        composer.setListener(new VideoEffectComposer.ComposerListener() {
            @Override
            public void onComposeError() {
                heard[0] = "error";
            }

            @Override
            public void onComposeFinished(String outputPath) {
                // A second onComposeFinished turns the answer into "twice", so a repeated callback
                // fails the caller's equality check.
                heard[0] = heard[0] == null ? outputPath : "twice";
            }
        });
        composer.start();
        if (stopAtOnce) {
            // Stop comes right after start. Completion is judged by the composer clearing its
            // renderer and movieWriter fields, because stop is expected to give no callback.
            composer.stop();
            MediaHost.runUntil(() -> composer.renderer == null && composer.movieWriter == null);
        } else {
            MediaHost.runUntil(() -> heard[0] != null);
        }
        return heard[0];
    }

    @Test
    public void composerWritesVideoAndMixedAudio() throws Exception {
        // Four frames and 300 ms of audio, which is 9600 bytes or fifteen 640-byte blocks; the
        // music is 500 ms long.
        MediaHost.addMovie(path("in.mp4"), 4, MediaHost.pcm(300, 100));
        MediaHost.addAudio(path("music.m4a"), MediaHost.pcm(500, 200));
        assertEquals(path("out.mp4"), compose(path("in.mp4"), path("music.m4a"), false, false, false));
        // Two tracks, video and audio, are added to the muxer.
        assertEquals(2, logs("Movie.MovieWriter", "add track"));
        // Input 0's fifteen 20 ms blocks and the one that hears its end, none repeated; no video frames reach the file here.
        assertEquals(16 * 640, new File(path("out.mp4")).length());
        // With keepOriginalSize false, the encoder is set up 1136 wide instead of the input's 64.
        assertTrue(ShadowLog.getLogsForTag("VideoEncoder").stream().anyMatch(log -> log.msg.contains("width=1136")));
    }

    @Test
    public void videoOnlyKeepsTheSecondAudioOrNone() throws Exception {
        MediaHost.addMovie(path("in.mp4"), 3, MediaHost.pcm(200, 100));
        MediaHost.addAudio(path("music.m4a"), MediaHost.pcm(500, 200));
        // With videoOnly true and a second audio file, the music alone supplies the audio track;
        // keepOriginalSize true keeps the 64-pixel width.
        assertEquals(path("out.mp4"), compose(path("in.mp4"), path("music.m4a"), true, true, false));
        assertEquals(2, logs("Movie.MovieWriter", "add track"));
        assertTrue(ShadowLog.getLogsForTag("VideoEncoder").stream().anyMatch(log -> log.msg.contains("width=64")));
        ShadowLog.clear();
        // With no second audio and videoOnly true, only the video track is added.
        assertEquals(path("out.mp4"), compose(path("in.mp4"), null, true, false, false));
        assertEquals(1, logs("Movie.MovieWriter", "add track"));
    }

    @Test
    public void unreadableInputIsAComposeError() throws Exception {
        // Three arbitrary bytes with no registered track make an unreadable file, and the test
        // expects onComposeError instead of a hang.
        Files.write(new File(path("broken.mp4")).toPath(), new byte[] {1, 2, 3});
        assertEquals("error", compose(path("broken.mp4"), null, false, false, false));
    }

    @Test
    public void stopEndsComposingWithoutACallback() throws Exception {
        // 50 frames and 5 s of audio are long enough that the stop arrives while composing is
        // still in progress.
        MediaHost.addMovie(path("in.mp4"), 50, MediaHost.pcm(5000, 100));
        assertNull(compose(path("in.mp4"), null, false, false, true));
    }

    @Test
    public void mixerClampsSumsMutesInputZeroAndEndsWithIt() throws Exception {
        // 100 ms at 30000 is five blocks; 300 ms at 10000 is fifteen blocks. Their sum, 40000, is
        // beyond the 16-bit range.
        MediaHost.addAudio(path("a.m4a"), MediaHost.pcm(100, 30000));
        MediaHost.addAudio(path("b.m4a"), MediaHost.pcm(300, 10000));
        int[] finished = {0};
        MultiAudioMixer mixer = new MultiAudioMixer(new String[] {path("a.m4a"), path("b.m4a")}, false, () -> finished[0]++);
        mixer.setSink(recordingSink);
        mixer.start();
        // The finish callback is counted, not just flagged, so the check below can tell that it
        // fired exactly once.
        assertTrue(MediaHost.runUntil(() -> finished[0] > 0));
        mixer.release();
        // 30000 + 10000 clamps while input 0 lasts (five 20 ms blocks); then input 0 mixes as silence
        // for the one block that hears its end, long before input 1's fifteen blocks, and nothing after.
        assertEquals(List.of("640@0:32767", "640@20000:32767", "640@40000:32767", "640@60000:32767", "640@80000:32767", "640@100000:10000"), written);
        assertEquals(1, finished[0]);

        written.clear();
        finished[0] = 0;
        // With the flag set to true, input 0 is muted, so the first block carries input 1's 10000
        // alone.
        mixer = new MultiAudioMixer(new String[] {path("a.m4a"), path("b.m4a")}, true, () -> finished[0]++);
        mixer.setSink(recordingSink);
        mixer.start();
        assertTrue(MediaHost.runUntil(() -> finished[0] > 0));
        mixer.release();
        assertEquals("640@0:10000", written.get(0));
    }

    @Test
    public void aStopReachesAWriterThatThenFindsItsBufferFull() throws Exception {
        MediaHost.addAudio(path("a.m4a"), MediaHost.pcm(100, 1));
        MultiAudioMixer mixer = new MultiAudioMixer(new String[] {path("a.m4a"), path("a.m4a")}, false, () -> { });
        // Input 1's buffer is marked full and the semaphore is held, so the writer thread has to
        // block on the semaphore.
        mixer.buffers[1].filledBytes = mixer.buffers[1].buffer.length;
        mixer.semaphore.acquire();
        Thread writer = new Thread(() -> mixer.new MixerInput(1).writeData(new byte[640], 640, 0, 32));
        writer.setDaemon(true);
        writer.start();
        // The stop must come only after the writer is waiting on the semaphore; otherwise this
        // interleaving would not be tested.
        while (!mixer.semaphore.hasQueuedThreads()) {
            Thread.sleep(10);
        }
        // The stop is requested before the semaphore is released. The writer then wakes with its
        // buffer still full and must return instead of waiting again; the join below fails the
        // test if it is left hanging.
        mixer.requestStop();
        mixer.semaphore.release();
        writer.join(5000);
        assertFalse(writer.isAlive());
    }

    @Test
    public void extractorReadsPathsAndAssetsWithRisingTimestamps() throws Exception {
        MediaHost.addAudio(path("a.m4a"), MediaHost.pcm(100, 5));
        AudioExtractor extractor = new AudioExtractor(FilterCore.getContext(), path("a.m4a"));
        extractor.setDataSink(recordingSink);
        extractor.play();
        // 100 ms gives five 640-byte blocks; their timestamps rise by 20000 µs, which is 640 bytes
        // at 32 bytes per ms.
        assertEquals(List.of("640@0:5", "640@20000:5", "640@40000:5", "640@60000:5", "640@80000:5"), written);

        // Every file descriptor is mapped to the data source "asset", so an asset path reads the
        // track registered under that name.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        MediaHost.addAudio("asset", MediaHost.pcm(40, 7));
        written.clear();
        extractor = new AudioExtractor(FilterCore.getContext(), "assets://fonts/iconfont.ttf");
        extractor.setDataSink(recordingSink);
        extractor.play();
        assertEquals(List.of("640@0:7", "640@20000:7"), written);
    }

    @Test
    public void writerTakesTracksBeforeStartAndOneFormatChange() throws Exception {
        AudioWriter audio = new AudioWriter(16000, 1);
        // Draining before the writer has been added to a started MovieWriter throws.
        assertThrows(RuntimeException.class, () -> audio.drainEncoder(null, 0, false));
        MovieWriter writer = new MovieWriter(new File(path("w.mp4")));
        writer.start();
        // Tracks can only be added before start; a late addWriter throws.
        assertThrows(RuntimeException.class, () -> writer.addWriter(audio));
        writer.release();
        audio.release();
    }

    @Test
    public void fetcherRefusesEightKilohertzAndTheMonoFlag() {
        assertThrows(RuntimeException.class, () -> new AudioFetcher(AudioFetcher.SAMPLE_RATE_8K, AudioFetcher.CHANNELS_STEREO));
        assertThrows(RuntimeException.class, () -> new AudioFetcher(AudioFetcher.SAMPLE_RATE_16K, AudioFetcher.CHANNEL_MONO));
    }

    @Test
    public void recorderWritesRenderedFramesAndMicrophoneAudio() throws Exception {
        File output = new File(path("record.mp4"));
        // The test expects the constructor to log 960x720 as the recording size for these preview,
        // picture and rotation arguments.
        MovieRecorder recorder = new MovieRecorder(output, 720, 1280, 640, 480, Rotation.ROTATION_90, 20);
        assertTrue(ShadowLog.getLogsForTag("MovieRecorder").stream().anyMatch(log -> log.msg.equals("record video, width: 960, height: 720")));
        recorder.start();
        for (int frame = 1; frame <= 3; frame++) {
            // Frame times are in nanoseconds, 50 ms apart; the second frame also passes true. Each
            // call returns a semaphore that is released once the frame has been drawn.
            Semaphore drawn = recorder.renderFrame(7, frame * 50_000_000L, frame == 2);
            assertTrue(drawn.tryAcquire(5, TimeUnit.SECONDS));
        }
        // Gives the background threads time to run before the stop.
        Thread.sleep(300);
        recorder.stop();
        // After stop, renderFrame gives null instead of a semaphore.
        assertNull(recorder.renderFrame(7, 1, false));
        // The recording holds both a video track and a microphone audio track.
        assertEquals(2, logs("Movie.MovieWriter", "add track"));
        assertTrue(output.length() > 0);
    }
}
