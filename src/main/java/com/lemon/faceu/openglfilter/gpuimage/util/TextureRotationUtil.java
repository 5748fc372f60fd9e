/*
 * Builds eight texture coordinates, one s,t pair per CUBE corner, by rotating which corner each
 * pair comes from and then mirroring s or t.
 */
package com.lemon.faceu.openglfilter.gpuimage.util;

import com.lemon.faceu.openglfilter.gpuimage.draw.Rotation;

/** Texture coordinates for FilterConstants.CUBE, turned and flipped. */
public class TextureRotationUtil {
    public static final float[] TEXTURE_NO_ROTATION = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    public static float[] getRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        // Turning by 90 degrees moves each corner's coordinates one corner on around the quad.
        int[] corners = {0, 1, 3, 2};
        // Example: ROTATION_90 gives 1 step, so corner 0 (bottom left) takes corner 1's (1, 1),
        // which flipVertical turns into (1, 0).
        int steps = rotation.ordinal();
        float[] result = new float[8];
        for (int i = 0; i < 4; i++) {
            int from = corners[(indexOf(corners, i) + steps) % 4];
            float s = TEXTURE_NO_ROTATION[from * 2];
            float t = TEXTURE_NO_ROTATION[from * 2 + 1];
            result[i * 2] = flipHorizontal ? 1.0f - s : s;
            result[i * 2 + 1] = flipVertical ? 1.0f - t : t;
        }
        return result;
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        // Not reached for the corner indices 0 to 3 used above.
        return -1;
    }
}
