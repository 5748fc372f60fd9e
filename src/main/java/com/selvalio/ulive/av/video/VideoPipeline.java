package com.selvalio.ulive.av.video;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.selvalio.ulive.UScreenShotListener;
import com.selvalio.ulive.av.VideoEncoder;
import com.selvalio.ulive.packets.rtmp.RtmpPublisher;

import java.io.IOException;

/** How camera frames reach the preview, the app's filter and the H.264 encoder. */
public abstract class VideoPipeline {
    protected final VideoEncoder encoder;
    protected volatile UScreenShotListener pendingScreenShot;

    protected VideoPipeline(VideoEncoder encoder) {
        this.encoder = encoder;
    }

    /** Whether the pipeline's encoder is there. */
    public abstract boolean prepare();

    public abstract void startPreview(Camera camera, SurfaceTexture surfaceTexture, int visualWidth, int visualHeight) throws IOException;

    public abstract void stopPreview(boolean releaseTexture);

    public abstract void updatePreview(int visualWidth, int visualHeight);

    public abstract boolean startEncoding(RtmpPublisher output);

    public abstract void stopEncoding();

    /** Switches to the codec mode now in the options; false when this pipeline cannot. */
    public abstract boolean toggleCodecMode();

    public abstract void onBitrateChanged();

    /** The listener gets the next frame. */
    public void takeScreenShot(UScreenShotListener listener) {
        pendingScreenShot = listener;
    }
}
