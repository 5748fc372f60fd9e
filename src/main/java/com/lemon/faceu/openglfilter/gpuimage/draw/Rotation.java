/*
 * Quarter turns, in order; the ordinal counts TextureRotationUtil's steps.
 */
package com.lemon.faceu.openglfilter.gpuimage.draw;

public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
