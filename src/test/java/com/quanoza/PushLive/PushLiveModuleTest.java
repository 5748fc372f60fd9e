/*
 * Drives the PushLive React module through the bridge as JavaScript would, and checks which screen
 * each call starts and which extras it carries. Before every test, startApp builds MainActivity
 * under Robolectric and takes the React context from the application's host. call() passes a
 * method name and a JSON argument array to callNativeMethod, then reads the intent that
 * MainActivity recorded as its next started activity. The routing tests change one status string
 * and compare component class names. The push test goes further: it builds the opened screen from
 * that intent on a faked camera, encoders and permissions, then waits for a status text.
 */
package com.quanoza.PushLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.view.TextureView;
import android.widget.TextView;

import com.facebook.react.bridge.ReactContext;
import com.quanoza.LiveModule.stream.PublishDemo;
import com.quanoza.MainActivity;
import com.quanoza.MainApplication;
import com.quanoza.PlayModule.impl.UEasyPlayerActivity;
import com.quanoza.PlayModule.impl.UNotNotUpLoadActivity;
import com.quanoza.PlayModule.impl.UNotUpLoadActivity;
import com.quanoza.PlayModule.impl.UUpLoadingActivity;
import com.quanoza.PlayModule.impl.UVideoCheckNotPassActivity;
import com.quanoza.PlayModule.impl.UVideoCheckingActivity;
import com.quanoza.PlayModule.impl.UVideoDisplayingActivity;
import com.quanoza.PlayModule.impl.UVideoUndercarriageActivity;
import com.quanoza.PlayModule.impl.UVideoViewActivity;
import com.quanoza.R;
import com.selvalio.ulive.service.PublishControllerStandIn;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushLiveModuleTest {
    private ActivityController<MainActivity> main;
    private ReactContext react;

    @Before
    public void startApp() {
        // setup() runs create, start and resume, so the activity is resumed before any call;
        // withoutAnActivityACallFails pauses it afterwards to make calls fail.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // ReactActivity's onCreate creates this context, so it can be read only after setup().
        react = ((MainApplication) main.get().getApplication()).mReactNativeHost.getReactInstanceManager().getCurrentReactContext();
    }

    /** Calls PushLive as JavaScript does and returns the intent of the screen it opens. */
    private Intent call(String method, String jsonArgs) throws Exception {
        react.callNativeMethod("PushLive", method, new JSONArray(jsonArgs));
        // getNextStartedActivity removes the oldest recorded intent, so each call() uses exactly
        // one. A call that started nothing gives null, and screen() then throws.
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void toPlayOpensThePlayerWithTheUri() throws Exception {
        Intent intent = call("ToPlay", "[\"http://v.test/a.mp4\"]");
        assertEquals(UVideoViewActivity.class.getName(), screen(intent));
        assertEquals("http://v.test/a.mp4", intent.getStringExtra(PushLiveModule.KEY_URI));
        // The default 0 passed to getIntExtra makes a missing extra fail this check, since the
        // module must send 1.
        assertEquals(1, intent.getIntExtra(PushLiveModule.KEY_START_ON_PREPARED, 0));
    }

    @Test
    public void toRecodeVideoPassesItsTexts() throws Exception {
        // Only the fifth and sixth arguments are checked; they come back as the username and
        // location extras.
        Intent intent = call("ToRecodeVideo", "[\"u\", \"n\", \"d\", \"t\", \"user\", \"here\"]");
        assertEquals(UEasyPlayerActivity.class.getName(), screen(intent));
        assertEquals("user", intent.getStringExtra("username"));
        assertEquals("here", intent.getStringExtra("location"));
    }

    @Test
    public void notUploadRoutesByVideoStatus() throws Exception {
        // %s fills the seventh argument, the status the module routes on. The sixth argument
        // becomes the filename extra and the tenth the streamid extra.
        String args = "[\"u\", \"n\", \"d\", \"t\", \"7\", \"f.mp4\", \"%s\", \"user\", \"here\", \"s9\"]";
        assertEquals(UNotNotUpLoadActivity.class.getName(), screen(call("NotUpload", String.format(args, "video2"))));
        assertEquals(UUpLoadingActivity.class.getName(), screen(call("NotUpload", String.format(args, "video1"))));
        Intent other = call("NotUpload", String.format(args, "video0"));
        assertEquals(UNotUpLoadActivity.class.getName(), screen(other));
        assertEquals("s9", other.getStringExtra("streamid"));
        assertEquals("f.mp4", other.getStringExtra("filename"));
        // A null status makes the call throw NullPointerException instead of opening any screen.
        assertThrows(NullPointerException.class, () -> call("NotUpload", "[\"u\", \"n\", \"d\", \"t\", \"7\", \"f\", null, \"a\", \"b\", \"c\"]"));
    }

    @Test
    public void videoDisplayRoutesAndJoinsTheLocation() throws Exception {
        // A single map argument. Its videostatus, filled by %s, chooses the screen, and the other
        // keys become extras.
        String map = "[{\"videostatus\": \"%s\", \"url\": \"u\", \"videotheme\": \"n\", \"tagline\": \"d\", \"videointroduce\": \"t\","
                + " \"id\": \"7\", \"username\": \"user\", \"province\": \"Zhejiang\", \"city\": \"Hangzhou\"}]";
        Intent shown = call("VideoDisplay", String.format(map, "video1"));
        assertEquals(UVideoDisplayingActivity.class.getName(), screen(shown));
        // location is province directly followed by city with no separator: Zhejiang and Hangzhou
        // give ZhejiangHangzhou.
        assertEquals("ZhejiangHangzhou", shown.getStringExtra("location"));
        // The name extra comes from the videotheme key, not from a key called name.
        assertEquals("n", shown.getStringExtra("name"));
        assertEquals(UVideoUndercarriageActivity.class.getName(), screen(call("VideoDisplay", String.format(map, "video0"))));
    }

    @Test
    public void videoCheckRoutesByCheckStatus() throws Exception {
        // %s fills the sixth argument, the check status.
        String args = "[\"u\", \"n\", \"d\", \"t\", \"7\", \"%s\", \"user\", \"here\"]";
        assertEquals(UVideoCheckingActivity.class.getName(), screen(call("VideoCheck", String.format(args, "video0"))));
        assertEquals(UVideoCheckNotPassActivity.class.getName(), screen(call("VideoCheck", String.format(args, "video1"))));
        assertEquals(UVideoDisplayingActivity.class.getName(), screen(call("VideoCheck", String.format(args, "video2"))));
        // video9, a value no other line uses, lands on UVideoUndercarriageActivity, like the
        // video0 display case.
        assertEquals(UVideoUndercarriageActivity.class.getName(), screen(call("VideoCheck", String.format(args, "video9"))));
    }

    @Test
    public void withoutAnActivityACallFails() {
        // ReactActivity.onPause reports onHostPause to the instance manager. The next call then
        // throws NullPointerException instead of starting a screen.
        main.pause();
        assertThrows(NullPointerException.class, () -> call("ToPlay", "[\"u\"]"));
    }

    @Test
    public void toPushOpensThePushScreenWhosePushEndsAtTheLicenceRefusal() throws Exception {
        // The URL is the only argument; the module adds filter mode 1 and video bitrate 400 to the
        // intent itself.
        Intent intent = call("ToPush", "[\"rtmp://live.example.test/app/stream1\"]");
        assertEquals(PublishDemo.class.getName(), screen(intent));
        assertEquals(1, intent.getIntExtra(PushLiveModule.KEY_FILTER, 0));
        assertEquals(400, intent.getIntExtra(PushLiveModule.KEY_VIDEO_BITRATE, 0));

        // Robolectric starts with no cameras or codecs. One camera, pass-through H.264 and AAC
        // encoders (1 MiB input and output buffers, output a copy of input) and camera and
        // microphone permissions must exist before the push screen is built.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
        shadowOf(main.get().getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Created before the push screen exists and stopped in finally, whatever the assertions
        // do.
        PublishControllerStandIn controller = new PublishControllerStandIn();
        try {
            ActivityController<PublishDemo> push = Robolectric.buildActivity(PublishDemo.class, intent).setup();
            // Robolectric draws nothing, so the preview's listener is called by hand with a
            // 640x360 texture, as the window would when the view appears.
            Activity screen = push.get();
            ((TextureView) screen.findViewById(R.id.publishPreview)).getSurfaceTextureListener()
                    .onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
            TextView status = screen.findViewById(R.id.publishStatus);
            // Polls at most 100 times. Each round advances fake main-looper time by 100 ms and
            // sleeps 50 ms of real time so background threads can run, about 5 s of real time at
            // most.
            for (int i = 0; i < 100 && !status.getText().toString().contains("SIGNATRUE_FAILED"); i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            }
            // The status text doubles as the failure message, so a failed run shows what the
            // screen reached.
            assertTrue(status.getText().toString(), status.getText().toString().contains("SIGNATRUE_FAILED"));
            // Takes the push screen through pause, stop and destroy, so its teardown runs before
            // controller.stop() in finally.
            push.pause().stop().destroy();
        } finally {
            controller.stop();
        }
    }
}
