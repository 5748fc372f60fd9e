/*
 * Base of the filter chain. It holds a vertex and fragment shader pair and compiles them into a
 * program on init, which needs a current GL context. Each onDraw feeds two-component positions and
 * texture coordinates for a four-vertex triangle strip, binds the input to unit 0, and draws.
 * Subclasses change the shaders and hook in through onInit, getTextureTarget and onDrawArraysPre;
 * the output size is only stored here, for subclasses and groups.
 */
package com.lemon.faceu.openglfilter.gpuimage.base;

import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.draw.OpenGlUtils;

import java.nio.FloatBuffer;

/** Draws a texture onto the current surface or framebuffer; subclasses change the shaders. */
public class GPUImageFilter {
    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    private final String vertexShader;
    private final String fragmentShader;
    /**
     * Zero until init. The locations below are read from it, and a name a shader lacks gives -1.
     */
    protected int program;
    protected int attribPosition;
    protected int attribTextureCoordinate;
    protected int uniformTexture;
    protected int outputWidth;
    protected int outputHeight;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /** Builds the program on the current GL context. */
    public void init() {
        program = OpenGlUtils.loadProgram(vertexShader, fragmentShader);
        attribPosition = GLES20.glGetAttribLocation(program, "position");
        attribTextureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        uniformTexture = GLES20.glGetUniformLocation(program, "inputImageTexture");
        // Runs after the shared locations are read, so subclasses can look up their own uniforms
        // in program.
        onInit();
    }

    protected void onInit() {
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(program);
        // Rewound because GL reads vertex data from the buffer's current position.
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(attribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate);
        // With NO_TEXTURE nothing is bound here, and the sampler reads whatever is already on unit
        // 0.
        if (textureId != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(getTextureTarget(), textureId);
            GLES20.glUniform1i(uniformTexture, 0);
        }
        // Called with the program in use and the input bound, so subclass uniforms and extra
        // textures apply to this draw.
        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate);
        // Unbinds the input target on the active texture unit.
        GLES20.glBindTexture(getTextureTarget(), 0);
    }

    /** The kind of texture the filter reads. */
    protected int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    /** Sets what a subclass's shader needs before the quad is drawn. */
    protected void onDrawArraysPre() {
    }
}
