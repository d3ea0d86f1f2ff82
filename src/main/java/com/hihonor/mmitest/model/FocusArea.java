package com.hihonor.mmitest.model;

/**
 * A depth AF focus marker: its position as fractions of the preview surface (x of the height,
 * y of the width) and its size in px. Immutable.
 */
public class FocusArea {
    private final float mX;
    private final float mY;
    private final int mWidth;
    private final int mHeight;

    /**
     * Create a focus area
     *
     * @param x position as a fraction of the surface height
     * @param y position as a fraction of the surface width
     * @param width marker width in px
     * @param height marker height in px
     */
    public FocusArea(float x, float y, int width, int height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    /**
     * @return position as a fraction of the surface height
     */
    public float getX() {
        return mX;
    }

    /**
     * @return position as a fraction of the surface width
     */
    public float getY() {
        return mY;
    }

    /**
     * @return marker width in px
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * @return marker height in px
     */
    public int getHeight() {
        return mHeight;
    }

    @Override
    public String toString() {
        return "FocusArea{x=" + mX + ", y=" + mY + ", width=" + mWidth + ", height=" + mHeight + "}";
    }
}
