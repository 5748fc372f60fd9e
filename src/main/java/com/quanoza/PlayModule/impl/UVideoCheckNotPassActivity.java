/*
 * Shows a video that did not pass review together with its details, and lets the user delete it or
 * go on to edit its details. Each choice is reported to the React Native side as a device event.
 * onCreate reads the video's fields from the launching intent, binds views, configures and starts
 * the player, registers a connectivity receiver, styles the text and wires two buttons. The delete
 * button asks for confirmation first. Pause, resume and destroy are forwarded to the player, and
 * the receiver registered in onCreate is unregistered in onDestroy.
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
 * Acts as its own player state listener and settings menu callback; both are handed to the player
 * in onCreate.
 */
public class UVideoCheckNotPassActivity extends FragmentActivity
        implements USettingMenuView.Callback,UPlayerStateListener {
    public static final String TAG = "EasyPlayer";
    /**
     * Package-visible so the generated binder can assign it; ButterKnife.bind in onCreate fills
     * all of these before any of them is used.
     */
    @Bind(R.id.video_main_view) UEasyPlayer mEasyPlayer;
    @Bind(R.id.liveTitle) TextView  mLiveTitle;
    @Bind(R.id.liveContent) TextView  mLiveContent;
    @Bind(R.id.liveTitle2) TextView  mLiveTitle2;
    @Bind(R.id.liveContent2) TextView  mLiveContent2;
    @Bind(R.id.liveTitle3) TextView  mLiveTitle3;
    @Bind(R.id.liveContent3) TextView  mLiveContent3;
    @Bind(R.id.iconFont) TextView iconFont;
    @Bind(R.id.areaInfo) TextView areaInfo;
    @Bind(R.id.UCInfo) TextView UCInfo;
    @Bind(R.id.deleteButton) Button deleteButton;
    @Bind(R.id.completeButton) Button completeButton;
    @Bind(R.id.blockView) TextView blockView;
    @Bind(R.id.iconFontCheck) TextView iconFontCheck;
    @Bind(R.id.checkDescription) TextView checkDescription;
    @Bind(R.id.notPassReason) TextView notPassReason;
    @Bind(R.id.notPassAction) TextView notPassAction;
    /**
     * Copies of the launching intent's string extras, read once in onCreate; any of them is null
     * when its extra is absent.
     */
    private String mUri;
    private String name;
    private String des;
    private String detail;
    private String filename;
    private String id;
    private String username;
    private String location;
    final MainApplication mainApplication = (MainApplication) getApplication();



    @Override
    protected void onCreate(Bundle bundles) {
        super.onCreate(bundles);
        setContentView(R.layout.activity_video_check_not_pass);
        ButterKnife.bind(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // A missing "uri" extra leaves mUri null, which skips the m3u8 check below and is still
        // passed to setVideoPath.
        mUri = getIntent().getStringExtra("uri");
        name = getIntent().getStringExtra("name");
        des = getIntent().getStringExtra("des");
        detail = getIntent().getStringExtra("detail");
        id = getIntent().getStringExtra("id");
        username  = getIntent().getStringExtra("username");
        location = getIntent().getStringExtra("location");
        String action = getIntent().getAction();
        // A VIEW intent overrides the "uri" extra with its data string, percent-decoded; for
        // example "a%20b.m3u8" becomes "a b.m3u8".
        if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_VIEW)) {
            mUri = getIntent().getDataString();
            mUri = Uri.decode(mUri);
        }

        // The player is initialised before the profile and listeners are set and before
        // setVideoPath is called.
        mEasyPlayer.init(this);


        UMediaProfile profile = new UMediaProfile();
        // These four values come from the intent, with defaults used when the extra is absent:
        // start-on-prepared 1, and 0 for the other three.
        profile.setInteger("start-on-prepared", getIntent().getIntExtra("start-on-prepared", 1));
        profile.setInteger("live-streaming", getIntent().getIntExtra("live-streaming", 0));
        profile.setInteger("mediacodec", getIntent().getIntExtra("mediacodec", 0));
        profile.setInteger("enable-background-play", getIntent().getIntExtra("enable-background-play", 0));

        // These timeout and reconnect values are fixed and cannot be overridden by the intent.
        profile.setInteger("prepare-timeout", 5000);
        profile.setInteger("min-read-frame-timeout-reconnect-interval", 3);
        profile.setInteger("read-frame-timeout", 5000);
        profile.setInteger("min-prepare-timeout-reconnect-interval", 3);

        // The check is a plain string suffix test, so a query string after ".m3u8" would not
        // match.
        if(mUri != null && mUri.endsWith("m3u8")){
            profile.setInteger("max-cached-duration", 0);
        }
        mEasyPlayer.setMediaProfile(profile);
        mEasyPlayer.setScreenOriention(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        mEasyPlayer.setPlayerStateLisnter(this);
        mEasyPlayer.setOnSettingMenuItemSelectedListener(this);

        int showDebugInfo = getIntent().getIntExtra("show-debug-info" , 1);
        if(showDebugInfo == 1){

        }

        // 初始化视频显示比例
        mEasyPlayer.initAspectRatio(0);
        mEasyPlayer.setVideoPath(mUri);



        // Watches connectivity changes for the life of the activity; the matching
        // unregisterReceiver in onDestroy must stay, or the activity leaks the receiver.
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateListener,mIntentFilter);


        Typeface iconfont = Typeface.createFromAsset(
                getAssets(),
                "fonts/iconfont.ttf");
        TextView mLiveTitle = (TextView)findViewById((R.id.liveTitle));
        mLiveTitle.setText("标题");
       //px转为dp
        mLiveTitle.setTextSize(px2dip(this,45));
        // name, des and detail may be null; a null is passed straight to setText.
        mLiveContent.setText(this.name);
        mLiveContent.setTextSize(px2dip(this,45));

        mLiveTitle2.setText("宣传语");
        mLiveTitle2.setTextSize(px2dip(this,45));
        mLiveContent2.setText(this.des);
        mLiveContent2.setTextSize(px2dip(this,45));




        mLiveTitle3.setText("介绍");
        mLiveTitle3.setTextSize(px2dip(this,45));
        // Two full-width spaces indent the first line; string concatenation turns a null detail
        // into the text "null".
        mLiveContent3.setText("　　" +this.detail);
        mLiveContent3.setTextSize(px2dip(this,40));
        mLiveContent3.setTextScaleX(1.0f);


        blockView.setText(username);

        iconFont.setTypeface(iconfont);
        // The glyph is chosen by code point from the icon font loaded above, so it only renders
        // with that typeface set first.
        iconFont.setText("\ue626");
        iconFont.setTextSize(px2dip(this,30));
        iconFont.setTextColor(Color.rgb( 154, 150, 145));

        iconFontCheck.setTypeface(iconfont);
        iconFontCheck.setText("\ue609");
        iconFontCheck.setTextSize(px2dip(this,30));
        iconFontCheck.setTextColor(Color.rgb( 255, 0, 0));

        areaInfo.setText(location);
        areaInfo.setTextSize(px2dip(this,40));
        areaInfo.setTextColor(Color.rgb( 154, 150, 145));


        checkDescription.setText("您的视频信息正在审核中，敬请耐心等待");
        checkDescription.setTextSize(px2dip(this,40));
        checkDescription.setTextColor(Color.rgb( 0, 147, 40));

        notPassAction.setText("您现在可以点击下方按钮继续完善信息，再提交审核");
        notPassAction.setTextSize(px2dip(this,40));

        notPassReason.setText("原因：直播可能涉及黄赌毒，违反法律规定");
        notPassReason.setTextSize(px2dip(this,40));



        UCInfo.setTextSize(px2dip(this,32));
        UCInfo.setTextColor(Color.rgb( 154, 150, 145));

        deleteButton.setBackgroundColor(Color.rgb( 251, 0, 0));
        deleteButton.setTextSize(px2dip(this,45));

        completeButton.setBackgroundColor(Color.rgb( 118,108,201));
        completeButton.setTextSize(px2dip(this,45));



        //创建提示框
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            // Confirming a delete sends "deleteCheckingOrUncheck" with this video's id, then
            // closes the dialog and the activity. Cancelling only closes the dialog.
            builder.setMessage("您确定要删除该视频吗");
            builder.setTitle("");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WritableMap createLiveParams = Arguments.createMap();
                    createLiveParams.putString("id", id);
                    final MainApplication mainApplication = (MainApplication) getApplication();
                    // The React context is looked up at click time, not captured in onCreate, so
                    // an instance started after this screen opened is still reached.
                    final ReactContext reactContext = mainApplication.mReactNativeHost.getReactInstanceManager().getCurrentReactContext();
                    sendEvent(reactContext, "deleteCheckingOrUncheck", createLiveParams);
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



        //创建完善信息确定框
        CustomDialog.Builder builderComplete = new CustomDialog.Builder(this);
        // Same flow as the delete dialog, but it sends "compeleteInfo" with the id.
        builderComplete.setMessage("您确定要去完善该信息吗?");
        builderComplete.setTitle("");
        builderComplete.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WritableMap createLiveParams = Arguments.createMap();
                createLiveParams.putString("id", id);
                final MainApplication mainApplication = (MainApplication) getApplication();
                final ReactContext reactContext = mainApplication.mReactNativeHost.getReactInstanceManager().getCurrentReactContext();
                sendEvent(reactContext, "compeleteInfo", createLiveParams);
                dialog.dismiss();
                finish();

            }
        });

        builderComplete.setNegativeButton("取消",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built from the same builder on every click.
                builder.create().show();

            }
        });

        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends "compeleteInfo" at once with an empty map, with no id and no confirmation
                // dialog, then closes the screen.
                WritableMap createLiveParams = Arguments.createMap();
                final MainApplication mainApplication = (MainApplication) getApplication();
                final ReactContext reactContext = mainApplication.mReactNativeHost.getReactInstanceManager().getCurrentReactContext();
                sendEvent(reactContext, "compeleteInfo", createLiveParams);

                finish();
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
        mEasyPlayer.onDestroy();
        // Runs after super.onDestroy and the player teardown; it must be paired with the
        // registerReceiver in onCreate, because unregistering a receiver that was never registered
        // throws.
        unregisterReceiver(mNetworkStateListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In fullscreen, Back only leaves fullscreen and the key is consumed. Otherwise finish is
        // called, and the key is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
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
    public boolean onSettingMenuSelected(UMenuItem item) {
        // Returning false for every item means no menu selection is handled here.
        return false;
    }

    @Override
    public void onPlayerStateChanged(State state, int extra, Object message) {
        // Every state is logged; the switch has no cases, so no state changes behaviour.
        Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerStateChanged " + state.name());
        switch (state) {
            default:
                break;
        }
    }

    @Override
    public void onPlayerInfo(Info info, int extra, Object message) {
        // Only buffering start and end are logged; other info values are ignored.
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
        // Four error kinds are logged; no recovery is attempted here, so any reconnect relies on
        // the profile's timeout settings.
        switch (error) {
            case IOERROR:
                Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerError IOERROR.");
                break;
            case UNKNOWN:
                Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerError UNKNOWN.");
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
     * Divides by the screen density and rounds half up: 45 px at density 3.0 gives 15.5, which
     * becomes 15; at density 2.0 it gives 23. setTextSize(float) reads the result as sp.
     */
    public static int px2dip(Context context, float pxValue) {//把像素转换成dp
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 网络变化监听器
     */
    private BroadcastReceiver mNetworkStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a null active network shows the toast; regaining a connection shows nothing.
            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                if(netInfo == null){
                    Toast.makeText(context,getString(R.string.error_current_network_disconnected),Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Emits the named event through the RCTDeviceEventEmitter module so JavaScript listeners for
     * that name receive params, which may be null.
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
