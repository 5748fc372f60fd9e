/*
 * Exercises EasyStreamingImpl under Robolectric with a back and a front camera and pass-through
 * H.264 and AAC encoders, recording every state and error its listener reports into heard. Most
 * tests prepare and start a preview through previewing(). They then reach the private core field,
 * a StreamPublisher, by reflection, to read its options, the video encoder's camera and the RTMP
 * sender, or to call its callbacks directly. Tests that touch the network poll heard while idling
 * the main looper, because results arrive from other threads. tearDown destroys whatever instance
 * streaming holds at the end, which returns() swaps out when a call hangs.
 */
package com.selvalio.ulive.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.opengl.EGL14;
import android.os.Looper;
import android.view.Surface;

import com.selvalio.ulive.UNetworkListener;
import com.selvalio.ulive.UStreamStateListener;
import com.selvalio.ulive.UStreamingContext;
import com.selvalio.ulive.UStreamingProfile;
import com.selvalio.ulive.filter.UAudioCPUFilter;
import com.selvalio.ulive.filter.UVideoCPUFilter;
import com.selvalio.ulive.filter.UVideoGPUFilter;
import com.selvalio.ulive.service.PublishControllerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EasyStreamingImplTest {
    /**
     * State and error names in arrival order. Tests compare it as a whole list, so order and
     * repeats both matter.
     */
    private final List<String> heard = new ArrayList<>();
    private EasyStreamingImpl streaming;

    @Before
    public void setUp() {
        // Also called mid-test after onDestroy to start over with a fresh instance and listener;
        // heard is not cleared by it.
        UStreamingContext.init(RuntimeEnvironment.getApplication(), null);
        // Camera 0 faces back and camera 1 faces front, so switchCamera has a second camera to
        // open; cameraControlsReachTheCamera expects id 1.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
        streaming = new EasyStreamingImpl();
        streaming.setOnStreamStateListener(new UStreamStateListener() {
            @Override
            public void onStateChanged(State state, Object extra) {
                heard.add(state.name());
            }

            @Override
            public void onStreamError(Error error, Object extra) {
                heard.add(error.name());
            }
        });
    }

    @After
    public void tearDown() {
        streaming.onDestroy();
    }

    /**
     * filterMode and codecMode are raw ints, fps 20 and bitrate 400 are fixed, and url is null
     * whenever no stream is started.
     */
    private static UStreamingProfile profile(int filterMode, int codecMode, String url) {
        return new UStreamingProfile()
                .setFilterProfile(new UStreamingProfile.FilterProfile().setFilterMode(filterMode))
                .setVideoProfile(new UStreamingProfile.VideoProfile().setCodecMode(codecMode).setFps(20).setBitrate(400))
                .setStreamUrl(url);
    }

    /**
     * Listener callbacks are run from the main looper, so checks on heard come after this call.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void previewing(int filterMode, int codecMode, String url) {
        // prepare must succeed. startPreview with a 640x360 texture then opens the camera, which
        // the idle completes.
        assertTrue(streaming.prepare(profile(filterMode, codecMode, url)));
        streaming.startPreview(new SurfaceTexture(0), 640, 360);
        idle();
    }

    /**
     * Reads the private core field, whose options, encoder and sender the tests inspect and drive.
     */
    private StreamPublisher core() throws Exception {
        java.lang.reflect.Field field = EasyStreamingImpl.class.getDeclaredField("core");
        field.setAccessible(true);
        return (StreamPublisher) field.get(streaming);
    }

    /**
     * Uses filter mode 0 and codec mode 1. Advances 300 ms, then polls up to 200 times every 50 ms
     * (about 10 s) for either ending. It returns the last name heard, which after a timeout may be
     * neither.
     */
    private String startAndWait(String url) throws Exception {
        previewing(0, 1, url);
        streaming.startRecording();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 200 && !heard.contains("SIGNATRUE_FAILED") && !heard.contains("INVALID_STREAMING_URL"); i++) {
            Thread.sleep(50);
            idle();
        }
        return heard.get(heard.size() - 1);
    }

    @Test
    public void prepareReportsPreparingThenPreparedOnce() {
        assertTrue(streaming.prepare(profile(0, 1, null)));
        // A second prepare on the same instance returns false and adds nothing to heard.
        assertFalse(streaming.prepare(profile(0, 1, null)));
        idle();
        assertEquals(List.of("PREPARING", "PREPARED"), heard);
    }

    @Test
    public void prepareWithoutACameraReportsVideoPrepareFailed() {
        // With no cameras registered, prepare fails and PREPARING is followed by
        // VIDEO_PREPARE_FAILED.
        ShadowCamera.clearCameraInfo();
        assertFalse(streaming.prepare(profile(0, 1, null)));
        idle();
        assertEquals(List.of("PREPARING", "VIDEO_PREPARE_FAILED"), heard);
    }

    @Test
    public void softwareCodecFallsBackToCpuFiltersAndItsLimits() throws Exception {
        // Asks for filter mode 1 with codec mode 0, resolution 2, 30 fps and one audio buffer
        // queue. prepare accepts the profile but lowers it: filter mode 0, output 640x360, 15 fps
        // and two queues.
        UStreamingProfile profile = profile(1, 0, null);
        profile.getVideoProfile().setResolution(2).setFps(30);
        profile.getAudioProfile().setBufferQueueNums(1);
        assertTrue(streaming.prepare(profile));
        assertEquals(0, streaming.getFilterMode());
        assertEquals(0, streaming.getCodecMode());
        assertEquals("640x360", streaming.getVideoOutputSize().toString());
        assertEquals(15, core().options.videoFPS);
        assertEquals(2, core().options.audioBufferQueueNum);
    }

    @Test
    public void previewIsRefusedOutsideItsStates() throws Exception {
        // Before prepare, startPreview and stopPreview do nothing, so no video encoder exists yet.
        streaming.startPreview(new SurfaceTexture(0), 640, 360);
        streaming.stopPreview(false);
        assertNull(core().videoEncoder);
        previewing(0, 1, null);
        Camera camera = core().videoEncoder.camera;
        assertTrue(shadowOf(camera).isPreviewing());
        // The camera preview is 640x480 although the texture is 640x360. The frames fed below are
        // sized for 640x480.
        assertEquals("640x480", streaming.getCameraPreviewSize().toString());
        streaming.updatePreview(320, 180);
        // The first stopPreview releases the camera. The second is accepted and leaves the encoder
        // with no camera.
        streaming.stopPreview(false);
        assertTrue(shadowOf(camera).isReleased());
        streaming.stopPreview(false);
        assertNull(core().videoEncoder.camera);
    }

    @Test
    public void cameraControlsReachTheCamera() throws Exception {
        previewing(0, 1, null);
        Camera camera = core().videoEncoder.camera;
        ShadowCamera.ShadowParameters parameters = Shadow.extract(camera.getParameters());
        // With only off and torch listed as supported, toggling turns the torch on.
        parameters.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        assertFalse(streaming.isFlashModeOn());
        assertTrue(streaming.toggleFlashMode());
        assertTrue(streaming.isFlashModeOn());
        // Zoom is refused until the parameters report zoom support. With max-zoom 10, 0.5 gives
        // zoom 5.
        assertFalse(streaming.setZoomByPercent(0.5f));
        camera.getParameters().set("zoom-supported", "true");
        camera.getParameters().set("max-zoom", "10");
        assertTrue(streaming.setZoomByPercent(0.5f));
        assertEquals(5, camera.getParameters().getZoom());
        assertTrue(streaming.switchCamera());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        streaming.frontCameraFlipHorizontal(false);
        // Turning mirroring off after the switch to the front camera reaches the encoder.
        assertFalse(core().videoEncoder.isMirrored());
    }

    @Test
    public void badUrlsAreRefusedBeforeAnyConnection() throws Exception {
        // An http scheme and an rtmp URL with a bare IP address both end at INVALID_STREAMING_URL.
        // onDestroy and setUp in between give the second URL a fresh instance.
        assertEquals("INVALID_STREAMING_URL", startAndWait("http://live.example.test/app/stream"));
        heard.clear();
        streaming.onDestroy();
        setUp();
        assertEquals("INVALID_STREAMING_URL", startAndWait("rtmp://10.1.2.3/app/stream"));
    }

    @Test
    public void startRecordingEndsAtTheLicenceRefusal() throws Exception {
        // Created before recording starts and stopped in finally.
        PublishControllerStandIn controller = new PublishControllerStandIn();
        try {
            assertEquals("SIGNATRUE_FAILED", startAndWait("rtmp://live.example.test/app/stream1"));
            assertFalse(streaming.isRecording());
        } finally {
            controller.stop();
        }
    }

    @Test
    public void anUnreachableControllerRefusesToo() throws Exception {
        // Without any PublishControllerStandIn, an IP URL carrying a host query parameter also
        // ends at SIGNATRUE_FAILED rather than INVALID_STREAMING_URL.
        assertEquals("SIGNATRUE_FAILED", startAndWait("rtmp://10.1.2.3/app/stream1?host=live.example.test"));
        assertFalse(streaming.isRecording());
    }

    @Test
    public void filterCallsBeforePrepareDoNothing() {
        // Before prepare, setting a filter is ignored without throwing, and acquiring one gives
        // null.
        streaming.setVideoCPUFilter(null);
        assertNull(streaming.acquireAudioCPUFilter());
    }

    @Test
    public void filtersAreAcquiredSetAndReleasedPerMode() throws Exception {
        // The CPU filter writes 7 into byte 0, so its run shows in the frame.
        UVideoCPUFilter cpu = (nv21, width, height) -> nv21[0] = 7;
        UAudioCPUFilter audio = (pcm, size) -> { };
        previewing(0, 1, null);
        streaming.setVideoCPUFilter(cpu);
        assertSame(cpu, streaming.acquireVideoCPUFilter());
        streaming.releaseVideoCPUFilter();
        // In filter mode 0 only CPU filters exist, so the GPU one is null.
        assertNull(streaming.acquireVideoGPUFilter());
        streaming.setAudioCPUFilter(audio);
        assertSame(audio, streaming.acquireAudioCPUFilter());
        streaming.releaseAudioCPUFilter();
        // An NV21 frame for the 640x480 preview: 640*480*3/2 = 460800 bytes. The camera callback
        // runs the filter in place, so byte 0 becomes 7 even after the acquire and release above.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        shadowOf(core().videoEncoder.camera).invokePreviewCallback(frame);
        assertEquals(7, frame[0]);
        streaming.onDestroy();
        setUp();
        UVideoGPUFilter gpu = new UVideoGPUFilter() {
            @Override
            public void onInit(int width, int height) {
            }

            @Override
            public int onDrawFrame(int textureId) {
                return textureId;
            }
        };
        // In filter mode 1 the GPU filter is used and the CPU one reads null.
        previewing(1, 1, null);
        streaming.setVideoGPUFilter(gpu);
        assertSame(gpu, streaming.acquireVideoGPUFilter());
        streaming.releaseVideoGPUFilter();
        assertNull(streaming.acquireVideoCPUFilter());
    }

    @Test
    public void screenShotIsTheNextPreviewFrame() throws Exception {
        previewing(0, 1, null);
        Bitmap[] shot = new Bitmap[1];
        // The callback gets the next preview frame: the fed 640x480 frame filled with 128 yields a
        // 640x480 bitmap once the looper idles.
        streaming.takeScreenShot(bitmap -> shot[0] = bitmap);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        shadowOf(core().videoEncoder.camera).invokePreviewCallback(frame);
        idle();
        assertEquals(640, shot[0].getWidth());
        assertEquals(480, shot[0].getHeight());
    }

    @Test
    public void tuningAndFigures() throws Exception {
        previewing(0, 1, null);
        // adjustVideoFps writes straight into core's options, and getAudioBitrate gives 64
        // although the profile never set it.
        streaming.adjustVideoFps(10);
        assertEquals(10, core().options.videoFPS);
        streaming.adjustVideoBitrate(800);
        assertEquals(800, streaming.getVideoBitrate());
        assertEquals(64, streaming.getAudioBitrate());
        // With filter mode 0 the codec toggles from 1 to 0. With filter mode 1, after the restart
        // below, the toggle is refused and the mode stays 1.
        assertTrue(streaming.toggleCodecMode());
        assertEquals(0, streaming.getCodecMode());
        assertEquals("1.5.3-rc1", streaming.getVersion());
        // With no stream running, the speed is 0 and there is no server address.
        assertEquals(0, streaming.getAVSpeed());
        assertNull(streaming.getServerIPAddress());
        streaming.onDestroy();
        setUp();
        previewing(1, 1, null);
        assertFalse(streaming.toggleCodecMode());
        assertEquals(1, streaming.getCodecMode());
    }

    @Test
    public void logFilesAreListed() {
        streaming.prepare(profile(0, 1, null));
        // prepare alone leaves exactly one non-empty log file under a path ending in ulive-log.
        assertTrue(streaming.getCacheLogPath().endsWith("ulive-log"));
        File[] files = streaming.listCacheLogFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].length() > 0);
    }

    @Test
    public void networkLossStopsAndIsHeard() {
        List<UNetworkListener.State> states = new ArrayList<>();
        streaming.setOnNetworkStateListener((state, extra) -> states.add(state));
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be restored. Setting null and then the saved
        // value, each followed by a CONNECTIVITY_ACTION broadcast, gives DISCONNECT then
        // RECONNECT.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(List.of(UNetworkListener.State.DISCONNECT, UNetworkListener.State.RECONNECT), states);
    }

    @Test
    public void forwarderGatesStopAndSwallowsAFailedStop() throws Exception {
        // Calls the publisher's callbacks directly without prepare, so heard holds no prepare
        // states. Two failed stops, a send failure and two successful stops yield only one IOERROR
        // and one STOP, so only one of the two successful stops is reported.
        StreamPublisher core = core();
        core.onStopResult(-1);
        core.ioErrorPending = true;
        core.onStopResult(-1);
        core.ioErrorPending = true;
        core.onSendFailed();
        core.stopPending = true;
        core.onStopResult(0);
        core.onStopResult(0);
        idle();
        assertEquals(List.of("IOERROR", "STOP"), heard);
    }

    /** Runs the call on its own thread and says whether it returned within five seconds; if not, tearDown gets a fresh instance. */
    private boolean returns(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        thread.join(5000);
        if (thread.isAlive()) {
            // The hung call still runs on the old instance, so tearDown calls onDestroy on a fresh
            // one instead of the stuck one.
            streaming = new EasyStreamingImpl();
        }
        return !thread.isAlive();
    }

    @Test
    public void cameraSwitchWhileStreamingOnTheGpuGivesTheEncoderItsSurfaceBack() throws Exception {
        previewing(1, 1, null);
        // Starts the video encoder on the publisher directly, without any server.
        assertTrue(core().videoEncoder.start(core().rtmpPublisher));
        assertTrue(streaming.switchCamera());
        // After the switch, the GPU pipeline's encoderSurface must no longer be EGL_NO_SURFACE.
        assertNotSame(EGL14.EGL_NO_SURFACE, ReflectionHelpers.getField(core().videoEncoder.videoPipeline, "encoderSurface"));
    }

    @Test
    public void destroyAfterTheGpuPreviewStoppedReturns() throws Exception {
        previewing(1, 1, null);
        assertTrue(core().videoEncoder.start(core().rtmpPublisher));
        streaming.stopPreview(false);
        // onDestroy after the GPU preview stopped while the encoder was running must finish within
        // five seconds.
        assertTrue(returns(streaming::onDestroy));
    }

    @Test
    public void stopRecordingReturnsWhileTheSendQueueIsFull() throws Exception {
        // A loopback socket with backlog 1 holds the connection in its backlog but never accepts
        // or reads, so sent data piles up.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            previewing(0, 1, null);
            StreamPublisher core = core();
            assertTrue(core.videoEncoder.start(core.rtmpPublisher));
            String url = "rtmp://127.0.0.1:" + silent.getLocalPort() + "/app";
            core.rtmpSender.connect(url + "/s", url);
            // Fills the send queue to sendQueueSize with one-byte video packets, so the next
            // packet finds it full.
            for (int i = 0; i < core.options.sendQueueSize; i++) {
                core.rtmpPublisher.sendVideo(new byte[1], 0);
            }
            // Marks the publisher as recorded, so stopRecording has a recording to stop.
            core.setState(StreamPublisher.STATE_RECORDED);
            Camera camera = core.videoEncoder.camera;
            // The encoder meets the full queue while the stop holds the publisher's lock and waits for it.
            assertTrue(returns(() -> {
                // The frame and stopRecording run on this thread while it holds core.lock. If they
                // block each other for five seconds, returns() fails the test.
                synchronized (core.lock) {
                    shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
                    streaming.stopRecording();
                }
            }));
            assertFalse(streaming.isRecording());
        }
    }

    @Test
    public void aPortNoSocketTakesIsAConnectFailure() throws Exception {
        assertTrue(streaming.prepare(profile(0, 1, null)));
        core().stopPending = true;
        core().ioErrorPending = true;
        // Port 70000 lies beyond the 65535 TCP limit, so no socket can be made. With stop and IO
        // error both pending, IOERROR and then STOP follow the prepare states.
        core().rtmpSender.connect("rtmp://127.0.0.1:70000/app/s", "rtmp://127.0.0.1:70000/app");
        // Polls up to 100 times every 50 ms, about 5 s.
        for (int i = 0; i < 100 && !heard.contains("STOP"); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(List.of("PREPARING", "PREPARED", "IOERROR", "STOP"), heard);
    }

    @Test
    public void aFailedCodecSwitchKeepsTheRunningEncoder() throws Exception {
        previewing(0, 0, null);
        assertTrue(core().videoEncoder.start(core().rtmpPublisher));
        // Registers another AVC encoder config whose onConfigured throws. The codec toggle then
        // returns false, the mode stays 0 and the pipeline keeps its softwareEncoder.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalStateException("no encoder for this format");
            }
        }));
        assertFalse(streaming.toggleCodecMode());
        assertEquals(0, streaming.getCodecMode());
        assertNotNull(ReflectionHelpers.getField(core().videoEncoder.videoPipeline, "softwareEncoder"));
    }
}
