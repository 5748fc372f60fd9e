/*
 * Plays one video from a URI passed in the launching intent and shows the name, des and detail
 * extras, the uploader name and the location beside the player, with a delete action sent back to
 * the React Native layer. onCreate reads the intent extras, configures a UEasyPlayer through a
 * UMediaProfile, fills the text views and wires a confirmation dialog whose positive button emits
 * an event through sendEvent and closes the screen. The lifecycle methods forward pause, resume
 * and destroy to the player. A connectivity receiver registered in onCreate and unregistered in
 * onDestroy warns when no network is active. The player callbacks do nothing beyond logging.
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

/**
 * Serves as both the player's state listener and its setting-menu callback. Both are registered on
 * mEasyPlayer in onCreate, so no callback can arrive before that point.
 */
public class UNotNotUpLoadActivity extends FragmentActivity implements USettingMenuView.Callback,UPlayerStateListener {
    public static final String TAG = "EasyPlayer";

    /**
     * Starts from the uri extra but is replaced by the decoded data string when the activity is
     * launched with ACTION_VIEW. It stays null when neither is supplied.
     */
    private String mUri;
    /**
     * Raw string extras from the launching intent. Any of them is null when the sender leaves it
     * out. id is sent back on delete and filename is captured for the display event.
     */
    private String name,des,detail,id,filename,username,location;
    /**
     * Package-private so the ViewBinder in the same package can assign it directly. Each id must
     * exist in activity_video_notnotupload, or binding throws.
     */
    @Bind(R.id.video_main_view)
    UEasyPlayer mEasyPlayer;
    @Bind(R.id.hud_view)
    TableLayout mHudView;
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
    @Bind(R.id.blockView)
    TextView blockView;
    final MainApplication mainApplication = (MainApplication)getApplication();


