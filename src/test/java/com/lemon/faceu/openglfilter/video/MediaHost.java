/*
 * Stands in for a device's media stack under Robolectric: every shadow codec copies its input
 * buffer straight to its output, and each file path serves the tracks registered for it. install
 * must run before addMovie or addAudio, and before any composer, mixer or writer is made. pcm
 * builds the raw 16 kHz mono audio that the tracks hold. runUntil drives the main looper so that
 * callbacks the library posts there are delivered to the tests.
 */
package com.lemon.faceu.openglfilter.video;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import com.lemon.faceu.openglfilter.common.FilterCore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.util.function.BooleanSupplier;

/** The device for the library under Robolectric: its codecs copy data through, and files hold the tracks given here. */
final class MediaHost {
    /**
     * The size of one video frame's sample; the video decoder's buffers use the same size, so each
     * buffer holds exactly one frame.
     */
    static final int FRAME_BYTES = 1000;

    static void install() {
        // The two encoders share this config; its 4096-byte buffers fit one 640-byte audio block
        // or one 1000-byte frame.
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> out.put(in)));
        // 640 bytes is 20 ms of 16-bit mono audio at 16 kHz (32 bytes per ms), so each decoded
        // audio buffer is one 20 ms block.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(640, 640, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, copy);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, copy);
        FilterCore.initialize(RuntimeEnvironment.getApplication());
    }

    /** A 64x36 video of the given frames at 10 fps, with 16 kHz mono audio when pcm is given. */
    static void addMovie(String path, int frames, byte[] pcm) {
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 36);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        // The frames are all zero bytes, since the copying codecs never look at their content.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[frames * FRAME_BYTES]);
        if (pcm != null) {
            // The audio goes under the same path, so the extractor sees two tracks: video first,
            // then audio.
            addAudio(path, pcm);
        }
    }

    static void addAudio(String path, byte[] pcm) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 1), pcm);
    }

    /** 16-bit little-endian samples of one value, ms long at 16 kHz mono. */
    static byte[] pcm(int ms, int value) {
        // 16000 samples per second * 2 bytes = 32 bytes per ms; pcm(20, v) gives one 640-byte
        // block.
        byte[] pcm = new byte[ms * 32];
        for (int i = 0; i < pcm.length; i += 2) {
            // Low byte first; only the low 16 bits of value survive. For 1000 (0x03E8), each pair
            // is 0xE8, 0x03.
            pcm[i] = (byte) value;
            pcm[i + 1] = (byte) (value >> 8);
        }
        return pcm;
    }

    /** Runs the main looper until done, for up to 20 seconds. */
    static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // 400 passes with a 50 ms sleep each caps the wait at about 20 seconds; each pass runs the
        // main looper's posted work and then lets the background threads advance.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle delivers anything posted during the last sleep. The result is returned
        // rather than asserted, so callers decide whether a timeout fails the test.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }
}
