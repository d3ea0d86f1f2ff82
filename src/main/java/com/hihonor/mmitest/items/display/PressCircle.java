/*
 * Holds two pressed flags, reached by index, and works out a circle size scaled by screen density.
 */
package com.hihonor.mmitest.items.display;

class PressCircle {
    private boolean[] mIsPressedFlags;

    private static final int CIRCLE_MULTIPLE_SIZE = 700;

    public PressCircle() {
        mIsPressedFlags = new boolean[] {false, false};
    }

    /**
     * Indices at or past the array length read as false.
     */
    boolean getPress(int location) {
        boolean returnValue = false;
        if (mIsPressedFlags.length > location) {
            returnValue = mIsPressedFlags[location];
        }

        return returnValue;
    }

    int getPressLength() {
        return mIsPressedFlags.length;
    }

    /**
     * Indices at or past the length are ignored.
     */
    void setPress(int location, boolean isPressed) {
        if (mIsPressedFlags.length > location) {
            mIsPressedFlags[location] = isPressed;
        }
    }

    /**
     * Truncates before returning, e.g. density 2.625 gives 700 × 2.625 = 1837.5, which becomes
     * 1837.0.
     */
    float getCircleSize(float density) {
        return (int) (CIRCLE_MULTIPLE_SIZE * density);
    }
}
