/*
 * Declares a listener with two no-argument callbacks, for a scene matched or unmatched.
 */
package com.hihonor.mmitest.model.interfaces;

public interface MmiSceneListener {
    /**
     * scene matched
     *
     */
    public void onSceneMatched();

    /**
     * scene un-matched
     *
     */
    public void onSceneUnMatched();
}
