/*
 * Bridges the video player's stop callback to the composer by posting MSG_VIDEO_STOPPED on its
 * handler; MoviePlayer calls it from the playback thread after play returns, even when play
 * throws.
 */
package com.lemon.faceu.openglfilter.video;

/** Runs when video decoding ends; tells the composer's handler that the video track stopped. */
class PlaybackFinishedNotifier implements VideoExtractor.PlaybackListener {
    final VideoEffectComposer composer;

    PlaybackFinishedNotifier(VideoEffectComposer composer) {
        this.composer = composer;
    }

    @Override
    public void onPlaybackStopped() {
        composer.handler.sendEmptyMessage(VideoEffectComposer.MSG_VIDEO_STOPPED);
    }
}
