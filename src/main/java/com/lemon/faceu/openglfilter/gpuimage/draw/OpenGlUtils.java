/*
 * Helpers for the filters: native-order direct float buffers for vertex data, and compiling and
 * linking a shader program.
 */
package com.lemon.faceu.openglfilter.gpuimage.draw;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class OpenGlUtils {
    /**
     * Passed as textureId to GPUImageFilter.onDraw, it skips binding an input texture.
     */
    public static final int NO_TEXTURE = -1;

    /** A direct buffer holding the values, positioned at its start, for vertex attributes. */
    public static FloatBuffer createFloatBuffer(float[] values) {
        // 4 bytes per float, in native order so GL reads the values as written. Example: the 8
        // CUBE values take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public static void bindTexture(int target, int textureId) {
        GLES20.glBindTexture(target, textureId);
    }

    /**
     * Returns the program id right after linking; compile and link status are not read.
     */
    public static int loadProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
