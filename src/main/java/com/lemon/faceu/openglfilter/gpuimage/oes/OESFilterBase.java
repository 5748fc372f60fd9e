/*
 * A filter for SurfaceTexture frames. Its vertex shader multiplies each texture coordinate by the
 * frame's transform matrix, and its fragment shader samples an external OES texture. The matrix is
 * copied in by setTextureTransformMatrix and uploaded in onDrawArraysPre, so the value set before
 * onDraw is the one drawn with. getTextureTarget makes the base class bind the input as
 * GL_TEXTURE_EXTERNAL_OES.
 */
package com.lemon.faceu.openglfilter.gpuimage.oes;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageFilter;

/** Reads an external (SurfaceTexture) texture, through the texture's transform matrix. */
public class OESFilterBase extends GPUImageFilter {
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 textureTransform;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n"
            + "}";
    private static final String FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    /**
     * Identity in column-major order, so coordinates pass unchanged until a matrix is set.
     */
    private final float[] transform = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    private int uniformTransform;

    public OESFilterBase() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    /** The SurfaceTexture's transform matrix for the next frames. */
    public void setTextureTransformMatrix(float[] matrix) {
        // Copies the first 16 values; an array shorter than 16 throws.
        System.arraycopy(matrix, 0, transform, 0, 16);
    }

    @Override
    protected void onInit() {
        uniformTransform = GLES20.glGetUniformLocation(program, "textureTransform");
    }

    @Override
    protected int getTextureTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glUniformMatrix4fv(uniformTransform, 1, false, transform, 0);
    }
}
