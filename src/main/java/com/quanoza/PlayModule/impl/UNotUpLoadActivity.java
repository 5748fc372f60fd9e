/*
 * Plays a saved live video in an embedded player, with its title, slogan, description, owner and
 * location shown beside it, all taken from the launching intent's extras. onCreate reads the
 * extras, builds a media profile for the player, styles the views, and wires two buttons to
 * confirmation dialogs. Confirming either dialog sends an event with the video's identifiers to
 * React Native JavaScript through sendEvent, then closes the screen. The lifecycle methods forward
 * pause, resume and destroy to the player. A connectivity receiver lives from onCreate to
 * onDestroy, and the player callbacks only log.
 */
package com.quanoza.PlayModule.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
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
 * Serves as both the player's setting-menu callback and its state listener; onCreate registers
 * this activity as both on mEasyPlayer.
 */
public class UNotUpLoadActivity extends FragmentActivity implements USettingMenuView.Callback, UPlayerStateListener {

    public static final String TAG = "EasyPlayer";
    @Bind(R.id.hud_view) TableLayout mHudView;

    /**
     * Playback address: the "uri" extra, replaced by the decoded intent data when the screen is
     * opened with ACTION_VIEW.
     */
    private String mUri;
    private String name;
    private String des;
    private String detail;
    @Bind(R.id.video_main_view) UEasyPlayer mEasyPlayer;
    @Bind(R.id.liveTitle) TextView mLiveTitle;
    @Bind(R.id.liveContent) TextView mLiveContent;
    @Bind(R.id.liveTitle2) TextView mLiveTitle2;
    @Bind(R.id.liveContent2) TextView mLiveContent2;
    @Bind(R.id.liveTitle3) TextView mLiveTitle3;
    @Bind(R.id.liveContent3) TextView mLiveContent3;
    @Bind(R.id.iconFont) TextView iconFont;
    @Bind(R.id.areaInfo) TextView areaInfo;
    @Bind(R.id.UCInfo) TextView UCInfo;
    @Bind(R.id.displayButton) Button displayButton;
    @Bind(R.id.deleteButton) Button deleteButton;
    @Bind(R.id.greenTip) TextView greenTip;
    @Bind(R.id.blockView) TextView blockView;
    /**
     * Sent back to JavaScript: id with the delete event, and filename with streamid in the display
     * event.
     */
    private String id;
    private String filename;
    private String username;
    private String location;
    final MainApplication mainApplication = ((MainApplication) getApplication());
    private String streamid;

