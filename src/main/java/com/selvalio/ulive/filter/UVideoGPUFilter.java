package com.selvalio.ulive.filter;

/** An app's OpenGL filter on camera frames, called on the SDK's GL thread. */
public interface UVideoGPUFilter {
    void onInit(int width, int height);

    /** Draws the frame's 2D texture and returns the texture to show and encode. */
    int onDrawFrame(int textureId);
}
