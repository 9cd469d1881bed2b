/*
 * Mutable width and height pair; the no-argument constructor leaves both at zero.
 */
package com.zaltafen.pmx_client.utils;

public class Dimension {
    public int mWidth;
    public int mHeight;

    public Dimension(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    public Dimension() {

    }
}