    @Override
    protected void onCreate(Bundle bundles){
        super.onCreate(bundles);
        // The layout must be set before ButterKnife.bind, because binding looks the ids up in the
        // content view and throws when one is missing.
        setContentView(R.layout.activity_video_notupload);
        ButterKnife.bind(this);

        // Makes the hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Each extra is null when the caller left it out. setText then shows empty text for name,
        // des, location and username.
        mUri = getIntent().getStringExtra("uri");
        name = getIntent().getStringExtra("name");
        des = getIntent().getStringExtra("des");
        detail = getIntent().getStringExtra("detail");
        id = getIntent().getStringExtra("id");
        filename = getIntent().getStringExtra("filename");
        username = getIntent().getStringExtra("username");
        location = getIntent().getStringExtra("location");
        streamid = getIntent().getStringExtra("streamid");
        String intentAction = getIntent().getAction();
        // A VIEW intent's data string replaces the uri extra. Uri.decode turns percent escapes
        // back into characters, so "a%20b" becomes "a b".
        if (!TextUtils.isEmpty(intentAction)) {
            if (intentAction.equals(Intent.ACTION_VIEW)) {
                mUri = getIntent().getDataString();
                mUri = Uri.decode(mUri);
            }
        }
        // The player is initialised before any setter is called, and it gets the path only after
        // the profile, orientation and listeners are set.
        mEasyPlayer.init(this);

        // Intent extras can override four keys, which default to 1, 0, 0 and 0 in the order set
        // below. The two timeouts use the fixed value 5 * 1000 = 5000.
        UMediaProfile mediaProfile = new UMediaProfile();
        mediaProfile.setInteger("start-on-prepared", getIntent().getIntExtra("start-on-prepared", 1));//设置播放器在初始化完成以后进入prepare状态以后播放视频
        mediaProfile.setInteger("live-streaming", getIntent().getIntExtra("live-streaming", 0));//设置当前播放的视频是直播或回看
        mediaProfile.setInteger("mediacodec", getIntent().getIntExtra("mediacodec", 0));//是否采用硬解码
        mediaProfile.setInteger("enable-background-play", getIntent().getIntExtra("enable-background-play", 0));//是否后台播放
        mediaProfile.setInteger("prepare-timeout", 5 * 1000);//视频准备好的超时时间
        mediaProfile.setInteger("min-read-frame-timeout-reconnect-interval", 3);//读取视频帧超时重连的最小间隔
        mediaProfile.setInteger("read-frame-timeout", 5 * 1000); //读取视频帧的超时时间
        mediaProfile.setInteger("min-prepare-timeout-reconnect-interval", 3);//prepare video准备超时重连间隔
        // The null check keeps endsWith from throwing when neither the extra nor the intent data
        // gave a path.
        if(null != mUri && mUri.endsWith("m3u8")) {
            //设置视频M3U8单个切片缓存时间
            mediaProfile.setInteger("max-cached-duration", 0);
        }

        mEasyPlayer.setMediaProfile(mediaProfile);
        mEasyPlayer.setScreenOriention(ActivityInfo.SCREEN_ORIENTATION_SENSOR);//设置初始化的屏幕方向
        mEasyPlayer.setPlayerStateLisnter(this);//设置播放器状态监听器
        mEasyPlayer.setOnSettingMenuItemSelectedListener(this);

        int showDebug = getIntent().getIntExtra("show-debug-info", 1);
        if(showDebug == 1) {
        }
        mEasyPlayer.initAspectRatio(0);
        mEasyPlayer.setVideoPath(mUri);

        IntentFilter filter = new IntentFilter();
        // The receiver hears connectivity changes for the whole life of the activity; onDestroy
        // removes it.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateListener, filter);

        // One typeface from the app's assets is shared by greenTip and iconFont, whose escaped
        // characters are drawn with glyphs from that font.
        Typeface typeFace =Typeface.createFromAsset(getAssets(),"fonts/iconfont.ttf");
        greenTip.setTypeface(typeFace);
        greenTip.setText("\ue609 您的直播视频未上传，点击“上传视频”可在首页“热门视频”中展示");
        // px2dip turns each pixel size into a smaller number for the current screen density; for
        // example, 40 at density 2.0 gives 20.
        greenTip.setTextSize(px2dip(this, 40f));

        TextView mLiveTitle=(TextView)findViewById(R.id.liveTitle);
        mLiveTitle.setText("标题");
        mLiveTitle.setTextSize(px2dip(this, 45f));
        mLiveContent.setText(name);
        mLiveContent.setTextSize(px2dip(this, 45f));
        mLiveTitle2.setText("宣传语");
        mLiveTitle2.setTextSize(px2dip(this, 45f));
        mLiveContent2.setText(des);
        mLiveContent2.setTextSize(px2dip(this, 45f));
        mLiveTitle3.setText("介绍");
        mLiveTitle3.setTextSize(px2dip(this, 45f));
        // Two ideographic spaces indent the first line of the description, as is usual in Chinese
        // paragraphs.
        mLiveContent3.setText("　　" + detail);
        mLiveContent3.setTextSize(px2dip(this, 40f));
        mLiveContent3.setTextScaleX(1);
        blockView.setText(username);



        iconFont.setTypeface(typeFace);
        iconFont.setText("\ue626");
        iconFont.setTextSize(px2dip(this, 30f));
        // The same grey (154, 150, 145) is used for the icon, the location and UCInfo.
        iconFont.setTextColor(Color.rgb(154,150,145));
        areaInfo.setText(location);
        areaInfo.setTextSize(px2dip(this, 30f));
        areaInfo.setTextColor(Color.rgb(154,150,145));
        UCInfo.setTextSize(px2dip(this, 32f));
        UCInfo.setTextColor(Color.rgb(154,150,145));



        displayButton.setBackgroundColor(Color.rgb(118,108,201));
        displayButton.setTextSize(px2dip(this, 45f));
        deleteButton.setBackgroundColor(Color.rgb(251,0,0));
        deleteButton.setTextSize(px2dip(this, 45f));



        // The builder is made once, and create() runs on each button press, so every press shows a
        // new dialog with the same message and buttons.
        final CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage("您确定要删除该视频吗");
        builder.setTitle("");
        // Confirming deletion sends "deleteNotUpload" with only the video id, then dismisses the
        // dialog and finishes the screen.
        builder.setPositiveButton("确定",  new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                WritableMap params = Arguments.createMap();
                params.putString("id",id);
                MainApplication mainApplication = ((MainApplication) getApplication());
                // The React context is fetched when the button is pressed, so the one current at
                // that moment is used. It may still be null, which sendEvent handles.
                ReactContext mReactContext = mainApplication.mReactNativeHost.getReactInstanceManager()

                        .getCurrentReactContext();
                sendEvent(mReactContext, "deleteNotUpload", params);
                dialog.dismiss();
                finish();
            }
        });
        // Cancelling only dismisses the dialog, and the screen stays open.
        builder.setNegativeButton("取消",  new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        final CustomDialog.Builder builderDisplay = new CustomDialog.Builder(this);
        builderDisplay.setMessage("您确定要把该视频展示在热门视频区域吗？");
        builderDisplay.setTitle("");
        // Confirming display sends "displayNotUpload" with the file name and stream id instead of
        // the id, and then also finishes the screen.
        builderDisplay.setPositiveButton("确定",  new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                WritableMap params = Arguments.createMap();
                params.putString("filename",filename);
                params.putString("streamid",streamid);
                MainApplication mainApplication = ((MainApplication) getApplication());
                ReactContext mReactContext = mainApplication.mReactNativeHost.getReactInstanceManager()

                        .getCurrentReactContext();
                sendEvent(mReactContext, "displayNotUpload", params);
                dialog.dismiss();
                finish();
            }
        });
        builderDisplay.setNegativeButton("取消",  new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        displayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builderDisplay.create().show();
            }
        });
        // The buttons only open their dialogs; the events are sent only from the dialogs' confirm
        // buttons.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.create().show();
            }
        });
    }

    /**
     * Only a null active network counts as disconnected. Switching to another connected network
     * shows no message.
     */
    private BroadcastReceiver mNetworkStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The filter holds only this action, so this check matches every broadcast the
            // receiver gets.
            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();

                if (info == null) {
                    Toast.makeText(context, getString(R.string.error_current_network_disconnected), Toast.LENGTH_LONG).show();
                }
            }
        }

    };

    /**
     * Forwards pause and resume to the player so it can follow the activity's visibility.
     */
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

    /**
     * Releases the player and removes the receiver added in onCreate. Unregistering a receiver
     * that was never registered would throw IllegalArgumentException.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mEasyPlayer.onDestroy();
        unregisterReceiver(mNetworkStateListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In fullscreen, Back only rotates out of fullscreen and consumes the key. Otherwise the
        // activity finishes, and the key still reaches the default handler.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(mEasyPlayer.isFullscreen()) {//如果当前处于全屏状态, 执行横竖屏切换并捕获退出事件
                mEasyPlayer.toggleScreenOrientation();
                return true;
            } else {//否则继续执行其他退出事件
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns false for every item, and no menu choice is acted on here.
     */
    @Override
    public boolean onSettingMenuSelected(UMenuItem menuItem) {
        //这里是菜单选择事件处理
        return false;
    }

    @Override
    public void onPlayerStateChanged(State state, int extra, Object message) {

        Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerStateChanged " + state.name());
        switch (state) {
            default:
                break;
        }
    }

    @Override
    public void onPlayerInfo(Info info, int extra, Object message) {
        // Logs the start and end of buffering; all other info kinds are ignored.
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
        // Logs four error kinds by name. None of them stops playback or tells the user anything
        // here.
        switch (error) {
            case IOERROR:
                Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerError IOERROR.");
                break;
            case READ_FRAME_TIMEOUT:
                Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerError READ_FRAME_TIMEOUT.");
                break;
            case PREPARE_TIMEOUT:
                Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerError PREPARE_TIMEOUT.");
                break;
            case UNKNOWN:
                Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerError UNKNOWN.");
                break;
            default:
                break;
        }
    }


    //根据手机的分辨率从 px 的单位 转成为 dp
    public static int px2dip(Context context, float pxValue) {
        // Divides by the display density and adds 0.5 before the int cast, so the result rounds to
        // the nearest whole number. At density 2.0, 45 becomes 22.5 + 0.5 = 23. At density 3.0, 45
        // becomes 15 + 0.5 = 15.5, and the cast gives 15.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * JavaScript listeners subscribe to the device event emitter by event name. params may be
     * null, and the event then carries no data.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        // With no React instance running yet (the screen was opened from outside the app) no
        // script can hear the event.
        if (reactContext == null) {
            return;
        }
        // getJSModule gives the JavaScript-side emitter module, and emit delivers the event name
        // and map across the bridge.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}
