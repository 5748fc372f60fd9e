/*
 * Plays one video from a URI given in the launching intent and shows its name, slogan,
 * description, uploader, location and a review message beside the player. It also offers buttons
 * to delete the video or withdraw it from display. onCreate reads the intent extras, builds a
 * media profile, hands the path to the player, registers a connectivity receiver, styles the bound
 * views and wires two confirmation dialogs. Confirming either dialog emits an event carrying the
 * video id to the React Native JavaScript side and then closes the screen. Pause, resume and
 * destroy are forwarded to the player, and the player's state, info and error callbacks do no more
 * than log.
 */
package com.quanoza.PlayModule.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.quanoza.MainApplication;
import com.quanoza.PlayModule.ui.CustomDialog;
import com.quanoza.PlayModule.ui.UEasyPlayer;
import com.quanoza.PlayModule.ui.USettingMenuView;
import com.quanoza.PlayModule.ui.base.UMenuItem;
import com.quanoza.R;
import com.selvalio.uvod.UMediaProfile;
import com.selvalio.uvod.UPlayerStateListener;

public class UVideoDisplayingActivity extends FragmentActivity  implements USettingMenuView.Callback, UPlayerStateListener {
    final MainApplication mainApplication = (MainApplication) getApplication();

    @Bind(R.id.video_main_view)
    UEasyPlayer mEasyPlayer;

    public static final String TAG = "EasyPlayer";
    /**
     * These fields are read from intent extras in onCreate, and any extra that is absent leaves
     * its field null. id is the only one sent back to JavaScript.
     */
    private String mUri;
    private String name;
    private String des;
    private String detail;
    private String id;
    private String location;
    private String username;

