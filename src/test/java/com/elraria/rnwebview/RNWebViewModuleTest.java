/*
 * Drives RNWebViewModule inside the app's MainActivity under Robolectric, taking the module from
 * the running React context. Chooser tests start a chooser, idle the main looper so its dialog
 * shows, click one of its buttons, then answer the activity started for result. Both the
 * single-Uri and the Uri-array callbacks append to one answers list, so each test asserts every
 * value either callback received, in order. The alert and permission tests check dialog buttons,
 * JsResult outcomes, Promise results and toasts.
 */
package com.elraria.rnwebview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.ValueCallback;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.quanoza.MainActivity;
import com.quanoza.MainApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RNWebViewModuleTest.ShadowFileChooserParams.class)
public class RNWebViewModuleTest {
    /** The device's WebView provider, which Robolectric lacks: a picked file's Uri. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        /**
         * An OK result with data gives a one-element array holding data.getData(), which may
         * itself be null; any other result, OK without data included, gives null.
         */
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
        }
    }

    /** The device's media store, which Robolectric lacks: rows kept as files. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The list index is the row id, so ids start at 0 and are never reused.
         */
        private final List<File> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only names the file; opening it in a mode that includes create, such as "w", makes
            // it.
            rows.add(new File(getContext().getCacheDir(), "media" + rows.size()));
            // The first insert leaves size 1, so its Uri ends in /0.
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseId turns the trailing id back into the list index; an unknown id throws
            // IndexOutOfBoundsException, not FileNotFoundException.
            return ParcelFileDescriptor.open(rows.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 1;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RNWebViewModule module;
    /**
     * Every value either callback receives, in arrival order; a null answer stays as a null
     * element.
     */
    private final List<Object> answers = new ArrayList<>();
    private final ValueCallback<Uri> single = answers::add;
    /**
     * Appends the array itself, so tests cast answers.get(0) back to Uri[].
     */
    private final ValueCallback<Uri[]> multi = answers::add;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Reaches the module by its REACT_CLASS name through the application's React Native host.
        ReactContext react = ((MainApplication) activity.getApplication()).mReactNativeHost.getReactInstanceManager().getCurrentReactContext();
        module = (RNWebViewModule) react.getNativeModule(RNWebViewModule.REACT_CLASS);
    }

    @After
    public void closeDialog() {
        // Dismisses a dialog a test left open, such as the chooser that stays up after a failed
        // pick.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    private void click(int id) {
        // Clicks a view of the newest dialog, then idles the main looper so work posted by the
        // click runs before the test continues.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowActivity.IntentForResult answer(int requestCode, int resultCode, Intent data) {
        // Takes and consumes the next started-for-result intent; it is null when nothing was
        // started, so this helper only suits steps that do start one.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return started;
    }

    @Test
    public void singleChooserPicksAFile() {
        assertTrue(module.startFileChooserIntent(single, "image/*"));
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.fileBtn);
        Uri picked = Uri.parse("content://media/picked");
        // The file button starts GET_CONTENT with the given accept type under request code 1002,
        // and the OK result's Uri reaches the callback unchanged.
        ShadowActivity.IntentForResult started = answer(1002, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());
        assertEquals(List.of(picked), answers);
    }

    @Test
    public void singleChooserStoresTheCameraThumbnail() {
        // Registers MediaProvider under the media store authority so the captured image can be
        // inserted.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        module.startFileChooserIntent(single, null);
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.cameraBtn);
        // The camera answers with only a 4x4 thumbnail Bitmap in the data extra and no output
        // file; capture uses request code 101.
        Intent data = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        ShadowActivity.IntentForResult started = answer(101, Activity.RESULT_OK, data);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(1, answers.size());
        // The answer lies under the external images content Uri, the form MediaProvider's insert
        // returns.
        assertTrue(((Uri) answers.get(0)).toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    @Test
    public void singleChooserAnswersNullOnCancelAndFailedPick() {
        module.startFileChooserIntent(single, "*/*");
        shadowOf(Looper.getMainLooper()).idle();
        // cancleBtn closes the dialog and answers null at once.
        click(R.id.cancleBtn);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        module.startFileChooserIntent(single, "*/*");
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.fileBtn);
        answer(1002, Activity.RESULT_CANCELED, null);
        // Built by hand because List.of rejects null elements.
        List<Object> nulls = new ArrayList<>();
        nulls.add(null);
        nulls.add(null);
        assertEquals(nulls, answers);
    }

    @Test
    public void singleChooserWithoutAFilePickerAnswersNull() {
        // With activity checks on, starting an intent that no installed activity resolves fails,
        // so no picker can be found.
        shadowOf(activity.getApplication()).checkActivities(true);
        module.startFileChooserIntent(single, "*/*");
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.fileBtn);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        // The callback gets null immediately, yet the dialog stays showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void multiChooserAsksForMissingPermissions() {
        // With nothing granted, the call returns false, requests CAMERA then
        // WRITE_EXTERNAL_STORAGE, and leaves the callback unanswered.
        assertFalse(module.startFileChooserIntent(multi, new Intent()));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertTrue(answers.isEmpty());
    }

    @Test
    public void multiChooserReturnsTheCapturedFile() {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(module.startFileChooserIntent(multi, new Intent()));
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.cameraBtn);
        ShadowActivity.IntentForResult started = answer(100, Activity.RESULT_OK, null);
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Capture uses request code 100 and gets no result data, yet the output Uri named in the
        // capture intent, whose path contains webView, is returned as the only element.
        assertTrue(output.getPath().contains("webView"));
        assertArrayEquals(new Uri[] {output}, (Uri[]) answers.get(0));
    }

    @Test
    public void multiChooserPicksThroughTheChooserIntent() {
        // READ_EXTERNAL_STORAGE is also needed before the file button starts anything; the next
        // test denies it.
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        module.startFileChooserIntent(multi, chooser);
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.fileBtn);
        Uri picked = Uri.parse("content://media/one");
        // The file button starts the very Intent that was passed in, under request code 1001, and
        // the picked Uri comes back as a one-element array.
        assertEquals(chooser, answer(1001, Activity.RESULT_OK, new Intent().setData(picked)).intent);
        assertArrayEquals(new Uri[] {picked}, (Uri[]) answers.get(0));
    }

    @Test
    public void multiChooserWithoutReadPermissionToastsAndAnswersNull() {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        module.startFileChooserIntent(multi, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.fileBtn);
        // Nothing is started; the callback gets a single null and a toast about the permission is
        // shown.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("权限"));
    }

    @Test
    public void alertOkConfirmsThePage() {
        // A one-element array, because the lambda can only capture an effectively final local.
        boolean[] confirmed = {false};
        module.showAlert("https://page", "hello", new JsResult(result -> confirmed[0] = true));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("hello", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }

    @Test
    public void backAnswersTheAlertAndEitherChooser() {
        JsResult alert = new JsResult(result -> { });
        module.showAlert("https://page", "hello", alert);
        // Back on the alert cancels its JsResult instead of confirming it.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(alert).wasCancelled());

        module.startFileChooserIntent(single, "*/*");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().onBackPressed();
        // Granted first so the multi chooser shows its dialog rather than returning false with a
        // permission request.
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        module.startFileChooserIntent(multi, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back on each chooser dialog answers null once: one null from the single chooser, and a
        // null array, not an empty one, from the multi chooser.
        assertEquals(Arrays.asList(null, null), answers);
    }

    /**
     * Appends each resolved value, and the code of each rejection, to the given list.
     */
    private Promise recording(List<Object> into) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                into.add(value);
            }

            @Override
            public void reject(String code, String message) {
                into.add(code);
            }
        };
    }

    @Test
    public void permissionsAreCheckedRequestedAndCounted() {
        grant(Manifest.permission.CAMERA);
        // A granted permission resolves with its own name; a missing one rejects with
        // E_PERMISSION_DENIED.
        module.checkPermission(Manifest.permission.CAMERA, recording(answers));
        module.checkPermission(Manifest.permission.RECORD_AUDIO, recording(answers));
        assertEquals(List.of(Manifest.permission.CAMERA, "E_PERMISSION_DENIED"), answers);

        // Returns ALL_GRANTED when nothing is missing; otherwise it requests only the missing
        // permissions, in the order given, and returns waitingPermission.
        assertEquals("ALL_GRANTED", module.requestPermission(new String[] {Manifest.permission.CAMERA}, 7));
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS};
        assertEquals("waitingPermission", module.requestPermission(asked, 7));
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The static handler gets the request code, permissions, grant results and activity; here
        // one is granted and one denied.
        RNWebViewModule.onRequestPermissionsResult(7, new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, activity);
        assertEquals("权限通过", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAnActivityPermissionCallsFail() {
        // After pause the module is expected to find no current activity, so the Promise rejects
        // with E_ACTIVITY_DOES_NOT_EXIST and requestPermission returns the same string.
        controller.pause();
        module.checkPermission(Manifest.permission.CAMERA, recording(answers));
        assertEquals(List.of("E_ACTIVITY_DOES_NOT_EXIST"), answers);
        assertEquals("E_ACTIVITY_DOES_NOT_EXIST", module.requestPermission(new String[] {Manifest.permission.CAMERA}, 3));
    }
}
