/*
 * Exposes a React Native module registered as "PushLive" whose methods each open an Android
 * activity from the current foreground activity, passing data from JavaScript as Intent extras.
 * Every playback method writes the same five player flags (live-streaming 0, mediacodec 0,
 * start-on-prepared 1, enable-background-play 0, show-debug-info 1) plus a URI and descriptive
 * strings. Several methods pick the target activity from a status string, so one call can open
 * different screens. ToPush opens PublishDemo with fixed capture settings and the caller's push
 * address. The methods keep no state between calls except demoDirects, which ToPush overwrites
 * each time.
 */
package com.quanoza.PushLive;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.quanoza.LiveModule.permission.PermissionsChecker;
import com.quanoza.LiveModule.stream.PublishDemo;
import com.quanoza.PlayModule.impl.UEasyPlayerActivity;
import com.quanoza.PlayModule.impl.UNotNotUpLoadActivity;
import com.quanoza.PlayModule.impl.UNotUpLoadActivity;
import com.quanoza.PlayModule.impl.UUpLoadingActivity;
import com.quanoza.PlayModule.impl.UVideoCheckNotPassActivity;
import com.quanoza.PlayModule.impl.UVideoCheckingActivity;
import com.quanoza.PlayModule.impl.UVideoDisplayingActivity;
import com.quanoza.PlayModule.impl.UVideoUndercarriageActivity;
import com.quanoza.PlayModule.impl.UVideoViewActivity;
import com.quanoza.R;

public class PushLiveModule extends ReactContextBaseJavaModule {
    private static final int REQUEST_CODE = 200;
    private PermissionsChecker mPermissionsChecker;
    /**
     * Extra key strings written into the launched Intents; the receiving activity must read extras
     * under these exact strings, so renaming one here changes what it receives.
     */
    public static final String KEY_URI = "uri";
    public static final String KEY_LIVE_STREAMING = "live-streaming";
    public static final String KEY_MEDIACODEC = "mediacodec";
    public static final String KEY_START_ON_PREPARED = "start-on-prepared";
    public static final String KEY_ENABLE_BACKGROUND_PLAY = "enable-background-play";
    public static final String KEY_SHOW_DEBUG_INFO = "show-debug-info";
    // 直播
    public static final String KEY_PLAY_ADDRESS = "play-address";
    /**
     * Key for the push address, written only by ToPush; KEY_PLAY_ADDRESS is not written by any
     * method here.
     */
    public static final String KEY_STREAMING_ADDRESS = "streaming-address";
    public static final String KEY_VIDEO_BITRATE = "video-bitrate";
    public static final String KEY_VIDEO_RESOLUTION = "video-resolution";
    public static final String KEY_CAPTURE_ORIENTATION = "capture-orientation";
    public static final String KEY_CODEC = "capture-codec";
    public static final String KEY_FPS = "capture-fps";
    public static final String KEY_FILTER = "capture-filter";


