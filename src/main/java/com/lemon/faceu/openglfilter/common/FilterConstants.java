/*
 * Global switches for debug logging, plus the four clip-space corners that the filters draw as one
 * triangle strip, paired with TextureRotationUtil's coordinates.
 */
package com.lemon.faceu.openglfilter.common;

public class FilterConstants {
    /** Logs how long each texture read takes. */
    public static boolean VOIP_PROFILE = false;
    /** Logs each step of recording and composing. */
    public static boolean RECORD_VERBOSE = false;

    /** The full-screen quad as a triangle strip: bottom left, bottom right, top left, top right. */
    public static final float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
}
