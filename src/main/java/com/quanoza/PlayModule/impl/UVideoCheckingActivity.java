/*
 * Plays a video from a URI given in the starting intent and shows the item's name, slogan,
 * introduction, uploader and location, with fixed captions and a notice that the video is under
 * review. onCreate reads the intent extras into fields, configures and starts the UEasyPlayer,
 * registers a connectivity receiver and wires the delete button to a confirmation dialog.
 * Confirming sends a deleteCheckingOrUncheck event with the item id to the React Native JavaScript
 * side and closes the screen. The pause, resume and destroy callbacks are forwarded to the player,
 * and the player's state, info and error callbacks only write to the log.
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

public class UVideoCheckingActivity extends FragmentActivity
    implements USettingMenuView.Callback , UPlayerStateListener {

  public static final String TAG = "EasyPlayer";


  /**
   * Filled from intent extras in onCreate, and each is null when its extra is absent. For VIEW
   * intents, mUri is replaced by the intent's data string.
   */
  private String mUri;
  private String name;
  private String des;
  private String detail;
  /**
   * Sent back as the id of the delete event when the user confirms deletion.
   */
  private String id;
  private String username;
  private String location;

  final MainApplication mainApplication = (MainApplication)getApplication();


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
  @Bind(R.id.iconFontCheck)
  TextView iconFontCheck;
  @Bind(R.id.checkDescription)
  TextView checkDescription;
  private String filename;

  @Override
  protected void onCreate(Bundle bundles) {
    super.onCreate(bundles);
    setContentView(R.layout.activity_video_checking);
    ButterKnife.bind(this);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    mUri = getIntent().getStringExtra("uri");
    name = getIntent().getStringExtra("name");
    des = getIntent().getStringExtra("des");
    detail = getIntent().getStringExtra("detail");
    id = getIntent().getStringExtra("id");
    username = getIntent().getStringExtra("username");
    location = getIntent().getStringExtra("location");
    String action = getIntent().getAction();
    // An ACTION_VIEW intent takes the video location from the intent data instead of the uri
    // extra. Uri.decode turns percent escapes back into characters, so %20 becomes a space.
    if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_VIEW)) {
      mUri = getIntent().getDataString();
      mUri = Uri.decode(mUri);
    }


    mEasyPlayer.init(this);
    UMediaProfile mediaProfile = new UMediaProfile();

    // Playback options come from integer extras with defaults: start-on-prepared defaults to 1,
    // while live-streaming, mediacodec and enable-background-play default to 0 when the caller
    // leaves them out.
    mediaProfile.setInteger("start-on-prepared", getIntent().getIntExtra("start-on-prepared", 1));
    mediaProfile.setInteger("live-streaming", getIntent().getIntExtra("live-streaming", 0));
    mediaProfile.setInteger("mediacodec", getIntent().getIntExtra("mediacodec", 0));
    mediaProfile.setInteger("enable-background-play", getIntent().getIntExtra("enable-background-play", 0));

    // The two timeouts are set to 5 * 1000, that is 5000, and the reconnect intervals to 3. These
    // values are fixed rather than taken from the intent.
    mediaProfile.setInteger("prepare-timeout", 5 * 1000);

    mediaProfile.setInteger("min-read-frame-timeout-reconnect-interval", 3);

    mediaProfile.setInteger("read-frame-timeout", 5 * 1000);

    mediaProfile.setInteger("min-prepare-timeout-reconnect-interval", 3);

    // Only URIs ending exactly in the text m3u8 get max-cached-duration 0. The check is
    // case-sensitive, so a URI with a query string after .m3u8, or with M3U8 in upper case, keeps
    // the default; a null URI skips the check.
    if (mUri != null) {
      if (mUri.endsWith("m3u8")) {
        mediaProfile.setInteger("max-cached-duration", 0);
      }
    }
    mEasyPlayer.setMediaProfile(mediaProfile);

    mEasyPlayer.setScreenOriention(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

    mEasyPlayer.setPlayerStateLisnter(this);

    mEasyPlayer.setOnSettingMenuItemSelectedListener(this);
    if (getIntent().getIntExtra("show-debug-info", 1) == 1) {
    }

    mEasyPlayer.initAspectRatio(0);
    mEasyPlayer.setVideoPath(mUri);
    // Listens for connectivity changes only. onDestroy unregisters this receiver, which keeps
    // registration and unregistration paired for each activity instance.
    IntentFilter filter = new IntentFilter();
    filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    registerReceiver(mNetworkStateListener, filter);

    Typeface iconDemoFont = Typeface.
        createFromAsset(this.getAssets(), "fonts/iconfont.ttf");
    TextView textViewTitle = (TextView) findViewById(R.id.liveTitle);
    // The captions are fixed Chinese labels. Every text size goes through px2dip, so each number
    // given is divided by the screen density before it is used as the size.
    textViewTitle.setText("标题");
    textViewTitle.setTextSize(px2dip(this,45));
    mLiveContent.setText(name);
    mLiveContent.setTextSize(px2dip(this,45));

    mLiveTitle2.setText("宣传语");
    mLiveTitle2.setTextSize(px2dip(this,45));
    mLiveContent2.setText(des);
    mLiveContent2.setTextSize(px2dip(this,45));

    mLiveTitle3.setText("介绍");
    mLiveTitle3.setTextSize(px2dip(this,45));
    mLiveContent3.setText("　　" + detail);
    mLiveContent3.setTextSize(px2dip(this,40));
    mLiveContent3.setTextScaleX(1);

    blockView.setText(username);
    iconFont.setTypeface(iconDemoFont);
    // iconFont and iconFontCheck show glyphs from the asset font loaded above, so their text
    // depends on that typeface being set.
    iconFont.setText("\ue626");
    iconFont.setTextSize(px2dip(this,30));
    iconFont.setTextColor(Color.rgb(154,150,145));

    iconFontCheck.setTypeface(iconDemoFont);
    iconFontCheck.setText("\ue609");
    iconFontCheck.setTextSize(px2dip(this,40));
    iconFontCheck.setTextColor(Color.rgb(255,0,0));

    areaInfo.setText(location);
    areaInfo.setTextSize(px2dip(this,30));
    areaInfo.setTextColor(Color.rgb(154,150,145));

    checkDescription.setText("您的视频信息正在审核中，敬请耐心等待");
    checkDescription.setTextSize(px2dip(this,40));
    checkDescription.setTextColor(Color.rgb(0,147,40));
    UCInfo.setTextSize(px2dip(this,32));
    UCInfo.setTextColor(Color.rgb(154,150,145));
    deleteButton.setBackgroundColor(Color.rgb(251,0,0));
    deleteButton.setTextSize(px2dip(this,45));

    // One builder serves every press of the delete button: each press creates and shows a fresh
    // dialog from it, and its listeners read id only when they run.
    final CustomDialog.Builder builder = new CustomDialog.Builder(this);
    builder.setMessage("您确定要删除该上传视频吗");

    builder.setTitle("");
    // Confirming fetches the current React context from the application's React Native host, sends
    // the id to JavaScript, dismisses the dialog and closes the activity. When no React context
    // exists, sendEvent drops the event, but the screen still closes.
    builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
      public void onClick(android.content.DialogInterface dialog, int which) {
        WritableMap params = Arguments.createMap();

        params.putString("id",id);
        final MainApplication mainApplication = (MainApplication)getApplication();
        final ReactContext reactContext = mainApplication.mReactNativeHost.getReactInstanceManager().getCurrentReactContext();

        sendEvent(reactContext,"deleteCheckingOrUncheck",params);

        dialog.dismiss();

        finish();


      }
    });
    // Cancelling only dismisses the dialog, leaving playback and the screen as they were.
    builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
      public void onClick(android.content.DialogInterface dialog, int which) {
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




  /**
   * Each lifecycle callback forwards to the player method of the same name after the activity's
   * own super call.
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

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mEasyPlayer.onDestroy();
    unregisterReceiver(mNetworkStateListener);
  }

  /**
   * In fullscreen, Back toggles the orientation to leave fullscreen and consumes the key.
   * Otherwise it finishes the activity and still passes the key on to the superclass.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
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

  /**
   * Returns false for every menu item and takes no action on any selection.
   */
  @Override
  public boolean onSettingMenuSelected(UMenuItem item) {
    return false;
  }

  /**
   * Only logs the new state's name; the switch has no case that acts.
   */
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
    // BUFFERING_START and BUFFERING_END are logged, and all other info kinds are ignored.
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
    // Four error kinds are logged, and any other passes through the switch silently. None of them
    // stops playback or tells the user.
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
    }
  }

  /**
   * When getActiveNetworkInfo returns null, meaning there is no active network, a long toast
   * reports the disconnection. The player is neither paused nor restarted.
   */
  private BroadcastReceiver mNetworkStateListener = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null) {
          Toast.makeText(context,
              getString(R.string.error_current_network_disconnected),
              Toast.LENGTH_LONG).show();
        }
      }
    }
  };

  /**
   * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
   */
  public static int px2dip(Context context, float pxValue) {
    // Divides by the display density and adds 0.5 before truncating, which rounds positive values
    // to the nearest integer. For example, 45 at density 3.0 gives 15.0 + 0.5 = 15.5, truncated to
    // 15; at density 2.0 it gives 22.5 + 0.5 = 23.
    final float scale = context.getResources().getDisplayMetrics().density;
    return (int) (pxValue / scale + 0.5f);
  }

  /**
   * @param emitEventName :要发射的事件的名字 @param params 要发射的事件的参数
   */
  private void sendEvent(ReactContext reactContext,
                         String emitEventName,
                         @Nullable WritableMap params) {
    // With no React instance running yet (the screen was opened from outside the app) no
    // script can hear the event.
    if (reactContext == null) {
      return;
    }
    // The event goes through React Native's RCTDeviceEventEmitter, so JavaScript listeners
    // subscribed to emitEventName receive params as an object.
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(emitEventName, params);
  }
}