    String[] permissions = new String[] {
                //摄像录音必备权限
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    /**
     * Reassigned from the demoDirects string array resource on every ToPush call and not put into
     * any Intent.
     */
    String[] demoDirects;

    public PushLiveModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }
    @Override
    public String getName() {
        // JavaScript looks the module up by this string in NativeModules, so changing it breaks
        // every caller.
        return "PushLive";
    }
    /**
     * The argument is used directly as the playback URI.
     */
    @ReactMethod// 点播
    public void ToPlay(String uri) {
        // Only IllegalViewOperationException is caught and silently dropped; any other runtime
        // exception from these lines leaves the method.
        try {
            // The Intent uses the activity currently in the foreground as its context, so the
            // player opens on top of whatever screen made the call.
            final Activity activity = getCurrentActivity();
                Intent intent = new Intent(activity, UVideoViewActivity.class);

                // Here 0 marks on-demand playback rather than a live stream; the four flags after
                // it match every playback method in this module.
                intent.putExtra(KEY_LIVE_STREAMING, 0); // 点播
                intent.putExtra(KEY_MEDIACODEC,0);
                intent.putExtra(KEY_START_ON_PREPARED, 1);
                intent.putExtra(KEY_ENABLE_BACKGROUND_PLAY, 0);
                intent.putExtra(KEY_SHOW_DEBUG_INFO, 1);
                intent.putExtra(KEY_URI, uri);
                activity.startActivity(intent);
        } catch (IllegalViewOperationException e) {}
    }
   @ReactMethod// 点播
    public void ToRecodeVideo(String uri, String name, String des, String detail, String username, String location) {
        try {
            final Activity activity = getCurrentActivity();

            // Same flags as ToPlay but targets UEasyPlayerActivity and adds five descriptive
            // strings under plain keys such as "name" and "location".
            Intent intent = new Intent(activity, UEasyPlayerActivity.class);
            intent.putExtra(KEY_LIVE_STREAMING, 0); // 点播
            intent.putExtra(KEY_MEDIACODEC,0);
            intent.putExtra(KEY_START_ON_PREPARED, 1);
            intent.putExtra(KEY_ENABLE_BACKGROUND_PLAY, 0);
            intent.putExtra(KEY_SHOW_DEBUG_INFO, 1);
            intent.putExtra(KEY_URI,uri);
            intent.putExtra("name",name);
            intent.putExtra("des",des);
            intent.putExtra("detail",detail);
            intent.putExtra("username",username);
            intent.putExtra("location",location);
            activity.startActivity(intent);

        } catch (IllegalViewOperationException e) {}
    }
    @ReactMethod// 未上传的视频
    public void NotUpload(String uri,String name,String des,String detail,String id,String filename,String videostatus,String username,String location,String streamid) {
        Activity activity = null;
        try {
            activity = getCurrentActivity();
            Intent intent=null;
            // Routes on the exact status string: "video2" opens UNotNotUpLoadActivity, "video1"
            // opens UUpLoadingActivity, and any other value, e.g. "video0", falls through to
            // UNotUpLoadActivity.
            if(videostatus.equals("video2")){
                intent= new Intent(activity, UNotNotUpLoadActivity.class);
            }
            else if(videostatus.equals("video1")){
                intent= new Intent(activity, UUpLoadingActivity.class);
            }
            else {
                intent = new Intent(activity, UNotUpLoadActivity.class);
            }
            // Every branch receives the same extras, so the three target activities can read one
            // shared set of keys.
            intent.putExtra(KEY_LIVE_STREAMING, 0);
            // 点播
            intent.putExtra(KEY_MEDIACODEC,0);
            intent.putExtra(KEY_START_ON_PREPARED, 1);
            intent.putExtra(KEY_ENABLE_BACKGROUND_PLAY, 0);
            intent.putExtra(KEY_SHOW_DEBUG_INFO, 1);
            intent.putExtra(KEY_URI,uri);
            intent.putExtra("name",name);
            intent.putExtra("des",des);
            intent.putExtra("detail",detail);
            // id, filename and streamid are passed only by this method; filename and streamid are
            // not sent by any other method.
            intent.putExtra("id",id);
            intent.putExtra("filename",filename);
            intent.putExtra("username",username);
            intent.putExtra("location",location);
            intent.putExtra("streamid",streamid);

            activity.startActivity(intent);
        } catch (IllegalViewOperationException e) {}
    }
    @ReactMethod// 已上传的视频展示
    public void VideoDisplay(ReadableMap video) {
        try {
            final Activity activity = getCurrentActivity();
            Intent intent=null;
             // Status comes from the map's "videostatus" entry: exactly "video1" opens
             // UVideoDisplayingActivity, every other value opens UVideoUndercarriageActivity.
             if(video.getString("videostatus").equals("video1")){
                intent= new Intent(activity, UVideoDisplayingActivity.class);
            }
            else {
                intent = new Intent(activity, UVideoUndercarriageActivity.class);
            }

                intent.putExtra(KEY_LIVE_STREAMING, 0); // 点播
                intent.putExtra(KEY_MEDIACODEC, 0);
                intent.putExtra(KEY_START_ON_PREPARED, 1);
                intent.putExtra(KEY_ENABLE_BACKGROUND_PLAY, 0);
                intent.putExtra(KEY_SHOW_DEBUG_INFO, 1);
                // Map keys are renamed onto the shared extra names: url to uri, videotheme to
                // name, tagline to des, videointroduce to detail.
                intent.putExtra(KEY_URI,video.getString("url"));
                intent.putExtra("name", video.getString("videotheme"));
                intent.putExtra("des", video.getString("tagline"));
                intent.putExtra("detail", video.getString("videointroduce"));
                intent.putExtra("id", video.getString("id"));
                intent.putExtra("username", video.getString("username"));
                // Location joins province and city with no separator, so "Hubei" and "Wuhan"
                // become "HubeiWuhan".
                intent.putExtra("location",  video.getString("province")+video.getString("city"));
                activity.startActivity(intent);

        } catch (IllegalViewOperationException e) {}
    }
    @ReactMethod// 视频审核状态展示
    public void VideoCheck(String uri,String name,String des,String detail,String id,String checkstatus,String username,String location) {
        Activity activity = null;
        try {
            activity = getCurrentActivity();
            Intent intent=null;
            // Four-way routing on checkstatus: "video0" to UVideoCheckingActivity, "video1" to
            // UVideoCheckNotPassActivity, "video2" to UVideoDisplayingActivity, anything else to
            // UVideoUndercarriageActivity. The status codes here differ from VideoDisplay, where
            // "video1" opens the displaying screen.
            if(checkstatus.equals("video0")){
                intent= new Intent(activity, UVideoCheckingActivity.class);
            }
            else if(checkstatus.equals("video1")){
                intent= new Intent(activity, UVideoCheckNotPassActivity.class);
            }
            else if(checkstatus.equals("video2")){
                intent= new Intent(activity, UVideoDisplayingActivity.class);
            }
            else {
                intent = new Intent(activity, UVideoUndercarriageActivity.class);
            }

            // Extras match VideoDisplay's key set, so both methods can open the same two
            // activities with identical keys.
            intent.putExtra(KEY_LIVE_STREAMING, 0);
            // 点播
            intent.putExtra(KEY_MEDIACODEC,0);
            intent.putExtra(KEY_START_ON_PREPARED, 1);
            intent.putExtra(KEY_ENABLE_BACKGROUND_PLAY, 0);
            intent.putExtra(KEY_SHOW_DEBUG_INFO, 1);
            intent.putExtra(KEY_URI,uri);
            intent.putExtra("name",name);
            intent.putExtra("des",des);
            intent.putExtra("detail",detail);
            intent.putExtra("id",id);
            intent.putExtra("username",username);
            intent.putExtra("location",location);

            activity.startActivity(intent);
        } catch (IllegalViewOperationException e) {}
    }
    /**
     * address is the push-stream address handed to PublishDemo. The capture settings below are
     * fixed and do not come from the caller.
     */
    @ReactMethod// 直播
    public void ToPush(String address) {
        try {
            final Activity activity = getCurrentActivity();
            // Resource lookup goes through the current activity, so it runs before the Intent is
            // built and needs that activity to exist.
            demoDirects = activity.getResources().getStringArray(R.array.demoDirects);
            Intent intent = new Intent(activity, PublishDemo.class);
            // Values sent are filter 1, codec 1, bitrate 400, resolution 0, fps 20 and orientation
            // 0.
            intent.putExtra(KEY_FILTER, 1);
            intent.putExtra(KEY_CODEC, 1);
            intent.putExtra(KEY_VIDEO_BITRATE, 400);
            intent.putExtra(KEY_VIDEO_RESOLUTION, 0);
            intent.putExtra(KEY_FPS, 20);
            intent.putExtra(KEY_CAPTURE_ORIENTATION, 0);
            // The address is the only caller-supplied value; PublishDemo receives it unchanged
            // under KEY_STREAMING_ADDRESS.
            intent.putExtra(KEY_STREAMING_ADDRESS, address); // 推流地址

            activity.startActivity(intent);
        } catch (IllegalViewOperationException e) {}
    }

    /**
     * Returns the application-level React context from the base class, not the current activity.
     */
    public ReactContext reactContext() {
        return getReactApplicationContext();
    }


}
