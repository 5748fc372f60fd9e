/*
 * Drives the app's video screens through the main activity's React host. A listener on the React
 * context records each event that is sent to JavaScript, and one fake clip is registered so the
 * screens' player can start. Every screen is opened with the same intent extras; tests then click
 * buttons, confirm or cancel the dialogs that appear, and check the events heard, whether the
 * screen finished, the player's logged states, rotation, connectivity and popup behaviour. The
 * main looper is idled after each action so that posted work runs before anything is asserted.
 */
package com.quanoza.PlayModule.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.react.bridge.ReactContext;
import com.quanoza.MainActivity;
import com.quanoza.MainApplication;
import com.quanoza.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {
    private static final String URI = "http://video.test/clip.mp4";
    /**
     * Each entry is an event name and its data map as text, in the order they were sent to
     * JavaScript.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void startApp() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactContext react = ((MainApplication) main.getApplication()).mReactNativeHost.getReactInstanceManager().getCurrentReactContext();
        react.jsEventListeners.add((name, data) -> events.add(name + " " + data));
        // Gives the shared clip a 60000 ms duration so the player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URI), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private Intent extras(Class<? extends Activity> screen) {
        // The extras are the fields the screens read; a set-up MainActivity serves as the intent's
        // context, so the app and the React host exist first.
        return new Intent(Robolectric.setupActivity(MainActivity.class), screen).putExtra("uri", URI)
                .putExtra("name", "Title").putExtra("des", "Slogan").putExtra("detail", "Intro").putExtra("id", "7")
                .putExtra("filename", "f.mp4").putExtra("streamid", "s9").putExtra("username", "Li").putExtra("location", "ZhejiangHangzhou");
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, extras(screen)).setup();
        // Runs the player work that the screen posted during setup before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private Dialog press(Activity screen, int button) {
        screen.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button is expected to open a confirmation dialog, and the newest dialog is returned
        // so its buttons can be clicked.
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the button, confirms its dialog, and returns the events JavaScript heard. */
    private List<String> confirm(Class<? extends Activity> screen, int button) {
        Activity activity = open(screen).get();
        press(activity, button).findViewById(R.id.positiveButton).performClick();
        assertTrue(activity.isFinishing());
        // The events are copied and then cleared, so each call returns only the events caused by
        // its own button.
        List<String> heard = new ArrayList<>(events);
        events.clear();
        return heard;
    }

    private static List<String> playerLog() {
        return ShadowLog.getLogsForTag("EasyPlayer").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void eachConfirmedButtonEmitsItsEventAndCloses() {
        assertEquals(List.of("deleteNotUpload {id=7}"), confirm(UNotNotUpLoadActivity.class, R.id.deleteButton));
        assertEquals(List.of("deleteNotUpload {id=7}"), confirm(UNotUpLoadActivity.class, R.id.deleteButton));
        assertEquals(List.of("displayNotUpload {filename=f.mp4, streamid=s9}"), confirm(UNotUpLoadActivity.class, R.id.displayButton));
        assertEquals(List.of("deleteDisplay {id=7}"), confirm(UUpLoadingActivity.class, R.id.deleteButton));
        assertEquals(List.of("displayUnderCarrige {filename=f.mp4, streamid=s9}"), confirm(UUpLoadingActivity.class, R.id.displayButton));
        assertEquals(List.of("deleteCheckingOrUncheck {id=7}"), confirm(UVideoCheckNotPassActivity.class, R.id.deleteButton));
        assertEquals(List.of("deleteCheckingOrUncheck {id=7}"), confirm(UVideoCheckingActivity.class, R.id.deleteButton));
        assertEquals(List.of("deleteVideoDisplay {id=7}"), confirm(UVideoDisplayingActivity.class, R.id.deleteButton));
        assertEquals(List.of("cancelVideoDisplay {id=7}"), confirm(UVideoDisplayingActivity.class, R.id.cancelDisplay));
        assertEquals(List.of("deleteUndisplay {id=7}"), confirm(UVideoUndercarriageActivity.class, R.id.deleteButton));
    }

    @Test
    public void withoutAReactInstanceAConfirmedDeleteStillCloses() {
        for (Class<? extends Activity> screen : List.of(UNotNotUpLoadActivity.class, UNotUpLoadActivity.class, UUpLoadingActivity.class,
                UVideoCheckNotPassActivity.class, UVideoCheckingActivity.class, UVideoDisplayingActivity.class, UVideoUndercarriageActivity.class)) {
            Intent intent = extras(screen);
            // The React context is nulled before each screen is built, so the delete has no
            // context to send its event through; the screen must still close.
            ReflectionHelpers.setField(((MainApplication) RuntimeEnvironment.getApplication()).mReactNativeHost.getReactInstanceManager(), "currentReactContext", null);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            press(activity, R.id.deleteButton).findViewById(R.id.positiveButton).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void completeButtonEmitsAnEmptyEventWithoutADialog() {
        Activity screen = open(UVideoCheckNotPassActivity.class).get();
        screen.findViewById(R.id.completeButton).performClick();
        // This button sends its event with an empty map and finishes the screen without showing a
        // dialog.
        assertEquals(List.of("compeleteInfo {}"), events);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelOnlyClosesTheDialog() {
        Activity screen = open(UVideoUndercarriageActivity.class).get();
        Dialog dialog = press(screen, R.id.deleteButton);
        // The negative button dismisses the dialog without sending an event or closing the screen.
        dialog.findViewById(R.id.negativeButton).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(screen.isFinishing());
        assertTrue(events.isEmpty());
    }

    @Test
    public void screenShowsItsTextsAndThePlayerFollowsIt() {
        ActivityController<UVideoCheckingActivity> controller = open(UVideoCheckingActivity.class);
        Activity screen = controller.get();
        assertEquals("Title", ((TextView) screen.findViewById(R.id.liveContent)).getText().toString());
        assertEquals("Slogan", ((TextView) screen.findViewById(R.id.liveContent2)).getText().toString());
        // The detail text is shown with two full-width spaces in front of it.
        assertEquals("　　Intro", ((TextView) screen.findViewById(R.id.liveContent3)).getText().toString());
        assertEquals("Li", ((TextView) screen.findViewById(R.id.blockView)).getText().toString());
        assertEquals("ZhejiangHangzhou", ((TextView) screen.findViewById(R.id.areaInfo)).getText().toString());
        assertEquals("\ue626", ((TextView) screen.findViewById(R.id.iconFont)).getText().toString());
        assertTrue(playerLog().contains("lifecycle->EasyPlayer->demo-> onPlayerStateChanged START"));
        // Walking the lifecycle through to destroy must log the player's PAUSE and STOP states.
        controller.pause().resume().pause().stop().destroy();
        assertTrue(playerLog().contains("lifecycle->EasyPlayer->demo-> onPlayerStateChanged PAUSE"));
        assertTrue(playerLog().contains("lifecycle->EasyPlayer->demo-> onPlayerStateChanged STOP"));
    }

    @Test
    public void viewIntentDataReplacesTheUriExtra() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://video.test/a b.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The uri extra points to an unregistered source, so START can only be logged if the VIEW
        // intent's data is used. Its %20 decodes to the space in the registered source.
        Intent intent = extras(UNotUpLoadActivity.class).putExtra("uri", "http://video.test/not-registered")
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse("http://video.test/a%20b.mp4"));
        Robolectric.buildActivity(UNotUpLoadActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(playerLog().contains("lifecycle->EasyPlayer->demo-> onPlayerStateChanged START"));
    }

    @Test
    public void playerErrorsReachTheScreen() {
        // The registered exception makes the player's data source fail with an IOException, which
        // the screen logs as IOERROR.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://video.test/gone.mp4"), new java.io.IOException("gone"));
        Intent intent = extras(UVideoDisplayingActivity.class).putExtra("uri", "http://video.test/gone.mp4");
        Robolectric.buildActivity(UVideoDisplayingActivity.class, intent).setup();
        assertTrue(playerLog().contains("lifecycle->EasyPlayer->demo-> onPlayerError IOERROR."));
    }

    @Test
    public void turningToLandscapeIsFullScreenAndBackThereTurnsToPortraitElseCloses() {
        ActivityController<UNotNotUpLoadActivity> controller = open(UNotNotUpLoadActivity.class);
        UNotNotUpLoadActivity screen = controller.get();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The rotation keeps the same activity instance: the screen handles the change itself,
        // goes fullscreen, and leaves the player started.
        assertSame(screen, controller.get());
        assertTrue(screen.mEasyPlayer.isFullscreen());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) ReflectionHelpers.getField(screen.mEasyPlayer, "mediaPlayer")).getState());
        // In landscape, back is consumed and asks for portrait instead of closing the screen.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        assertFalse(screen.isFinishing());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertFalse(screen.mEasyPlayer.isFullscreen());
        // Back in portrait and no longer fullscreen, the same key closes the screen.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void losingTheNetworkShowsTheToast() {
        Activity screen = open(UUpLoadingActivity.class).get();
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the connectivity broadcast should bring up the disconnected
        // toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.error_current_network_disconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushLiveScreensPlayAndShowTheirTexts() {
        open(UVideoViewActivity.class);
        assertTrue(playerLog().contains("lifecycle->EasyPlayer->demo-> onPlayerStateChanged START"));
        Activity screen = open(UEasyPlayerActivity.class).get();
        assertEquals("Title", ((TextView) screen.findViewById(R.id.liveContent)).getText().toString());
        assertEquals("ZhejiangHangzhou", ((TextView) screen.findViewById(R.id.areaInfo)).getText().toString());
    }

    @Test
    public void introButtonShowsThePopupAndATouchAbovePopLayoutDismissesIt() {
        Activity screen = open(UVideoViewActivity.class).get();
        screen.findViewById(R.id.introButton).performClick();
        PopupWindow popup = shadowOf(screen.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        assertEquals("资本和项目高效对接", ((TextView) content.findViewById(R.id.liveContent2)).getText().toString());
        // Measuring and laying out the popup content 480 wide gives pop_layout a real top, so the
        // touches below can land on either side of it.
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        content.layout(0, 0, 480, content.getMeasuredHeight());
        // A touch 5 px below pop_layout's top lands inside it and leaves the popup showing.
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, content.findViewById(R.id.pop_layout).getTop() + 5, 0));
        assertTrue(popup.isShowing());
        // A touch at y=5 is above pop_layout and dismisses the popup.
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 5, 0));
        assertFalse(popup.isShowing());
    }
}
