/*
 * Shows one video on a SurfaceView inside this frame and drives a platform MediaPlayer for it.
 * init builds the surface and wires the player's callbacks, which turn MediaPlayer events into
 * UPlayerStateListener states, infos and errors. setVideoPath then starts an asynchronous prepare,
 * and by default playback begins once the player is prepared. The playing flag is shared by the
 * callbacks and the lifecycle methods, so onPause and onResume know whether to pause or restart.
 * init must come first, because activity and videoView stay null until then and the menu and
 * orientation methods use them.
 */
package com.quanoza.PlayModule.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.quanoza.PlayModule.ui.base.UMenuItem;
import com.selvalio.uvod.UMediaProfile;
import com.selvalio.uvod.UPlayerStateListener;

import java.io.IOException;

/**
 * The video player view: plays a path through the platform's MediaPlayer onto a SurfaceView, reports its states, infos
 * and errors to the listener, and offers the aspect-ratio menu. Full screen is landscape.
 */
public class UEasyPlayer extends FrameLayout {
    /**
     * Menu titles and the width:height pair each one applies, matched by index; the first title
     * has no pair, so it fills the parent's height.
     */
    private static final String[] ASPECT_RATIOS = {"适应屏幕", "16:9", "4:3"};
    private static final int[][] RATIO_SIZES = {null, {16, 9}, {4, 3}};

    private Activity activity;
    private SurfaceView videoView;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private UMediaProfile mediaProfile = new UMediaProfile();
    private UPlayerStateListener stateListener;
    private USettingMenuView.Callback menuCallback;
    private USettingMenuView menuView;
    /**
     * start sets this, and completion, error and destroy clear it; it stays true across onPause so
     * onResume can restart playback.
     */
    private boolean playing;

    public UEasyPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Activity activity) {
        this.activity = activity;
        videoView = new SurfaceView(activity);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The surface exists only between these two callbacks, so the display is attached
                // here and detached on destroy, which keeps the player off a surface that is gone.
                mediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mediaPlayer.setDisplay(null);
            }
        });
        // Only the buffering start and end infos are passed on; every other info is dropped.
        mediaPlayer.setOnInfoListener((player, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                stateListener.onPlayerInfo(UPlayerStateListener.Info.BUFFERING_START, extra, null);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                stateListener.onPlayerInfo(UPlayerStateListener.Info.BUFFERING_END, extra, null);
            }
            return false;
        });
        mediaPlayer.setOnPreparedListener(mp -> {
            report(UPlayerStateListener.State.PREPARED, 0);
            // Playback starts by itself unless the profile sets start-on-prepared to something
            // other than 1; the default is 1.
            if (mediaProfile.getInteger("start-on-prepared", 1) == 1) {
                start();
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            playing = false;
            report(UPlayerStateListener.State.PLAYBACK_COMPLETED, 0);
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            playing = false;
            // Errors are classified by extra, not by what: MEDIA_ERROR_IO becomes IOERROR,
            // MEDIA_ERROR_TIMED_OUT becomes READ_FRAME_TIMEOUT, and anything else becomes UNKNOWN.
            UPlayerStateListener.Error error = extra == MediaPlayer.MEDIA_ERROR_IO ? UPlayerStateListener.Error.IOERROR
                    : extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT ? UPlayerStateListener.Error.READ_FRAME_TIMEOUT
                    : UPlayerStateListener.Error.UNKNOWN;
            stateListener.onPlayerError(error, what, extra);
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        // A tap on the picture shows or hides the settings menu.
        setOnClickListener(v -> {
            if (menuView != null) {
                menuView.setVisibility(menuView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
    }

    public void setMediaProfile(UMediaProfile profile) {
        mediaProfile = profile;
    }

    /** The orientation the screen starts in; with the sensor's, turning the device to landscape is full screen. */
    public void setScreenOriention(int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    public void setPlayerStateLisnter(UPlayerStateListener listener) {
        stateListener = listener;
    }

    public void setOnSettingMenuItemSelectedListener(USettingMenuView.Callback callback) {
        menuCallback = callback;
    }

    /** Builds the aspect-ratio menu and applies the given choice. */
    public void initAspectRatio(int index) {
        // Each item's index is its position in ASPECT_RATIOS, which applyAspectRatio uses to pick
        // from RATIO_SIZES, so an index must be 0 to 2.
        UMenuItem[] items = new UMenuItem[ASPECT_RATIOS.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new UMenuItem(ASPECT_RATIOS[i], i);
        }
        // A pick hides the menu, then offers the item to menuCallback first; the ratio is applied
        // only when no callback is set or the callback returns false.
        menuView = new USettingMenuView(getContext(), item -> {
            menuView.setVisibility(View.GONE);
            if (menuCallback == null || !menuCallback.onSettingMenuSelected(item)) {
                applyAspectRatio(item.index);
            }
        }, items);
        // Added after videoView, so it is drawn above the picture in the top end corner, and it
        // stays hidden until a tap.
        menuView.setVisibility(View.GONE);
        addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        applyAspectRatio(index);
    }

    private void applyAspectRatio(int index) {
        // Height follows the current view width: for 16:9 on a width of 1080, 1080 * 9 / 16 gives
        // 607 after integer division; the null entry keeps MATCH_PARENT.
        int[] ratio = RATIO_SIZES[index];
        int height = ratio == null ? LayoutParams.MATCH_PARENT : getWidth() * ratio[1] / ratio[0];
        videoView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.CENTER));
    }

    public void setVideoPath(String path) {
        // PREPARING is reported before the data source is set, and the prepared listener later
        // reports PREPARED; an IOException from setDataSource goes to the error callback instead.
        report(UPlayerStateListener.State.PREPARING, 0);
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            stateListener.onPlayerError(UPlayerStateListener.Error.IOERROR, 0, e);
        }
    }

    /**
     * Shared by the auto-start after prepare and by onResume; each call reports START.
     */
    private void start() {
        mediaPlayer.start();
        playing = true;
        report(UPlayerStateListener.State.START, 0);
    }

    /**
     * State changes are dropped without notice when no listener is set.
     */
    private void report(UPlayerStateListener.State state, int extra) {
        if (stateListener != null) {
            stateListener.onPlayerStateChanged(state, extra, null);
        }
    }

    public void onPause() {
        // Background play is off by default (0), so leaving the screen pauses; with it on, the
        // player keeps going and onResume finds it still playing.
        if (playing && mediaProfile.getInteger("enable-background-play", 0) == 0) {
            mediaPlayer.pause();
            report(UPlayerStateListener.State.PAUSE, 0);
        }
    }

    public void onResume() {
        // Restarts only what onPause paused, where playing is still true but the player is not;
        // after completion or an error, playing is false and playback stays stopped.
        if (playing && !mediaPlayer.isPlaying()) {
            start();
        }
    }

    public void onDestroy() {
        // The final MediaPlayer is released here and never replaced, so this view cannot play
        // again afterwards.
        mediaPlayer.release();
        playing = false;
        report(UPlayerStateListener.State.STOP, 0);
    }

    public boolean isFullscreen() {
        // Full screen is read from the current configuration, not from the requested orientation,
        // so it changes only after the rotation has taken effect.
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void toggleScreenOrientation() {
        activity.setRequestedOrientation(isFullscreen() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
}
