/*
 * Once the renderer's surface texture exists, this callback sends the video decoder's output into
 * it and starts the movie writer. The writer's start listener then launches decoding and mixing.
 * Destroying the surface needs no action here.
 */
package com.lemon.faceu.openglfilter.video;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.lemon.faceu.openglfilter.render.SurfaceTextureRenderer;
import com.lemon.faceu.sdk.utils.Log;

class ComposerSurfaceCallback implements SurfaceTextureRenderer.SurfaceCallback {
    final VideoEffectComposer composer;

    ComposerSurfaceCallback(VideoEffectComposer composer) {
        this.composer = composer;
    }

    @Override
    public void onSurfaceTextureCreated(SurfaceTexture surface) {
        // Decoded frames go to a Surface wrapped around the renderer's texture.
        Surface renderSurface = new Surface(composer.renderer.getSurfaceTexture());
        composer.videoDecoder.setOutputSurface(renderSurface);

        composer.movieWriter.setListener(composer.writerStartCallback);
        composer.movieWriter.start();

        Log.i(VideoEffectComposer.TAG, "onSurfaceTextureCreated, start compose");
    }

    @Override
    public void onSurfaceDestroyed() {

    }
}
