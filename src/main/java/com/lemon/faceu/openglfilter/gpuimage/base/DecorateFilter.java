/*
 * A GPUImageFilter whose fragment shader mixes the input's color toward the overlay's by the
 * overlay's alpha, keeping the input's own alpha. onInit uploads the bitmap once into a texture of
 * its own when the program is built. Before each draw, onDrawArraysPre binds that texture to unit
 * 3, leaving unit 0 to the input that GPUImageFilter binds.
 */
package com.lemon.faceu.openglfilter.gpuimage.base;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/** Draws its input with an overlay image over it, blended by the overlay's alpha. */
public class DecorateFilter extends GPUImageFilter {
    /**
     * The overlay is read with t mirrored against the input: at (0.25, 0.1) it samples (0.25,
     * 0.9). Example: base red 1.0 and overlay red 0.0 at alpha 0.5 give red 0.5.
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D overlayTexture;\n"
            + "void main() {\n"
            + "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 overlay = texture2D(overlayTexture, vec2(textureCoordinate.x, 1.0 - textureCoordinate.y));\n"
            + "    gl_FragColor = vec4(mix(base.rgb, overlay.rgb, overlay.a), base.a);\n"
            + "}";

    private final Bitmap overlay;
    private int overlayTexture;
    private int uniformOverlay;

    public DecorateFilter(Bitmap overlay) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        this.overlay = overlay;
    }

    @Override
    protected void onInit() {
        uniformOverlay = GLES20.glGetUniformLocation(program, "overlayTexture");
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        overlayTexture = texture[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTexture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // The upload happens here, on the context current at init, so the bitmap must still be
        // usable then.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, overlay, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTexture);
        // 3 matches the unit made active above. The active unit returns to 0 so GPUImageFilter's
        // final unbind acts on the input's unit and not on the overlay.
        GLES20.glUniform1i(uniformOverlay, 3);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }
}