    @Override
    protected void onCreate( Bundle bundles) {
        super.onCreate(bundles);
        setContentView(R.layout.activity_video_notnotupload);
        // This must follow setContentView, because the binder looks up views in the hierarchy that
        // the layout just inflated. Every @Bind field is null before this call.
        ButterKnife.bind(this);
        // The hardware volume keys adjust the media stream rather than the ringer while this
        // activity is in the foreground.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mUri = getIntent().getStringExtra("uri");
        name = getIntent().getStringExtra("name");
        des = getIntent().getStringExtra("des");
        detail = getIntent().getStringExtra("detail");
        id = getIntent().getStringExtra("id");
        filename = getIntent().getStringExtra("filename");
        username = getIntent().getStringExtra("username");
        location = getIntent().getStringExtra("location");
        String intentAction = getIntent().getAction();
        // A VIEW intent, such as one opened from a link, overrides the uri extra with the intent's
        // data. Uri.decode turns percent escapes back into characters, for example %20 into a
        // space, before the string reaches the player.
        if (!TextUtils.isEmpty(intentAction)) {
            if (intentAction.equals(Intent.ACTION_VIEW)) {
                mUri = getIntent().getDataString();
                mUri = Uri.decode(mUri);
            }
        }

        mEasyPlayer.init(this);

        // Integer extras let the caller override four options. When they are absent the defaults
        // are start-on-prepared 1, live-streaming 0, mediacodec 0 and enable-background-play 0.
        // The timeouts and reconnect intervals that follow are fixed and cannot be set through the
        // intent.
        UMediaProfile mediaProfile = new UMediaProfile();
        mediaProfile.setInteger(
                "start-on-prepared",
                getIntent().getIntExtra("start-on-prepared", 1));
        mediaProfile.setInteger(
                "live-streaming",
                getIntent().getIntExtra("live-streaming", 0));
        mediaProfile.setInteger(
                "mediacodec",
                getIntent().getIntExtra("mediacodec", 0));
        mediaProfile.setInteger(
                "enable-background-play",
                getIntent().getIntExtra("enable-background-play", 0));
        mediaProfile.setInteger("prepare-timeout", 5000);
        mediaProfile.setInteger("min-read-frame-timeout-reconnect-interval", 3);
        mediaProfile.setInteger("read-frame-timeout", 5000);
        mediaProfile.setInteger("min-prepare-timeout-reconnect-interval", 3);
        // max-cached-duration is set to 0 only for URIs ending in m3u8, the HLS playlist
        // extension. The match is case-sensitive, so a URI ending in M3U8 keeps the player's
        // default. The null check is needed because mUri is null when no uri extra and no VIEW
        // data were supplied.
        if( mUri != null && mUri.endsWith("m3u8"))
            mediaProfile.setInteger("max-cached-duration", 0);

        mEasyPlayer.setMediaProfile(mediaProfile);
        mEasyPlayer.setScreenOriention(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        mEasyPlayer.setPlayerStateLisnter(this);
        mEasyPlayer.setOnSettingMenuItemSelectedListener(this);
        boolean isShowDebugInfo = getIntent().getIntExtra("show-debug-info", 1) == 1;
        if (isShowDebugInfo) {
        }
        mEasyPlayer.initAspectRatio(0);
        // The path is handed over only after the profile, orientation and listeners are set, so
        // the player already has its full configuration at that point.
        mEasyPlayer.setVideoPath(mUri);

        // The receiver is registered at run time, so it receives broadcasts only between this call
        // and unregisterReceiver in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateListener, filter);
        // createFromAsset throws if fonts/iconfont.ttf is missing from the assets, so this screen
        // cannot start without that file.
        Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/iconfont.ttf");
        mLiveTitle = (TextView) findViewById(R.id.liveTitle);
        mLiveTitle.setText("标题");
        // Each size goes through px2dip, so the literal is treated as pixels and divided by the
        // screen density. On a density 3.0 screen px2dip(45) gives (int)(15 + 0.5) = 15, and on
        // density 2.0 it gives (int)(22.5 + 0.5) = 23. setTextSize then reads that integer as sp.
        mLiveTitle.setTextSize(px2dip(this, 45));
        mLiveContent.setText(name);
        mLiveContent.setTextSize(px2dip(this, 45));
        mLiveTitle2.setText("宣传语");
        mLiveTitle2.setTextSize(px2dip(this, 45));
        mLiveContent2.setText(des);
        mLiveContent2.setTextSize(px2dip(this, 45));
        mLiveTitle3.setText("介绍");
        mLiveTitle3.setTextSize(px2dip(this, 45));
        // Two full-width spaces are put in front of the description to indent its first line.
        mLiveContent3.setText("　　"+ detail);
        mLiveContent3.setTextSize(px2dip(this, 40));
        mLiveContent3.setTextScaleX(1.0f);
        blockView.setText(username);
        iconFont.setTypeface(tf);
        // This code point is drawn only through the icon font set on the line above. Without that
        // typeface the default font has no glyph for it.
        iconFont.setText("\uE626");
        iconFont.setTextSize(px2dip(this, 30));
        iconFont.setTextColor(Color.rgb(154, 150, 145));
        areaInfo.setText(location);
        areaInfo.setTextSize(px2dip(this, 30));
        areaInfo.setTextColor(Color.rgb(154, 150, 145));
        UCInfo.setTextSize(px2dip(this, 32));
        UCInfo.setTextColor(Color.rgb(154, 150, 145));
        deleteButton.setBackgroundColor(Color.rgb(251, 0, 0));
        deleteButton.setTextSize(px2dip(this, 45));
        // On confirm, this dialog emits deleteNotUpload with the id extra to the React layer and
        // then finishes the activity. Cancel only dismisses the dialog.
        final CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage("您确定要删除该视频吗");
        builder.setTitle("");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                WritableMap deleteParams = Arguments.createMap();
                deleteParams.putString("id",id);
                // The React context is looked up at click time, so the event goes to whatever
                // context is current then. If there is none, sendEvent drops the event, but the
                // activity still finishes.
                MainApplication mainApplication = (MainApplication) getApplication();
                ReactInstanceManager mReactInstanceManager = mainApplication.mReactNativeHost.getReactInstanceManager();
                ReactContext mReactContext = mReactInstanceManager.getCurrentReactContext();
                sendEvent(mReactContext, "deleteNotUpload",deleteParams);
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        final CustomDialog.Builder builderDisplay = new CustomDialog.Builder(this);
        builderDisplay.setMessage("您确定要把改视频展示在热门视频区域吗？");
        builderDisplay.setTitle("");
        builderDisplay.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                WritableMap displayParams = Arguments.createMap();
                displayParams.putString("filename",filename);
                MainApplication mainApplication = (MainApplication) getApplication();
                ReactInstanceManager mReactInstanceManager = mainApplication.mReactNativeHost.getReactInstanceManager();
                ReactContext mReactContext = mReactInstanceManager.getCurrentReactContext();
                sendEvent(mReactContext, "displayNotUpload",displayParams);
                dialog.dismiss();
                finish();
            }
        });
        builderDisplay.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // The delete button is the only view wired to a dialog. A new dialog is created from the
        // builder on each click.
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
        // The player is paused and resumed together with the activity, each time after the
        // superclass call.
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

        // The receiver registered in onCreate must be removed here. Leaving it registered would
        // keep a reference to this destroyed activity.
        unregisterReceiver(mNetworkStateListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while fullscreen only rotates the player out of fullscreen and consumes the key.
        // Otherwise the activity finishes, and the key is still passed on to the superclass.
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
        // Returns false for every menu item, so no menu action is handled in this activity.
        return false;
    }

    @Override
    public void onPlayerStateChanged(UPlayerStateListener.State state, int extra, Object message) {
        // Logs the name of each state. The switch has only a default branch, so no state changes
        // anything on screen.
        Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerStateChanged " + state.name());
        switch (state) {
            default:
                break;
        }
    }

    @Override
    public void onPlayerInfo(UPlayerStateListener.Info info, int extra, Object message) {
        // Only the start and end of buffering are logged. Every other info code is ignored.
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
    public void onPlayerError(UPlayerStateListener.Error error, int extra, Object message) {
        // Four error kinds are logged and all others pass silently. Nothing is shown to the user
        // or retried in this method.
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
     * Checks on each CONNECTIVITY_ACTION broadcast whether any network is active. A null active
     * network shows a long toast, while getting a network back shows nothing. The action check
     * keeps other broadcasts from being treated as connectivity changes.
     */
    private BroadcastReceiver mNetworkStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo == null) {
                    Toast.makeText(context, getString(R.string.error_current_network_disconnected), Toast.LENGTH_LONG).show();
                }
            }
        }
    };
        /**
         * Divides by the display density and adds 0.5 before the int cast, so the result rounds to
         * the nearest whole value instead of being cut off. For example, 40 px at density 1.5 is
         * 26.67, which becomes 27 rather than 26. At density 1.0 the value comes back unchanged.
         */
        public static int px2dip(Context context, float pxValue) {
            final float scale = context.getResources().getDisplayMetrics().density;
            return (int) (pxValue / scale + 0.5f);
        }
    /**
     * A null reactContext (no React instance running yet, as when the screen was opened from
     * outside the app) emits nothing, since no script can hear it. params may be null, in which
     * case the event is emitted without a payload.
     */
    private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        if (reactContext == null) {
            return;
        }
        // The event goes through RCTDeviceEventEmitter, so JavaScript listeners subscribed to
        // eventName receive params as the event body.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName,params);
    }
}
