/*
 * Builds a streaming profile from the intent extras, prepares the streaming SDK in onCreate, and
 * starts preview and pushing only once two conditions hold: the preview SurfaceTexture exists and
 * the camera and microphone permissions are granted. Either the surface callback or the permission
 * result can arrive last, so both call startPush, which checks both conditions. Stream states and
 * errors are appended to the status view, and onDestroy stops recording before destroying the SDK.
 */
package com.quanoza.LiveModule.stream;

import android.Manifest;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.TextureView;
import android.widget.TextView;

import com.quanoza.LiveModule.permission.PermissionsChecker;
import com.quanoza.PushLive.PushLiveModule;
import com.quanoza.R;
import com.selvalio.ulive.UEasyStreaming;
import com.selvalio.ulive.UStreamStateListener;
import com.selvalio.ulive.UStreamingContext;
import com.selvalio.ulive.UStreamingProfile;
import com.selvalio.ulive.av.EasyStreamingImpl;

/**
 * The live push screen: previews the camera and pushes camera and microphone to the streaming
 * address with the capture settings of its intent, showing what the streaming SDK reports.
 */
public class PublishDemo extends FragmentActivity implements TextureView.SurfaceTextureListener, UStreamStateListener {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private static final int REQUEST_PERMISSIONS = 1;

    private TextView mStatus;
    private UEasyStreaming mStreaming;
    private SurfaceTexture mSurface;
    private int mWidth;
    private int mHeight;
    /**
     * Whether both permissions are granted; recomputed after every permission request.
     */
    private boolean mPermitted;

    @Override
    protected void onCreate(Bundle bundles) {
        super.onCreate(bundles);
        setContentView(R.layout.activity_publish);
        mStatus = (TextView) findViewById(R.id.publishStatus);
        ((TextureView) findViewById(R.id.publishPreview)).setSurfaceTextureListener(this);

        Intent intent = getIntent();
        // Each setting falls back to the default given here when its extra is absent; the
        // streaming address has no default.
        UStreamingProfile profile = new UStreamingProfile()
                .setFilterProfile(new UStreamingProfile.FilterProfile().setFilterMode(intent.getIntExtra(PushLiveModule.KEY_FILTER, 0)))
                .setVideoProfile(new UStreamingProfile.VideoProfile()
                        .setCodecMode(intent.getIntExtra(PushLiveModule.KEY_CODEC, 1))
                        .setBitrate(intent.getIntExtra(PushLiveModule.KEY_VIDEO_BITRATE, 400))
                        .setResolution(intent.getIntExtra(PushLiveModule.KEY_VIDEO_RESOLUTION, 0))
                        .setFps(intent.getIntExtra(PushLiveModule.KEY_FPS, 20))
                        .setCaptureOrientation(intent.getIntExtra(PushLiveModule.KEY_CAPTURE_ORIENTATION, 0)))
                .setStreamUrl(intent.getStringExtra(PushLiveModule.KEY_STREAMING_ADDRESS));
        // The SDK context is initialised before the streaming object is created and prepared with
        // the profile.
        UStreamingContext.init(getApplicationContext(), null);
        mStreaming = new EasyStreamingImpl();
        mStreaming.setOnStreamStateListener(this);
        mStreaming.prepare(profile);

        mPermitted = !new PermissionsChecker(this).lacksPermissions(PERMISSIONS);
        if (!mPermitted) {
            // Asks for both permissions at once; the answer arrives in onRequestPermissionsResult
            // with request code 1.
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-checks all permissions instead of reading grantResults; startPush does nothing until
        // the surface exists too.
        mPermitted = !new PermissionsChecker(this).lacksPermissions(PERMISSIONS);
        startPush();
    }

    /** Previews and pushes once the camera's surface is there and the permissions are granted. */
    private void startPush() {
        // Whichever of the surface or the permissions arrives last starts preview and push; a
        // surface that comes back after being destroyed starts them again.
        if (mPermitted && mSurface != null) {
            mStreaming.startPreview(mSurface, mWidth, mHeight);
            mStreaming.startRecording();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurface = surface;
        mWidth = width;
        mHeight = height;
        startPush();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Keeps the preview in step with the view's new size.
        mStreaming.updatePreview(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true tells the TextureView to release the SurfaceTexture; mSurface is cleared
        // so a later permission result does not start on a dead surface.
        mStreaming.stopPreview(false);
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onStateChanged(State state, Object extra) {
        // Each state is appended on its own line.
        mStatus.append(state + "\n");
    }

    @Override
    public void onStreamError(Error error, Object extra) {
        mStatus.append(error + "\n");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recording is stopped before the SDK is destroyed.
        mStreaming.stopRecording();
        mStreaming.onDestroy();
    }
}
