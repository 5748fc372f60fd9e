/*
 * Shows a video player for one stream alongside its title, slogan, description, owner name and
 * location, all read from the launching intent. It also offers two buttons, each of which asks for
 * confirmation before acting. onCreate reads the extras, builds the player profile, starts loading
 * the path, registers a connectivity receiver, then styles the text views and wires the buttons to
 * their dialogs. Confirming either dialog sends an event carrying the stream's identifiers to the
 * React Native JavaScript side through sendEvent and closes the screen. Pause, resume and destroy
 * are forwarded to the player, while player callbacks are only logged.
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
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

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

/**
 * Serves as both the settings-menu callback and the player state listener of mEasyPlayer; both are
 * registered in onCreate.
 */
public class UUpLoadingActivity extends FragmentActivity implements USettingMenuView.Callback, UPlayerStateListener {
    public static final String TAG = "EasyPlayer";

    /**
     * The player view. Every lifecycle callback below forwards to it, so it must be bound before
     * onCreate configures it.
     */
    @Bind(R.id.video_main_view)
    UEasyPlayer mEasyPlayer;
    @Bind(R.id.hud_view)
    TableLayout mHudView;
    /**
     * Path handed to the player: the "uri" extra, or the decoded intent data when the activity is
     * opened with ACTION_VIEW. It is null if neither is supplied.
     */
    private String mUri;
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
    /**
     * Text for the title, slogan and description rows, read from extras; each is null when its
     * extra is missing.
     */
    private String name;
    private String des;
    private String detail;
    @Bind(R.id.iconFont)
    TextView iconFont;
    @Bind(R.id.areaInfo)
    TextView areaInfo;
    @Bind(R.id.UCInfo)
    TextView UCInfo;
    @Bind(R.id.displayButton)
    Button displayButton;
    @Bind(R.id.deleteButton)
    Button deleteButton;
    @Bind(R.id.greenTip)
    TextView greenTip;
    @Bind(R.id.blockView)
    TextView blockView;
    /**
     * Identifiers sent to JavaScript: id when deleting, and streamid together with filename when
     * removing the video from display.
     */
    private String id;
    private String streamid;
    private String filename;
    private String username;
    private String location;
    final MainApplication mainApplication = ((MainApplication) getApplication());
    /**
     * Only reports loss of connectivity, with a long toast shown when no active network remains;
     * it neither pauses nor restarts the player. The action check ignores any other broadcast.
     */
    private BroadcastReceiver mNetworkStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                if(activeNetInfo == null) {
                    Toast.makeText(context, getString(R.string.error_current_network_disconnected),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_notupload);
        // Must run before any use of the annotated fields, which stay null until bind fills them
        // from the layout inflated just above.
        ButterKnife.bind(this);
        // Hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // handle arguments
        mUri = getIntent().getStringExtra("uri");

        name = getIntent().getStringExtra("name");
        des = getIntent().getStringExtra("des");
        detail = getIntent().getStringExtra("detail");
        id = getIntent().getStringExtra("id");
        filename = getIntent().getStringExtra("filename");
        username = getIntent().getStringExtra("username");
        location = getIntent().getStringExtra("location");
        streamid = getIntent().getStringExtra("streamid");

        String action = getIntent().getAction();
        // A VIEW intent overrides the "uri" extra. Uri.decode turns percent escapes back into
        // characters, so "a%20b.mp4" becomes "a b.mp4".
        if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_VIEW)){
            mUri = getIntent().getDataString();
            mUri = Uri.decode(mUri);
        }

        mEasyPlayer.init(this);
        // Four flags come from int extras with defaults: autostart is 1, while live mode, hardware
        // decoding and background play are 0. The timeouts and retry intervals below are fixed.
        UMediaProfile profile = new UMediaProfile();
        //　设置是否自动开播放
        profile.setInteger("start-on-prepared", getIntent().getIntExtra("start-on-prepared", 1));
        //　设置是否直播模式
        profile.setInteger("live-streaming", getIntent().getIntExtra("live-streaming", 0));
        //　设置是否开启硬解码
        profile.setInteger("mediacodec", getIntent().getIntExtra("mediacodec", 0));
        //　设置后台播放模式
        profile.setInteger("enable-background-play", getIntent().getIntExtra("enable-background-play", 0));

        //　设置准备超时时间，单位毫秒
        profile.setInteger("prepare-timeout", 5000);
        //　设置读取帧超时重试间隔，单位秒
        profile.setInteger("min-read-frame-timeout-reconnect-interval", 3);
        //　设置读取帧超时时长，单位：毫秒
        profile.setInteger("read-frame-timeout", 5000);
        //　设置准备超时重试间隔，单位秒
        profile.setInteger("min-prepare-timeout-reconnect-interval", 3);

        //　设置直播流cache大小
        if(mUri!=null && mUri.endsWith("m3u8")) {
            // Applied only to paths that end exactly in "m3u8"; a trailing query string or an
            // upper-case suffix skips it.
            profile.setInteger("max-cached-duration", 0);
        }
        mEasyPlayer.setMediaProfile(profile);
        mEasyPlayer.setScreenOriention(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // Routes the state, info and error callbacks below to this activity.
        mEasyPlayer.setPlayerStateLisnter(this);
        mEasyPlayer.setOnSettingMenuItemSelectedListener(this);
        if(getIntent().getIntExtra("show-debug-info", 1)==1) {
        }
        mEasyPlayer.initAspectRatio(0); //　init aspect ratio
        // The path is set after the profile, listeners and aspect ratio, so all of them are
        // already in place when loading begins.
        mEasyPlayer.setVideoPath(mUri);

        //　add network state change listener
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onDestroy. The pair must stay matched, because
        // unregistering a receiver that was never registered throws.
        registerReceiver(mNetworkStateListener, filter);

        // Loaded once and shared by greenTip and iconFont, whose texts use private-use code points
        // that only this font draws.
        Typeface iconfont = Typeface.createFromAsset(getAssets(), "fonts/iconfont.ttf");

        greenTip.setTypeface(iconfont);
        greenTip.setText("\ue609 您的直播视频正在首页“热门视频”中展示");

        // Each size passes through px2dip and is then read by setTextSize as scaled pixels, so
        // every literal shrinks with screen density; see px2dip for the arithmetic.
        greenTip.setTextSize(px2dip(this, 40));

        TextView mLiveTitle = (TextView) findViewById(R.id.liveTitle);
        mLiveTitle.setText("标题");
        mLiveTitle.setTextSize(px2dip(this, 45));

        mLiveContent.setText(name);
        mLiveContent.setTextSize(px2dip(this, 45));

        mLiveTitle2.setText("宣传语");
        mLiveTitle2.setTextSize(px2dip(this, 45));
        mLiveContent2.setText(des);
        mLiveContent2.setTextSize(px2dip(this, 45));


        mLiveTitle3.setText("介绍");
        mLiveTitle3.setTextSize(px2dip(this, 45));


        // Two ideographic spaces indent the first line. A missing "detail" extra shows the text
        // "null" after them, through string concatenation.
        mLiveContent3.setText("\u3000\u3000"+detail);
        mLiveContent3.setTextSize(px2dip(this, 40));
        mLiveContent3.setTextScaleX(1);

        blockView.setText(username);

        iconFont.setTypeface(iconfont);
        iconFont.setText("\ue626");
        iconFont.setTextSize(px2dip(this, 30));
        iconFont.setTextColor(Color.rgb(154, 150, 145));

        areaInfo.setText(location);
        areaInfo.setTextSize(px2dip(this, 30));
        areaInfo.setTextColor(Color.rgb(154, 150, 145));

        // UCInfo is only styled here; this method never sets its text.
        UCInfo.setTextSize(px2dip(this, 32));
        UCInfo.setTextColor(Color.rgb(154, 150, 145));

        displayButton.setBackgroundColor(Color.rgb(118, 108, 201));
        displayButton.setTextSize(px2dip(this, 45));
        displayButton.setText("取消展示");

        deleteButton.setBackgroundColor(Color.rgb(251, 0, 0));
        deleteButton.setTextSize(px2dip(this, 45));



        // Delete confirmation: confirming sends "deleteDisplay" with the id and closes the screen,
        // while cancelling only dismisses the dialog.
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage("您确定要删除该视频吗");
        builder.setTitle("");
        builder.setPositiveButton("确定",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The event is sent before finish, and the screen closes even when
                        // sendEvent drops the event for lack of a React context.
                        WritableMap params = Arguments.createMap();
                        params.putString("id",id);
                        MainApplication mainApplication = ((MainApplication) getApplication());
                        ReactContext reactContext = mainApplication.mReactNativeHost.getReactInstanceManager().getCurrentReactContext();
                        sendEvent(reactContext, "deleteDisplay", params);

                        dialog.dismiss();
                        finish();
                    }
                });
        builder.setNegativeButton("取消",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


        // Confirmation for taking the video off display: confirming sends "displayUnderCarrige"
        // with filename and streamid and closes the screen.
        CustomDialog.Builder builderDisplay = new CustomDialog.Builder(this);
        builderDisplay.setMessage("您确定要把视频从热门视频中下架吗？");
        builderDisplay.setTitle("");
        builderDisplay.setPositiveButton("确定",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        WritableMap params = Arguments.createMap();
                        params.putString("filename",filename);
                        params.putString("streamid",streamid);

                        MainApplication mainApplication = ((MainApplication) getApplication());
                        ReactContext reactContext = mainApplication.mReactNativeHost.getReactInstanceManager().getCurrentReactContext();
                        sendEvent(reactContext, "displayUnderCarrige", params);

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


        // Each tap builds a fresh dialog from the builder prepared above, so the same settings
        // apply every time.
        displayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builderDisplay.create().show();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.create().show();
            }
        });


    }

    @Override
    protected void onPause() {
        super.onPause();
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
        // The player is torn down first, then the receiver registered in onCreate is removed.
        mEasyPlayer.onDestroy();
        unregisterReceiver(mNetworkStateListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // In fullscreen, Back only toggles the orientation and consumes the key. Otherwise
                // the activity finishes and the event still reaches the superclass.
                if (mEasyPlayer.isFullscreen()) {
                    mEasyPlayer.toggleScreenOrientation();
                    return true;
                }else{
                    finish();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onSettingMenuSelected(UMenuItem menuItem) {
        // Returns false for every menu item and takes no action.
        return false;
    }

    @Override
    public void onPlayerStateChanged(UPlayerStateListener.State state, int extra, Object message) {
        // Every state change is logged by its enum name; no state, PLAYBACK_COMPLETED included,
        // changes the screen.
        Log.i(TAG, "lifecycle->"+TAG+"->demo-> onPlayerStateChanged " + state.name());
        switch (state) {
            case PLAYBACK_COMPLETED:

                break;
        }
    }

    @Override
    public void onPlayerInfo(Info info, int extra, Object message) {
        // Logs only the start and end of buffering; other info values are ignored.
        switch (info) {
            case BUFFERING_START:
                Log.i(TAG, "lifecycle->"+TAG+"->demo-> onPlayerInfo BUFFERING_START.");
                break;
            case BUFFERING_END:
                Log.i(TAG, "lifecycle->"+TAG+"->demo-> onPlayerInfo BUFFERING_END.");
                break;
        }
    }

    @Override
    public void onPlayerError(Error error, int extra, Object message) {
        // Logs only the four listed kinds; no error changes the UI or closes the screen.
        switch (error) {
            case UNKNOWN:
                Log.i(TAG, "lifecycle->"+TAG+"->demo-> onPlayerError UNKNOWN.");
                break;
            case IOERROR:
                Log.i(TAG, "lifecycle->"+TAG+"->demo-> onPlayerError IOERROR.");
                break;
            case PREPARE_TIMEOUT:
                Log.i(TAG, "lifecycle->"+TAG+"->demo-> onPlayerError PREPARE_TIMEOUT.");
                break;
            case READ_FRAME_TIMEOUT:
                Log.i(TAG, "lifecycle->"+TAG+"->demo-> onPlayerError READ_FRAME_TIMEOUT.");
                break;
        }
    }


    /**
     * Divides the value by the display density and rounds half up by adding 0.5 before truncating.
     * On a density-3.0 screen, 45 gives 45/3 + 0.5 = 15.5, which truncates to 15; at density 1.0
     * the value is returned unchanged.
     */
    public static int px2dip(Context context,float dipValue){
        float scale=context.getResources().getDisplayMetrics().density;
        return (int)(dipValue/scale+0.5f);
    }

    /**
     * Emits eventName with params to the JavaScript listeners on RCTDeviceEventEmitter; params may
     * be null.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        // With no React instance running yet (the screen was opened from outside the app) no
        // script can hear the event.
        if (reactContext == null) {
            return;
        }
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}
