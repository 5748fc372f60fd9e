/*
 * Composes one short clip end to end, the way an app would use the library, against the
 * copy-through device that MediaHost fakes. MediaHost must be installed and given its tracks
 * before the composer is built. The listener's result is written into a one-element array and
 * polled on the main looper until it is set. The test prints the callback's value and the output
 * size, and asserts nothing.
 */
package com.lemon.faceu.openglfilter.video;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lemon.faceu.openglfilter.gpuimage.switchface.TwoPeopleSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The library's example, as an app calls it: composes a video with its own audio mixed with a
 * second file, an overlay and a filter, and prints what onComposeFinished reports and what the
 * output holds. Run: mvn -q test -Dtest=ComposeExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeExample {

    @Test
    public void compose() throws Exception {
        File dir = Files.createTempDirectory("compose").toFile();
        String input = new File(dir, "input.mp4").getPath();
        String music = new File(dir, "music.m4a").getPath();
        String output = new File(dir, "output.mp4").getPath();
        // Registers the fake codecs before any track is added or any codec is asked for.
        MediaHost.install();
        // Five video frames, plus 500 ms of audio whose samples are all 1000: 500 * 32 = 16000
        // bytes.
        MediaHost.addMovie(input, 5, MediaHost.pcm(500, 1000));
        MediaHost.addAudio(music, MediaHost.pcm(800, 2000));

        Bitmap overlay = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        // Alpha 128 makes the overlay half transparent, so it blends over the frames instead of
        // hiding them.
        overlay.eraseColor(Color.argb(128, 255, 200, 0));
        // The two false flags ask for the movie's own audio mixed with the music, at the
        // composer's output size instead of the input's 64x36.
        VideoEffectComposer composer = new VideoEffectComposer(input, overlay, music, output, false, false, new TwoPeopleSwitch());
        // A one-element array lets the anonymous listener write a result that the test method can
        // then read.
        String[] finished = new String[1];
        composer.setListener(new VideoEffectComposer.ComposerListener() {
            @Override
            public void onComposeError() {
                finished[0] = "error";
            }

            @Override
            public void onComposeFinished(String outputPath) {
                finished[0] = outputPath;
            }
        });
        composer.start();
        // Polls for up to 20 seconds; if neither callback comes, the print shows null.
        MediaHost.runUntil(() -> finished[0] != null);
        System.out.println("onComposeFinished: " + finished[0]);
        System.out.println("the output holds " + new File(output).length() + " bytes of muxed samples");
    }
}
