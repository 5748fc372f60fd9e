/*
 * An immutable width and height; toString gives text such as 1280x720.
 */
package com.selvalio.ulive;

public final class USize {
    public final int width;
    public final int height;

    public USize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
