/*
 * Reads the URI to play from the "uri" extra, or from a VIEW intent's data, builds a media profile
 * from integer extras, and hands both to the UEasyPlayer view from the layout. It forwards pause,
 * resume and destroy to the player, uses Back to leave fullscreen, and logs player events.
 * UEasyPlayerActivity extends it to fill the info panel.
 */
package com.quanoza.PlayModule.impl;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;

import com.quanoza.PlayModule.ui.UEasyPlayer;
import com.quanoza.PlayModule.ui.USettingMenuView;
import com.quanoza.PlayModule.ui.base.UMenuItem;
import com.quanoza.R;
import com.selvalio.uvod.UMediaProfile;
import com.selvalio.uvod.UPlayerStateListener;

/**
 * Plays the "uri" extra (or a VIEW intent's data) with the profile extras PushLive sets.
 */
public class UVideoViewActivity extends FragmentActivity implements USettingMenuView.Callback, UPlayerStateListener {

    public static final String TAG = "EasyPlayer";
    UEasyPlayer mEasyPlayer;

    @Override
    protected void onCreate(Bundle bundles) {
        super.onCreate(bundles);
        setContentView(R.layout.activity_video_play);
        mEasyPlayer = (UEasyPlayer) findViewById(R.id.video_main_view);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        String uri = getIntent().getStringExtra("uri");
        String action = getIntent().getAction();
        // A VIEW intent's data replaces the "uri" extra, after URI decoding.
        if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_VIEW)) {
            uri = Uri.decode(getIntent().getDataString());
        }
        // The player is initialised with this activity before the profile and listeners are set
        // and before the path is given.
        mEasyPlayer.init(this);
        UMediaProfile mediaProfile = new UMediaProfile();
        // Each setting falls back to the default given here when its extra is absent.
        mediaProfile.setInteger("start-on-prepared", getIntent().getIntExtra("start-on-prepared", 1));
        mediaProfile.setInteger("live-streaming", getIntent().getIntExtra("live-streaming", 0));
        mediaProfile.setInteger("mediacodec", getIntent().getIntExtra("mediacodec", 0));
        mediaProfile.setInteger("enable-background-play", getIntent().getIntExtra("enable-background-play", 0));
        mEasyPlayer.setMediaProfile(mediaProfile);
        mEasyPlayer.setScreenOriention(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        mEasyPlayer.setPlayerStateLisnter(this);
        mEasyPlayer.setOnSettingMenuItemSelectedListener(this);
        mEasyPlayer.initAspectRatio(0);
        // The path is given last, after the profile and listeners are in place.
        mEasyPlayer.setVideoPath(uri);
        // Opens a TakePhotoPopWin at the bottom of the window each time the intro button is
        // clicked.
        findViewById(R.id.introButton).setOnClickListener(v -> new TakePhotoPopWin(this).showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each lifecycle step is passed on so the player follows the activity.
        mEasyPlayer.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mEasyPlayer.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mEasyPlayer.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back in fullscreen only switches the orientation back and uses up the key; outside
            // fullscreen it finishes the activity.
            if (mEasyPlayer.isFullscreen()) {
                mEasyPlayer.toggleScreenOrientation();
                return true;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onSettingMenuSelected(UMenuItem menuItem) {
        // Returning false reports that no menu item was handled here.
        return false;
    }

    @Override
    public void onPlayerStateChanged(State state, int extra, Object message) {
        // Player events are only logged by name.
        Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerStateChanged " + state.name());
    }

    @Override
    public void onPlayerInfo(Info info, int extra, Object message) {
        Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerInfo " + info.name());
    }

    @Override
    public void onPlayerError(Error error, int extra, Object message) {
        Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerError " + error.name());
    }
}