    @Override
    protected void onCreate(Bundle bundles) {
        super.onCreate(bundles);
        setContentView(R.layout.activity_video_displaying);
        // Binding has to come after setContentView, because the lookups search the layout just
        // inflated; every @Bind field used below depends on it.
        ButterKnife.bind(this);
        // With this set, the hardware volume keys change the media stream rather than the ringer
        // while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mUri = getIntent().getStringExtra("uri");
        name = getIntent().getStringExtra("name");
        des = getIntent().getStringExtra("des");
        detail = getIntent().getStringExtra("detail");
        id = getIntent().getStringExtra("id");
        username = getIntent().getStringExtra("username");
        location = getIntent().getStringExtra("location");
        String action = getIntent().getAction();
        // A VIEW intent replaces the "uri" extra with the intent's data string, percent-decoded,
        // so "a%20b.mp4" becomes "a b.mp4".
        if (!TextUtils.isEmpty(action)
                && action.equals(Intent.ACTION_VIEW)) {
            mUri = getIntent().getDataString();
            mUri = Uri.decode(mUri);
        }
        // The player is initialised before it receives its profile, listeners and path.
        mEasyPlayer.init(this);
        UMediaProfile mediaProfile = new UMediaProfile();
        // The launcher can override these four options by extras; start-on-prepared defaults to 1
        // and the other three default to 0.
        mediaProfile.setInteger("start-on-prepared", getIntent().getIntExtra("start-on-prepared",1));
        mediaProfile.setInteger("live-streaming", getIntent().getIntExtra("live-streaming",0));
        mediaProfile.setInteger("mediacodec", getIntent().getIntExtra("mediacodec",0));
        mediaProfile.setInteger("enable-background-play", getIntent().getIntExtra("enable-background-play",0));

        // Both timeouts are 5 * 1000 = 5000 ms.
        mediaProfile.setInteger("prepare-timeout", 5 * 1000);
        mediaProfile.setInteger("min-read-frame-timeout-reconnect-interval", 3);
        mediaProfile.setInteger("read-frame-timeout", 5 * 1000);
        mediaProfile.setInteger("min-prepare-timeout-reconnect-interval", 3);

        // A URI ending in "m3u8" gets max-cached-duration 0. A null URI skips this branch rather
        // than failing.
        if (mUri != null && mUri.endsWith("m3u8")) {
            mediaProfile.setInteger("max-cached-duration", 0);
        }

        mEasyPlayer.setMediaProfile(mediaProfile);
        mEasyPlayer.setScreenOriention(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // This activity receives the player's callbacks and its setting-menu selections.
        mEasyPlayer.setPlayerStateLisnter(this);
        mEasyPlayer.setOnSettingMenuItemSelectedListener(this);

        if (getIntent().getIntExtra("show-debug-info", 1) == 1) {
        }
        mEasyPlayer.initAspectRatio(0);

        // The path is given only after the profile and listeners are in place.
        mEasyPlayer.setVideoPath(mUri);
        IntentFilter intentFilter = new IntentFilter();
        // High priority plus the connectivity action lets the receiver hear each network change.
        // The receiver must be unregistered in onDestroy, or it outlives the activity.
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateListener, intentFilter);
        // The icon font is loaded once and shared by iconFont and iconFontCheck; their glyph
        // strings render correctly only with this typeface.
        Typeface iconfont = Typeface.createFromAsset(getAssets(), "fonts/iconfont.ttf");
        // This is the same view as the bound mLiveTitle field, fetched again by id.
        TextView liveTitle = (TextView)this.findViewById(R.id.liveTitle);
        liveTitle.setText("标题");
        // setTextSize(float) takes sp, so the pixel figure is converted first: on a density-3.0
        // screen, 45 gives (int)(15 + 0.5) = 15.
        liveTitle.setTextSize(px2dip(UVideoDisplayingActivity.this, 45));
        mLiveContent.setText(name);
        mLiveContent.setTextSize(px2dip(UVideoDisplayingActivity.this, 45));
        mLiveTitle2.setText("宣传语");
        mLiveTitle2.setTextSize(px2dip(UVideoDisplayingActivity.this, 45));
        mLiveContent2.setText(des);
        mLiveContent2.setTextSize(px2dip(UVideoDisplayingActivity.this, 45));
        mLiveTitle3.setText("介绍");
        mLiveTitle3.setTextSize(px2dip(UVideoDisplayingActivity.this, 45));
        // Two full-width spaces indent the first line of the description.
        mLiveContent3.setText("　　" + detail);
        mLiveContent3.setTextSize(px2dip(UVideoDisplayingActivity.this, 40));
        mLiveContent3.setTextScaleX(1.0f);
        blockView.setText(username);
        iconFont.setTypeface(iconfont);

        iconFont.setText("\ue626");
        iconFont.setTextSize(px2dip(UVideoDisplayingActivity.this, 30));
        // Icon and location text share one grey, Color.rgb(0x9a, 0x96, 0x91); the check icon and
        // review message share a green.
        iconFont.setTextColor(Color.rgb(0x9a, 0x96, 0x91));
        iconFontCheck.setTypeface(iconfont);
        iconFontCheck.setText("\ue609");
        iconFontCheck.setTextSize(px2dip(UVideoDisplayingActivity.this, 40));
        iconFontCheck.setTextColor(Color.rgb(0, 0x93, 0x28));
        areaInfo.setText(location);
        areaInfo.setTextSize(px2dip(UVideoDisplayingActivity.this, 30));
        areaInfo.setTextColor(Color.rgb(0x9a, 0x96, 0x91));
        // A fixed message, set without reading any extra.
        checkDescription.setText("您的视频已通过审核，正在首页“热门视频”中展示");
        checkDescription.setTextSize(px2dip(UVideoDisplayingActivity.this, 40));
        checkDescription.setTextColor(Color.rgb(0, 0x93, 0x28));
        UCInfo.setTextSize(px2dip(UVideoDisplayingActivity.this, 32));
        UCInfo.setTextColor(Color.rgb(0x9a, 0x96, 0x91));
        deleteButton.setBackgroundColor(Color.rgb(251, 0, 0));
        deleteButton.setTextSize(px2dip(UVideoDisplayingActivity.this, 45));
        cancelDisplay.setBackgroundColor(Color.rgb(118, 108, 201));
        cancelDisplay.setTextSize(px2dip(UVideoDisplayingActivity.this, 45));
        // The builder is final so the button listener below can capture it. Each tap builds a
        // fresh dialog from it with create().
        final CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage("您确定要删除该视频吗");
        builder.setTitle("");
        builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Ask the JS side to delete this video
                WritableMap params = Arguments.createMap();
                params.putString("id", id);
                MainApplication mainApplication = (MainApplication) getApplication();
                // The React context comes from the application's React Native host and can be
                // null; the activity finishes either way.
                ReactInstanceManager mReactInstanceManager = mainApplication.mReactNativeHost.getReactInstanceManager();
                ReactContext reactContext = mReactInstanceManager.getCurrentReactContext();
                // This name must match the event the JavaScript side listens for.
                sendEvent(reactContext, "deleteVideoDisplay", params);
                dialog.dismiss();

                // Finishing right after the dialog is dismissed closes the display screen.
                finish();
            }
        });

        builder.setNegativeButton("取消",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // The second dialog has the same shape and differs only in its message and in emitting
        // "cancelVideoDisplay".
        final CustomDialog.Builder builderDisplay = new CustomDialog.Builder(this);
        builderDisplay.setMessage("您确定要把该视频从热门视频区域中下架吗？");
        builderDisplay.setTitle("");
        builderDisplay.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Ask the JS side to take this video off display
                WritableMap params = Arguments.createMap();
                params.putString("id", id);

                MainApplication mainApplication = (MainApplication) getApplication();
                ReactInstanceManager mReactInstanceManager = mainApplication.mReactNativeHost.getReactInstanceManager();
                ReactContext reactContext = mReactInstanceManager.getCurrentReactContext();
                sendEvent(reactContext, "cancelVideoDisplay", params);
                dialog.dismiss();

                finish();
            }
        });

        builderDisplay.setNegativeButton("取消",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.create().show();
            }
        });
        cancelDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builderDisplay.create().show();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is paused and resumed with the activity.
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
        // The player is released, then the receiver registered in onCreate is removed.
        mEasyPlayer.onDestroy();
        unregisterReceiver(mNetworkStateListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In fullscreen, Back toggles orientation and is consumed. Otherwise the activity
            // finishes, and the key event still passes to the superclass.
            if (mEasyPlayer.isFullscreen()) {
                mEasyPlayer.toggleScreenOrientation();
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onSettingMenuSelected(UMenuItem uMenuItem) {
        // No setting-menu item is handled here.
        return false;
    }

    @Override
    public void onPlayerStateChanged(State state, int extra, Object message) {
        // Each state's name is logged, and the switch has only a default branch.
        Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerStateChanged " + state.name());
        switch (state) {
            default:
                break;
        }
    }

    @Override
    public void onPlayerInfo(Info info, int extra, Object message) {
        // Only the start and end of buffering are logged; other info is ignored.
        switch (info) {
            case BUFFERING_START:
                Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerInfo BUFFERING_START.");
                break;
            case BUFFERING_END:
                Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerInfo BUFFERING_END.");
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerError(Error error, int extra, Object message) {
        // Four error kinds are logged by name, and any others are ignored. Nothing here stops or
        // retries playback.
        switch (error) {
            case UNKNOWN:
                Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerError UNKNOWN.");
                break;
            case IOERROR:
                Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerError IOERROR.");
                break;
            case PREPARE_TIMEOUT:
                Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerError PREPARE_TIMEOUT.");
                break;
            case READ_FRAME_TIMEOUT:
                Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerError READ_FRAME_TIMEOUT.");
                break;
            default:
                break;
        }
    }

    /**
     * The text and button fields below, like mEasyPlayer, are set by the ViewBinder and nulled by
     * its unbind.
     */
    @Bind(R.id.liveTitle)
    TextView mLiveTitle;
    @Bind(R.id.liveContent)
    TextView mLiveContent;
    @Bind(R.id.liveTitle2)
    TextView mLiveTitle2;
    @Bind(R.id.liveContent2)
    TextView mLiveContent2;
    @Bind(R.id.liveTitle3)
    TextView mLiveTitle3;
    @Bind(R.id.liveContent3)
    TextView mLiveContent3;

    @Bind(R.id.iconFont)
    TextView iconFont;
    @Bind(R.id.areaInfo)
    TextView areaInfo;
    @Bind(R.id.UCInfo)
    TextView UCInfo;
    @Bind(R.id.deleteButton)
    Button deleteButton;
    @Bind(R.id.cancelDisplay)
    Button cancelDisplay;
    @Bind(R.id.blockView)
    TextView blockView;
    @Bind(R.id.iconFontCheck)
    TextView iconFontCheck;
    @Bind(R.id.checkDescription)
    TextView checkDescription;

    /**
     * Divides by display density and adds 0.5 before truncating to int, which rounds positive
     * values to nearest; at density 2.0, 45 px gives (int)(22.5 + 0.5) = 23.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Only loss of connectivity is reported. A broadcast that finds an active network shows
     * nothing.
     */
    private BroadcastReceiver mNetworkStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mNetworkInfo = conn.getActiveNetworkInfo();
                // A null active network means no connection; the long toast uses a string
                // resource.
                if (mNetworkInfo == null) {
                    Toast toast = Toast.makeText(context, getString(R.string.error_current_network_disconnected),
                            Toast.LENGTH_LONG);
                    toast.show();//长网络断开提示
                }
            }
        }
    };
    /**
     * A null reactContext (no React instance running yet, as when the screen was opened from
     * outside the app) emits nothing, since no script can hear it. params may be null.
     */
    private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        if (reactContext == null) {
            return;
        }
        // Emits through the device event emitter, where JavaScript subscribers receive params
        // under eventName.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

}
