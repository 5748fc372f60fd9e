/*
 * Limits shared by the face-switch filters.
 */
package com.lemon.faceu.openglfilter.gpuimage.switchface;

public class SwitchFaceConstants {
    /** The most faces a face-switch filter handles. */
    public static final int MAX_FACE_COUNT = 5;
}
