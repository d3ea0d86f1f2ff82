/*
 * Holds the center position, radius and color of a circle as plain mutable values, with a string
 * form for log output.
 */
package com.hihonor.mmitest.items.fingerprint;

/**
 * The locating circle information of the fingerprint screen
 *
 */
class LocatingCircle {
    private float mCoordinateX = 0.0f;
    private float mCoordinateY = 0.0f;
    private float mRadius = 0.0f;
    private int mColor = 0;

    /**
     * The integer arguments are widened to float. Color can only be set here, while position and
     * radius can be changed later through the setters.
     */
    LocatingCircle(int coordinateX, int coordinateY, int radius, int color) {
        mCoordinateX = coordinateX;
        mCoordinateY = coordinateY;
        mRadius = radius;
        mColor = color;
    }

    @Override
    public String toString() {
        return "LocatingCircle: " + ", mCoordinateX: " + mCoordinateX + ", mCoordinateY: " + mCoordinateY
                + ", mRadius: " + mRadius + ", mColor: " + mColor;
    }

    float getCoordinateX() {
        return mCoordinateX;
    }

    float getCoordinateY() {
        return mCoordinateY;
    }

    float getRadius() {
        return mRadius;
    }

    int getColor() {
        return mColor;
    }

    /**
     * Setters take float values, so positions and radii can be finer than the whole numbers the
     * constructor accepts.
     */
    void setCoordinateX(float coordinateX) {
        this.mCoordinateX = coordinateX;
    }

    void setCoordinateY(float coordinateY) {
        this.mCoordinateY = coordinateY;
    }

    void setRadius(float radius) {
        this.mRadius = radius;
    }
}
