/*
 * Chains its filters. init builds each member, and onOutputSizeChanged sizes them and makes an
 * RGBA framebuffer texture of the output size for every filter but the last. In onDraw, filter i
 * draws into framebuffer i and its texture feeds filter i+1, while the last filter draws into
 * whatever framebuffer was bound when onDraw began. onOutputSizeChanged must run on the GL thread
 * after init and before any draw.
 */
package com.lemon.faceu.openglfilter.gpuimage.filtergroup;

import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.common.FilterConstants;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageFilter;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageFilterGroupBase;
import com.lemon.faceu.openglfilter.gpuimage.draw.OpenGlUtils;
import com.lemon.faceu.openglfilter.gpuimage.draw.Rotation;
import com.lemon.faceu.openglfilter.gpuimage.util.TextureRotationUtil;

import java.nio.FloatBuffer;

/** Draws each filter into a framebuffer texture that the next one reads; the last draws to the current surface. */
public class GPUImageFilterGroup extends GPUImageFilterGroupBase {
    private final FloatBuffer cubeBuffer = OpenGlUtils.createFloatBuffer(FilterConstants.CUBE);
    /** Framebuffer textures are read upside down. */
    private final FloatBuffer framebufferTexCoords = OpenGlUtils.createFloatBuffer(TextureRotationUtil.getRotation(Rotation.NORMAL, false, true));
    private int[] framebuffers;
    private int[] framebufferTextures;

    @Override
    public void init() {
        for (GPUImageFilter filter : filters) {
            filter.init();
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        for (GPUImageFilter filter : filters) {
            filter.onOutputSizeChanged(width, height);
        }
        // One fewer than the filters, and zero for an empty or one-filter group. Example: 3
        // filters need 2 framebuffers.
        int count = Math.max(0, filters.size() - 1);
        framebuffers = new int[count];
        framebufferTextures = new int[count];
        GLES20.glGenFramebuffers(count, framebuffers, 0);
        GLES20.glGenTextures(count, framebufferTextures, 0);
        for (int i = 0; i < count; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, framebufferTextures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, framebufferTextures[i], 0);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cube, FloatBuffer texCoords) {
        int[] surface = new int[1];
        // Saves the caller's binding, 0 for the window surface, so the last filter draws where the
        // caller expected.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, surface, 0);
        int texture = textureId;
        for (int i = 0; i < filters.size(); i++) {
            // An empty group runs no iteration and draws nothing.
            boolean last = i == filters.size() - 1;
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, last ? surface[0] : framebuffers[i]);
            GLES20.glViewport(0, 0, outputWidth, outputHeight);
            // Only the first filter gets the caller's quad and coordinates. Later ones read
            // framebuffer textures with the fixed full-screen quad and the flipped coordinates.
            filters.get(i).onDraw(texture, i == 0 ? cube : cubeBuffer, i == 0 ? texCoords : framebufferTexCoords);
            if (!last) {
                texture = framebufferTextures[i];
            }
        }
    }
}
