/*
 * Backs a React Native WebView's native dialogs and file uploads. It shows alert dialogs that
 * answer the page's JsResult, checks and requests runtime permissions, and opens a chooser dialog
 * with camera, file and cancel buttons. One chooser entry point takes a single-Uri callback and an
 * accept type; the other takes a Uri[] callback and a prebuilt chooser Intent. Each stores its
 * callback in a field and launches a camera or picker activity under a request code.
 * onActivityResult, reached through the listener registered in the constructor, matches that code,
 * answers the stored callback with the Uri(s) or null, and clears the field. The chooser Dialog is
 * static, so a second chooser request is refused while one is showing.
 */
package com.elraria.rnwebview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.annotations.VisibleForTesting;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ActivityEventListener so that results of activities started from the current Activity
 * come back into onActivityResult.
 */
public class RNWebViewModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * Each request code tells onActivityResult which flow a result belongs to: 1001 and 100 answer
     * the Uri[] callback, while 1002 and 101 answer the single-Uri callback.
     */
    private final static int REQUEST_SELECT_FILE = 1001;
    private final static int REQUEST_SELECT_FILE_LEGACY = 1002;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100,CAPTURE_IMAGE_LEGACY_ACTIVITY_REQUEST_CODE = 101;
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    /**
     * These values choose the file name pattern in getOutputMediaFile.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    private static final String LOG_TAG = "RNWebViewAndroidLogTag";

    private RNWebViewPackage aPackage;
    private ImageView imageView = null;
    /**
     * Pending single-Uri callback, answered once by a button, Back, the backdrop or
     * onActivityResult, and then set to null.
     */
    private ValueCallback<Uri> mUploadMessage = null;
    /**
     * Pending Uri[] callback. The camera and file buttons move mfilePathCallback here, and
     * onActivityResult answers it.
     */
    private ValueCallback<Uri[]> mUploadMessageArr = null;
    /**
     * Static, so the "already showing" check in both chooser methods covers every instance of the
     * module.
     */
    private static Dialog dialog;
    private String mAcceptType = null;

    public RNWebViewModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Without this registration, onActivityResult is never called and pending upload callbacks
        // are never answered.
        reactContext.addActivityEventListener(this);
    }

    @VisibleForTesting
    public static final String REACT_CLASS = "RNWebViewAndroidModule";
    @Override
    public String getName() {
        return REACT_CLASS;
    }
    public void setPackage(RNWebViewPackage a) {
    aPackage = a;
    }

    public RNWebViewPackage getPackage() {
    return aPackage;
    }
    /**
     * Returns the Activity the React context is attached to at the moment of the call, which may
     * be null.
     */
    public Activity getActivity() {
    return getCurrentActivity();
    }
    /**
     * The page's alert() stays blocked until the JsResult is answered. Pressing Ok confirms it, and
     * dismissing it with Back cancels it.
     */
    public void showAlert(String Url , String message , final JsResult result){
        // The dialog has no negative button, so the JsResult is resolved only by Ok (confirm) or
        // by Back (cancel).
        final AlertDialog ad = new AlertDialog.Builder(getCurrentActivity())
        .setMessage(message)
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                result.cancel();
            }
        })
        .create();
        ad.show();
    }


    private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";
    private static final String E_PERMISSION_DENIED = "E_PERMISSION_DENIED";

    /**
     * Resolves with the permission string when it is granted. It rejects with E_PERMISSION_DENIED
     * when the permission is not granted, and with E_ACTIVITY_DOES_NOT_EXIST when no Activity is
     * attached.
     */
    public void checkPermission(String perm, Promise promise) {
        Activity currentActivity = getCurrentActivity();

        if (currentActivity == null) {
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
        } else {
            int hasPermission = ContextCompat.checkSelfPermission(currentActivity, perm);
            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                promise.resolve(perm);
            } else {
                promise.reject(E_PERMISSION_DENIED, "Permission was not granted");
            }
        }
    }

    /**
     * Static and keyed by request code, so the static onRequestPermissionsResult can reach them.
     * requestResults holds the grant map that requestPermission prefilled.
     */
    private static HashMap<Integer, Promise> requestPromises = new HashMap<>();
    private static HashMap<Integer, WritableNativeMap> requestResults = new HashMap<>();
    private static final String E_CALLBACK_ERROR = "E_CALLBACK_ERROR";
    private static final String ALL_GRANTED = "ALL_GRANTED";
    private static final String SOME_GRANTED = "SOME_GRANTED";
    private static final String E_PERMISSIONS_MISSING = "E_PERMISSION_MISSING";

    /**
     * Returns a status string instead of waiting. It asks the system only for permissions not yet
     * granted. Example: for [CAMERA, RECORD_AUDIO] with CAMERA already granted, it records
     * {CAMERA:true, RECORD_AUDIO:false}, requests only RECORD_AUDIO and returns
     * "waitingPermission". An empty array, or one with every permission granted, returns
     * ALL_GRANTED and stores nothing.
     */
    public String requestPermission(final String [] permsArray, final int reqCode) {
        Activity currentActivity = getCurrentActivity();
        String status;
        if (currentActivity == null) {
            status = E_ACTIVITY_DOES_NOT_EXIST;
        } else {
            WritableNativeMap grants = new WritableNativeMap();
            List<String> permList = new ArrayList<>();

            for (int i = 0; i < permsArray.length; i++) {
                int hasPermission = ContextCompat.checkSelfPermission(currentActivity, permsArray[i]);
                if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                    permList.add(permsArray[i]);
                    grants.putBoolean(permsArray[i], false);
                } else {
                    grants.putBoolean(permsArray[i], true);
                }
            }

            if (permList.size() > 0) {
                String[] perms = permList.toArray(new String[permList.size()]);
                // Stored before the request is sent, so the result callback can merge the system's
                // answers into the grants checked here.
                requestResults.put(reqCode, grants);
                ActivityCompat.requestPermissions(currentActivity, perms, reqCode);
                status = "waitingPermission";
            } else {
                status = ALL_GRANTED;
            }



        }
        return status;
    }


    /**
     * Needs a map in requestResults under requestCode, which exists only when requestPermission
     * used the same code and found a missing permission. It overwrites each returned permission
     * with its real grant state, and shows a toast for each denial.
     */
    protected static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,Context mContext) {
        WritableNativeMap permissionResults = requestResults.get(requestCode);

        for (int i = 0; i < permissions.length; i++) {

            if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(mContext, "示例应用需要更多的权限:"+permissions[i],Toast.LENGTH_SHORT).show();
            }

            permissionResults.putBoolean(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }

        // Counts over the merged map, not only over the returned permissions. Example:
        // {CAMERA:true, RECORD_AUDIO:false} with RECORD_AUDIO now granted gives 2 of 2, which is
        // ALL_GRANTED. If RECORD_AUDIO is denied, it gives 1 of 2, which is SOME_GRANTED.
        int countGranted = 0, totalPerms = 0;

        for (ReadableMapKeySetIterator itr = permissionResults.keySetIterator(); itr.hasNextKey();) {
            String permKey = itr.nextKey();
            if (permissionResults.hasKey(permKey) && permissionResults.getBoolean(permKey)) {
                countGranted++;
            }
            totalPerms++;
        }

        // A denial toast appears only when none of the tracked permissions is granted.
        if(countGranted > 0) {
            WritableNativeMap result = new WritableNativeMap();
            result.putString("code", countGranted == totalPerms ? ALL_GRANTED : SOME_GRANTED);
            result.putMap("result", permissionResults);
            Toast.makeText(mContext, "权限通过",Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(mContext, "权限申请被拒绝，无法进行下一步",Toast.LENGTH_SHORT).show();
        }

        // Clearing both entries lets the same request code be used again.
        requestPromises.remove(requestCode);
        requestResults.remove(requestCode);
    }

    /**
     * The path the camera was told to write to in the Uri[] flow. onActivityResult returns it as
     * is on RESULT_OK.
     */
    private Uri fileUri;

    private Uri getOutputMediaFileUri(int type){
        return Uri.fromFile(getOutputMediaFile(type));
    }
    /**
     * Image names are "IMG_" plus a yyyyMMdd_HHmmss timestamp plus ".jpg", placed in the app's
     * external files directory "webView". The timestamp has one-second resolution, so two captures
     * in the same second share a path.
     */
    private File getOutputMediaFile(int type){
        File mediaStorageDir = null;

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if(type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(getReactApplicationContext().getExternalFilesDir("webView") + File.separator + "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }
        return mediaFile;
    }

    private static boolean hasExternalStoragePermission(Context context, String permission) {
         // checkCallingOrSelfPermission also passes when the calling process holds the permission.
         int perm = context.checkCallingOrSelfPermission(permission);
        return perm == PackageManager.PERMISSION_GRANTED;
    }
    //接收得到的资源 老版本
    public boolean startFileChooserIntent(ValueCallback<Uri> uploadMsg,String acceptType) {
        Log.d("RNWebViewAndroidModule", "Open old file dialog");
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }
        mUploadMessage = uploadMsg;
        mAcceptType = acceptType == null || acceptType.isEmpty() ? "*/*" : acceptType;
        if (dialog == null || !dialog.isShowing()) {
            Activity activity = getCurrentActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // No dialog is created if the Activity is finishing.
                    if (!getActivity().isFinishing()) {
                        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
                        dialog.setContentView(R.layout.select_item);
                        dialog.setCancelable(true);
                        // Back answers the page like the cancel button.
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface d) {
                                if (mUploadMessage != null) {
                                    mUploadMessage.onReceiveValue(null);
                                    mUploadMessage = null;
                                }
                            }
                        });
                        dialog.show();
                        // The buttons are kept in fields, and each exit path sets them back to
                        // null.
                        cameraBtn = (Button) dialog.findViewById(R.id.cameraBtn);
                        fileBtn = (Button) dialog.findViewById(R.id.fileBtn);
                        cancleBtn = (Button) dialog.findViewById(R.id.cancleBtn);
                        LinearLayout select_item_linear = (LinearLayout) dialog.findViewById(R.id.select_item_linear);
                        //拍照
                        cameraBtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Log.d(LOG_TAG, "Take Picture Button Click");
                                Activity currentActivity = getCurrentActivity();
                                if (currentActivity == null) {
                                    Log.w("RNWebViewAndroidModule", "No context available");
                                } else {
                                    // The result arrives under
                                    // CAPTURE_IMAGE_LEGACY_ACTIVITY_REQUEST_CODE. There, a
                                    // thumbnail is inserted into MediaStore to obtain a Uri.
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // No EXTRA_OUTPUT is set, so the result comes back as a
                                    // thumbnail.
                                    currentActivity.startActivityForResult(intent, CAPTURE_IMAGE_LEGACY_ACTIVITY_REQUEST_CODE);
                                    // dismiss() does not fire the OnCancelListener, so
                                    // mUploadMessage stays pending for onActivityResult.
                                    dialog.dismiss();
                                }
                            }
                        });
                        //选择文件
                        fileBtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // CATEGORY_OPENABLE limits results to content that can be opened
                                // as a stream, filtered by mAcceptType.
                                Intent intentChoose = new Intent(Intent.ACTION_GET_CONTENT);
                                intentChoose.addCategory(Intent.CATEGORY_OPENABLE);
                                intentChoose.setType(mAcceptType);


                                Activity currentActivity = getCurrentActivity();
                                if (currentActivity == null) {
                                    Log.w("RNWebViewAndroidModule", "No context available");
                                } else {
                                    //本地文件管理器
                                    try {
                                        // The picked Uri comes back under
                                        // REQUEST_SELECT_FILE_LEGACY.
                                        currentActivity.startActivityForResult(intentChoose, REQUEST_SELECT_FILE_LEGACY,new Bundle());
                                    } catch (ActivityNotFoundException e) {
                                        Log.e("RNWebViewAndroidModule", "No context available");
                                        e.printStackTrace();
                                        // When no app can pick content, the page is answered with
                                        // null and the dialog stays open.
                                        if (mUploadMessage != null) {
                                            mUploadMessage.onReceiveValue(null);
                                            mUploadMessage = null;
                                        }
                                        return;
                                    }
                                    dialog.dismiss();

                                    mAcceptType = null;
                                    fileBtn = null;
                                    cameraBtn = null;
                                    cancleBtn = null;
                                }
                            }
                        });
                        // Tapping the translucent backdrop acts like cancel: it answers
                        // mUploadMessage with null and clears the buttons.
                        select_item_linear.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Exceptions thrown by the page callback are caught and ignored,
                                // so the button fields are still cleared.
                                try {
                                    if (mUploadMessage != null) {
                                        mUploadMessage.onReceiveValue(null);
                                        mUploadMessage = null;
                                    }
                                }catch (Exception e) {

                                }
                                mIntentChoose = null;
                                fileBtn = null;
                                cameraBtn = null;
                                cancleBtn = null;
                            }
                        });
                        // dismiss() does not trigger the OnCancelListener, so the page callback is
                        // answered only once here.
                        cancleBtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    if (mUploadMessage != null) {
                                        mUploadMessage.onReceiveValue(null);
                                        mUploadMessage = null;
                                    }
                                }catch (Exception e) {

                                }
                                dialog.dismiss();
                                mfilePathCallback = null;
                                mIntentChoose = null;

                                fileBtn = null;
                                cameraBtn = null;
                                cancleBtn = null;
                            }
                        });
                    }
                }
            });
        } else {
            return false;
        }
        return true;
    }
    /**
     * Shared by both chooser flows, since only one dialog exists at a time.
     */
    private Button cameraBtn = null;
    private Button fileBtn = null;
    private Button cancleBtn = null;

    /**
     * Callback and chooser Intent of the Uri[] flow, kept until a button hands the callback on or
     * answers it.
     */
    private ValueCallback<Uri[]> mfilePathCallback;
    private Intent mIntentChoose;

    @SuppressLint("NewApi")
    public boolean startFileChooserIntent(ValueCallback<Uri[]> filePathCallback, final Intent intentChoose){
        Activity activity = getCurrentActivity();

        if(!permissionsCheck(activity, Arrays.asList(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            Toast.makeText(activity, "示例应用没有获取到读存储卡的权限,请在系统设置中开启此权限", Toast.LENGTH_SHORT).show();
           return false;
        } else {
            Log.d("RNWebViewAndroidModule", "Open new file dialog");
            if (dialog == null || !dialog.isShowing()) {

                // These are set before the UI runnable so that the dialog's listeners see the
                // current request.
                mfilePathCallback = filePathCallback;
                mIntentChoose = intentChoose;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!getActivity().isFinishing()) {
                            dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
                            dialog.setContentView(R.layout.select_item);
                            dialog.setCancelable(true);
                            // Back answers the page like the cancel button.
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface d) {
                                    if (mfilePathCallback != null) {
                                        mfilePathCallback.onReceiveValue(null);
                                        mfilePathCallback = null;
                                    }
                                }
                            });
                            dialog.show();
                            cameraBtn = (Button) dialog.findViewById(R.id.cameraBtn);
                            fileBtn = (Button) dialog.findViewById(R.id.fileBtn);
                            cancleBtn = (Button) dialog.findViewById(R.id.cancleBtn);
                            LinearLayout select_item_linear = (LinearLayout) dialog.findViewById(R.id.select_item_linear);
                            //拍照
                            cameraBtn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    Log.d(LOG_TAG, "Take Picture Button Click");

                                    // Any older pending Uri[] callback is answered with null
                                    // first. Then this request's callback becomes the one
                                    // onActivityResult will answer.
                                    if (mUploadMessageArr != null) {
                                        mUploadMessageArr.onReceiveValue(null);
                                        mUploadMessageArr = null;
                                    }

                                    mUploadMessageArr = mfilePathCallback;

                                    Activity currentActivity = getCurrentActivity();
                                    if (currentActivity == null) {
                                        Log.w("RNWebViewAndroidModule", "No context available");
                                    } else {
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // create a file to save the image
                                        fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

                                        getCurrentActivity().startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                                        dialog.dismiss();
                                    }
                                }
                            });
                            //选择文件
                            fileBtn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    if (mUploadMessageArr != null) {
                                        mUploadMessageArr.onReceiveValue(null);
                                        mUploadMessageArr = null;
                                    }

                                    mUploadMessageArr = mfilePathCallback;

                                    Activity currentActivity = getCurrentActivity();
                                    if (currentActivity == null) {
                                        Log.w("RNWebViewAndroidModule", "No context available");
                                    } else {
                                        //本地文件管理器
                                        if (!hasExternalStoragePermission(currentActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                            Toast.makeText(currentActivity, "示例应用没有获取到读存储卡的权限,请在系统设置中开启此权限", Toast.LENGTH_SHORT).show();
                                            mUploadMessageArr.onReceiveValue(null);
                                            mUploadMessageArr = null;

                                            dialog.dismiss();



                                        } else {
                                            try {
                                                // Launches the Intent the WebView supplied. Its
                                                // result is parsed under REQUEST_SELECT_FILE.
                                                currentActivity.startActivityForResult(mIntentChoose, REQUEST_SELECT_FILE, new Bundle());
                                            } catch (ActivityNotFoundException e) {
                                                Log.e("RNWebViewAndroidModule", "No context available");
                                                e.printStackTrace();
                                                if (mUploadMessageArr != null) {
                                                    mUploadMessageArr.onReceiveValue(null);
                                                    mUploadMessageArr = null;
                                                }
                                                return;
                                            }
                                            dialog.dismiss();


                                            // After the hand-off, only mUploadMessageArr refers to
                                            // the callback, so the page is not answered a second
                                            // time through mfilePathCallback.
                                            mfilePathCallback = null;
                                            mIntentChoose = null;

                                            fileBtn = null;
                                            cameraBtn = null;
                                            cancleBtn = null;
                                        }
                                    }
                                }
                            });
                            // Tapping the backdrop answers the page with null and clears the
                            // request.
                            select_item_linear.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    try {
                                        if (mfilePathCallback != null) {
                                            mfilePathCallback.onReceiveValue(null);
                                            mfilePathCallback = null;
                                        }
                                    } catch (Exception e) {

                                    }
                                    mIntentChoose = null;
                                    fileBtn = null;
                                    cameraBtn = null;
                                    cancleBtn = null;
                                }
                            });
                            cancleBtn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    try {
                                        if (mfilePathCallback != null) {
                                            mfilePathCallback.onReceiveValue(null);
                                            mfilePathCallback = null;
                                        }
                                    } catch (Exception e) {

                                    }
                                    dialog.dismiss();
                                    mfilePathCallback = null;
                                    mIntentChoose = null;

                                    fileBtn = null;
                                    cameraBtn = null;
                                    cancleBtn = null;
                                }
                            });
                        }
                    }
                });
            } else {
                return false;
            }


        }
        return true;
    }

    @SuppressLint({"NewApi", "Deprecated"})
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE == requestCode) {
            Log.d(LOG_TAG, "CAPTURE_IMAGE");

            if (mUploadMessageArr == null) {
                return;
            }

            if (Activity.RESULT_OK == resultCode) {
                // The data Intent is not read, because the camera wrote to fileUri through
                // EXTRA_OUTPUT.
                Uri[] uri = new Uri[]{fileUri};

                mUploadMessageArr.onReceiveValue(uri);
                mUploadMessageArr = null;
            } else {
                mUploadMessageArr.onReceiveValue(null);
                mUploadMessageArr = null;
            }
        }

        if (requestCode == CAPTURE_IMAGE_LEGACY_ACTIVITY_REQUEST_CODE) {
            if (mUploadMessage == null) {
                return;
            }
            if (Activity.RESULT_OK == resultCode) {
                // Without a data Uri, the thumbnail Bitmap in the "data" extra is saved through
                // MediaStore.Images.Media.insertImage. The content Uri string it returns is then
                // parsed.
                if (data.getData() == null) {
                    Bitmap photo = (Bitmap) data.getParcelableExtra("data");
                    Uri result = Uri.parse(MediaStore.Images.Media.insertImage(getCurrentActivity().getContentResolver(), photo, null, null));
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                } else {

                    Uri result = data.getData();
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }
            } else {
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
            }
        }

        if (requestCode == REQUEST_SELECT_FILE_LEGACY) {
            if (mUploadMessage != null) {
                // The callback receives null when the user cancels or when no data comes back.
                Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        } else if (requestCode == REQUEST_SELECT_FILE) {
            // FileChooserParams.parseResult exists only from API 21, which is why this branch is
            // guarded. It turns the result code and Intent into the Uri[] the WebView expects.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mUploadMessageArr != null) {
                    mUploadMessageArr.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                    mUploadMessageArr = null;
                }
            }
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * Returns true only when every listed permission is granted. Otherwise it asks the Activity
     * for the missing ones under request code 1 and returns false at once. The Activity must
     * implement PermissionAwareActivity. The user's answer is not passed back to the caller, so a
     * later chooser call checks the permissions again.
     */
    private boolean permissionsCheck(Activity activity, List<String> requiredPermissions) {
        List<String> missingPermissions = new ArrayList<>();

        for (String permission : requiredPermissions) {
            int status = ActivityCompat.checkSelfPermission(activity, permission);
            if (status != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        if (!missingPermissions.isEmpty()) {
            // Request permissions
            ((PermissionAwareActivity) activity).requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), 1, new PermissionListener() {
                @Override
                public boolean onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
                    if (requestCode == 1) {
                        for (int grantResult : grantResults) {
                            if (grantResult == PackageManager.PERMISSION_DENIED) {
                                return false;
                            }
                        }
                        return true;
                    }
                    return true;
                }
            });
            return false;
        }
        return true;
    }

}
