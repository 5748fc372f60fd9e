/*
 * Runs the app for one bridge call named on the command line and prints where it leads. start()
 * fakes the device and wraps run() so the controller is stopped whatever happens. run() launches
 * MainActivity and hooks a printer onto the React context's jsEventListeners. It then parses and
 * makes the call and builds the activity the call started with its own intent. After letting that
 * activity work for a while, it prints the activity's visible texts via printTexts, which walks
 * the decor view tree depth first.
 */
package com.quanoza;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.ReactContext;
import com.selvalio.ulive.service.PublishControllerStandIn;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

/**
 * The app's start: Android (Robolectric) starts the launcher activity, the React host comes up, and
 * one JavaScript call is made: -Dcall='Module.method [json arguments]'. Prints the screen that
 * opens and each event emitted to JavaScript. The device has a camera, a microphone, H.264 and AAC
 * encoders and plays any media, and the user grants what the app asks.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Camera.CameraInfo camera = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, camera);
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
        // Every media source reports a 60000 ms duration with no preparation delay, so players on
        // the opened screen can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PublishControllerStandIn controller = new PublishControllerStandIn();
        try {
            run();
        } finally {
            // Stopped even when run() throws, so it never outlives the run.
            controller.stop();
        }
    }

    private void run() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactContext react = ((MainApplication) main.getApplication()).mReactNativeHost.getReactInstanceManager().getCurrentReactContext();
        // Registered before the call, so events emitted during the call and the idling after it
        // are all printed.
        react.jsEventListeners.add((name, data) -> System.out.println("event to JavaScript: " + name + " " + data));
        // Without -Dcall the app only starts and the method returns.
        String call = System.getProperty("call", "").trim();
        if (call.isEmpty()) {
            System.out.println("started " + main.getClass().getName() + "; no call given");
            return;
        }
        // The text splits at its first space into target and JSON. For example, PushLive.ToPlay
        // ["u"] gives target PushLive.ToPlay and arguments ["u"]; with no space the arguments are
        // an empty array.
        int space = call.indexOf(' ');
        String target = space < 0 ? call : call.substring(0, space);
        JSONArray args = new JSONArray(space < 0 ? "[]" : call.substring(space + 1));
        // The module is the text before the first dot and the method is the rest. A target with no
        // dot gives -1, and substring then throws.
        int dot = target.indexOf('.');
        react.callNativeMethod(target.substring(0, dot), target.substring(dot + 1), args);
        // Runs queued main-thread work, so a start the module posts is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next == null) {
            System.out.println("no screen opened");
            return;
        }
        // Loads the started class by name and builds it with that intent, as Android would. A
        // class that is not an Activity throws ClassCastException in asSubclass.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Only screens with a publishPreview view get a texture; on other screens findViewById
        // gives null and the step is skipped.
        View preview = screen.findViewById(R.id.publishPreview);
        if (preview != null) {
            ((TextureView) preview).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        }
        // The screen's background work (the player, the streaming SDK) has a few seconds to answer.
        for (int i = 0; i < 30; i++) {
            // Thirty rounds of 100 ms fake time and 100 ms real sleep, about 3 s of each.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        System.out.println("screen: " + screen.getClass().getName());
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // Prints only TextViews with nonempty text whose isShown is true, which also requires
        // every ancestor to be visible.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Recurses into every child in index order, so texts print in depth-first view order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
