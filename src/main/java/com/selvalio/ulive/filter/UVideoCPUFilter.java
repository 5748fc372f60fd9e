package com.selvalio.ulive.filter;

/** An app's filter on camera frames before they are shown and encoded. */
public interface UVideoCPUFilter {
    /** Changes the NV21 frame in place. */
    void onFrame(byte[] nv21, int width, int height);
}
