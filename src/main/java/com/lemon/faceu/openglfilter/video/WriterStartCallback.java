/*
 * Runs on the movie writer's thread as writing starts, first launching the audio mix if one exists
 * and then the video decode task.
 */
package com.lemon.faceu.openglfilter.video;

class WriterStartCallback implements MovieWriter.WriteListener {
    final VideoEffectComposer composer;
    WriterStartCallback(VideoEffectComposer composer) {
        this.composer = composer;
    }
    @Override
    public void onWriteStart() {
        if (composer.audioMixer != null) {
            composer.audioMixer.start();
        }
        composer.decodeTask.execute();
    }
}
