/*
 * Shows one video in an embedded player beside its title, slogan, description, uploader name and
 * location, and lets the viewer ask for it to be deleted. onCreate reads these values from the
 * launching Intent, builds a UMediaProfile of player options, initialises and configures the
 * player view before setVideoPath receives the URI, and fills the text views. Pause, resume and
 * destroy are forwarded to the player, and a connectivity receiver registered in onCreate is
 * unregistered in onDestroy. Confirming deletion sends a deleteUndisplay event carrying the id to
 * the React Native side and closes the screen, while the player state, info and error callbacks do
 * nothing beyond logging.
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

public class UVideoUndercarriageActivity extends FragmentActivity
        implements  USettingMenuView.Callback, UPlayerStateListener {

    public static final String TAG = "EasyPlayer";

    /**
     * These fields are filled by ButterKnife.bind in onCreate through the companion $$ViewBinder,
     * so none of them may be used before that call, and each id needs a widget of the matching
     * type in the content layout.
     */
    @Bind(R.id.video_main_view)
    UEasyPlayer mEasyPlayer;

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



    /**
     * mUri, name, des, detail, id, username and location are copied from the launching Intent's
     * extras in onCreate; a missing extra leaves its field null, and mUri is replaced by the
     * Intent data when the action is ACTION_VIEW.
     */
    private String mUri;
    private String name;
    private String des;
    private String detail;
    private String filename;
    private String id;
    private String username;
    private String location;


    final MainApplication mainApplication = (MainApplication) this.getApplication();
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_video_undercarriage);
        // Binding has to follow setContentView, since the views are looked up in the layout it
        // inflates, and has to precede every use of the annotated fields below.
        ButterKnife.bind(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mUri = getIntent().getStringExtra("uri");
        name = getIntent().getStringExtra("name");
        des = getIntent().getStringExtra("des");
        detail = getIntent().getStringExtra("detail");
        id = getIntent().getStringExtra("id");
        username =  getIntent().getStringExtra("username");
        location =  getIntent().getStringExtra("location");
        String action = getIntent().getAction();
        // An ACTION_VIEW launch takes its URI from the Intent data instead of the uri extra;
        // Uri.decode turns percent escapes back into characters, so %20 becomes a space.
        if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_VIEW)) {
            mUri = getIntent().getDataString();
            mUri = Uri.decode(mUri);
        }

        mEasyPlayer.init(this);

        // Build the media profile
        UMediaProfile profile = new UMediaProfile();
        // Each option falls back to the default given here when its extra is absent:
        // start-on-prepared is on (1), while live-streaming, mediacodec and enable-background-play
        // are off (0).
        profile.setInteger("start-on-prepared",
                getIntent().getIntExtra("start-on-prepared", 1));
        profile.setInteger("live-streaming",
                getIntent().getIntExtra("live-streaming", 0));
        profile.setInteger("mediacodec",
                getIntent().getIntExtra("mediacodec", 0));
        profile.setInteger("enable-background-play",
                getIntent().getIntExtra("enable-background-play", 0));

        // These four values are fixed rather than read from the Intent: both timeouts are 5000 and
        // both reconnect intervals are 3.
        profile.setInteger("prepare-timeout", 5000);
        profile.setInteger("min-read-frame-timeout-reconnect-interval", 3);
        profile.setInteger("read-frame-timeout", 5000);
        profile.setInteger("min-prepare-timeout-reconnect-interval", 3);

        // Only a URI ending in m3u8 gets max-cached-duration 0; a null mUri, which happens when
        // neither the uri extra nor the Intent data is present, skips this check without throwing.
        if (mUri != null && mUri.endsWith("m3u8")) {
            profile.setInteger("max-cached-duration", 0);
        }

        mEasyPlayer.setMediaProfile(profile);

        mEasyPlayer.setScreenOriention(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        mEasyPlayer.setPlayerStateLisnter(this);
        mEasyPlayer.setOnSettingMenuItemSelectedListener(this);
        if (getIntent().getIntExtra("show-debug-info", 1) == 1) {
        }

        mEasyPlayer.initAspectRatio(0);
        mEasyPlayer.setVideoPath(mUri);

        // The receiver listens for connectivity changes at the highest allowed priority; the
        // unregisterReceiver in onDestroy must stay paired with this call, since a receiver left
        // registered keeps this activity from being released.
        IntentFilter ifilter = new IntentFilter();
        ifilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        ifilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(this.mNetworkStateListener, ifilter);

        Typeface iconfont = Typeface.createFromAsset(getAssets(),"fonts/iconfont.ttf");

        TextView liveTitle = (TextView)findViewById(R.id.liveTitle);
        liveTitle.setText("标题");
        // Sizes are given as pixel counts passed through px2dip, and setTextSize reads the result
        // as scaled pixels; on a density-3.0 screen 45 becomes 15 and 30 becomes 10.
        liveTitle.setTextSize(px2dip(this,45));

        mLiveContent.setText(name);
        mLiveContent.setTextSize(px2dip(this,45));

        mLiveTitle2.setText("宣传语");
        mLiveTitle2.setTextSize(px2dip(this,45));

        mLiveContent2.setText(des);
        mLiveContent2.setTextSize(px2dip(this,45));

        mLiveTitle3.setText("介绍");
        mLiveTitle3.setTextSize(px2dip(this,45));

        // Two full-width spaces are prepended as a first-line indent, and a missing detail extra
        // shows as the text null after them.
        mLiveContent3.setText("　　"+detail);
        mLiveContent3.setTextSize(px2dip(this,40));
        mLiveContent3.setTextScaleX(1f);

        blockView.setText(username);

        iconFont.setTypeface(iconfont);
        // This character is drawn with the icon font set on the line before, so it depends on that
        // typeface being applied.
        iconFont.setText("\uE626");
        iconFont.setTextSize(px2dip(this,30));
        iconFont.setTextColor(Color.rgb(154,150,145));

        areaInfo.setText(location);
        areaInfo.setTextSize(px2dip(this,30));
        areaInfo.setTextColor(Color.rgb(154,150,145));

        UCInfo.setTextSize(px2dip(this,32));
        UCInfo.setTextColor(Color.rgb(154,150,145));

        deleteButton.setBackgroundColor(Color.rgb(251,0,0));
        deleteButton.setTextSize(px2dip(this,45));

        // One builder is prepared here and captured by the button listener, which creates and
        // shows a new dialog from it on every tap.
        final CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setMessage("您确定要删除该视频吗");
            builder.setTitle("");
            builder.setPositiveButton("确定",
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            WritableMap undisplayParams = Arguments.createMap();
                            undisplayParams.putString("id", id);

                            MainApplication mainApplication = (MainApplication) getApplication();
                            // getCurrentReactContext returns null while no React instance is
                            // running, and sendEvent then emits nothing.
                            ReactContext reactContext = mainApplication.mReactNativeHost.getReactInstanceManager().getCurrentReactContext();
                            sendEvent(reactContext, "deleteUndisplay", undisplayParams);
                            dialog.dismiss();
                            // Once the event is sent the activity closes, and onDestroy then
                            // releases the player and the network receiver.
                            finish();
                        }
                    });

            builder.setNegativeButton("取消",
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
        // This releases the receiver registered in onCreate; the two calls have to stay paired,
        // because unregistering a receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(this.mNetworkStateListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back in fullscreen leaves fullscreen by toggling the orientation and consumes the
            // key; otherwise the activity finishes and the key still goes on to the superclass.
            if (mEasyPlayer.isFullscreen()) {
                mEasyPlayer.toggleScreenOrientation();
                return true;
            } else {
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    // Callback from USettingMenuView
    @Override
    public boolean onSettingMenuSelected(UMenuItem item) {
        return false;
    }

    // UPlayerStateListener.
    @Override
    public void onPlayerStateChanged(UPlayerStateListener.State state, int extra, Object message) {
        // The state name is logged, and the switch has only a default branch, so no state changes
        // the screen.
        Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerStateChanged " + state.name());
        switch(state) {
            default:
                break;
        }
    }

    @Override
    public void onPlayerInfo(UPlayerStateListener.Info info, int extra, Object message) {
        switch (info) {
            case BUFFERING_START:
            {
                Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerInfo BUFFERING_START.");
                break;
            }
            case BUFFERING_END:
            {
                Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerInfo BUFFERING_END.");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onPlayerError(UPlayerStateListener.Error error, int extra, Object message) {
        // Errors are only logged here; the prepare and read-frame timeouts they report come from
        // the profile built in onCreate.
        switch(error) {
            case IOERROR:
                Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerError IOERROR.");
                break;
            case PREPARE_TIMEOUT:
                Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerError PREPARE_TIMEOUT.");
                break;
            case READ_FRAME_TIMEOUT:
                Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerError READ_FRAME_TIMEOUT.");
                break;
            case UNKNOWN:
                Log.i(TAG, "lifecycle->EasyPlayer->demo-> onPlayerError UNKNOWN.");
                break;
            default:
                break;
        }
    }

    /**
     * This receiver shows a long toast when no network is active and does nothing when one is
     * available.
     */
    private BroadcastReceiver mNetworkStateListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager conmanager = (ConnectivityManager) context.
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = conmanager.getActiveNetworkInfo();
                // no active network: connection lost
                if (ni == null){
                    Toast.makeText(context, getString(R.string.error_current_network_disconnected),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Divides a pixel count by the screen density and rounds to the nearest integer by adding 0.5
     * before truncating: 45 px at density 2.0 gives 22.5 + 0.5 = 23, and at 3.0 gives 15.5,
     * truncated to 15.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }


    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        // With no React instance running yet (the screen was opened from outside the app) no
        // script can hear the event.
        if (reactContext == null) {
            return;
        }
        // The device event emitter module delivers the named event and its map to script listeners
        // registered for that name.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}
