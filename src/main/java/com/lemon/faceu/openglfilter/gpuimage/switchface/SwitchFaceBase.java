/*
 * Abstract base for face-switch filters. Subclasses supply the face count, primary index and face
 * order, and may add tips image names to a package-visible list. It adds no drawing of its own to
 * GPUImageFilter.
 */
package com.lemon.faceu.openglfilter.gpuimage.switchface;

import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * A face-switch filter: the faces it is given trade places by its face order; the tips images tell
 * the user how to pose. With no faces it draws its input as it is.
 */
public abstract class SwitchFaceBase extends GPUImageFilter {
    final List<String> tipsImages = new ArrayList<>();

    /** Adds a tips image, by its asset name. */
    protected void addTipsImage(String name) {
        tipsImages.add(name);
    }

    /** How many faces the switch needs. */
    protected abstract int getFaceCount();

    /** The face the others are drawn from; MAX_FACE_COUNT when there is none. */
    protected abstract int getPrimaryIndex();

    /** For each face position, the face drawn there. */
    protected abstract int[] getFaceOrder();
}
