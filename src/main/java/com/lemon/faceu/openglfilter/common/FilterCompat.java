package com.lemon.faceu.openglfilter.common;

/** Per-device workarounds, set by the app for the devices that need them. */
public class FilterCompat {
    /** Reads textures through android.view.GraphicBuffer created by reflection. */
    public static boolean useReflectionToCreateBuffer = false;
    /** Video encoders that need widths in multiples of 16. */
    public static boolean useMultipleOf16 = false;
    /** Composes at the source video's own size. */
    public static boolean shareWithSameSize = false;
}
