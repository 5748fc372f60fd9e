package com.selvalio.ulive.filter;

/** An app's filter on microphone PCM before it is encoded. */
public interface UAudioCPUFilter {
    /** Changes the 16-bit PCM in place. */
    void onFrame(byte[] pcm, int size);
}
