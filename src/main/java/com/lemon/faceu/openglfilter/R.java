package com.lemon.faceu.openglfilter;

public final class R {
    public static final class drawable {
        public static final int filter_res_hold = 2130837609;
    }
}
