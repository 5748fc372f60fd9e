/*
 * Bridges the audio mixer's end-of-mix callback to the composer by posting MSG_AUDIO_STOPPED on
 * the composer's handler, so the composer reacts on that handler's thread.
 */
package com.lemon.faceu.openglfilter.video;

/** Runs when the audio mix ends; tells the composer's handler that the audio track stopped. */
class BufferReadyNotifier implements MultiAudioMixer.MixerListener {
    final VideoEffectComposer composer;

    BufferReadyNotifier(VideoEffectComposer composer) {
        this.composer = composer;
    }

    @Override
    public void onMixFinished() {
        composer.handler.sendEmptyMessage(VideoEffectComposer.MSG_AUDIO_STOPPED);
    }
}
