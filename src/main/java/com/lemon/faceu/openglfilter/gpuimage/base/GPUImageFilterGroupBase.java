/*
 * Keeps the member filters in insertion order. getFilters returns the live list, not a copy.
 */
package com.lemon.faceu.openglfilter.gpuimage.base;

import java.util.ArrayList;
import java.util.List;

/** A filter made of filters, drawn in the order they are added. */
public abstract class GPUImageFilterGroupBase extends GPUImageFilter {
    protected final List<GPUImageFilter> filters = new ArrayList<>();

    public void addFilter(GPUImageFilter filter) {
        filters.add(filter);
    }

    public List<GPUImageFilter> getFilters() {
        return filters;
    }
}
