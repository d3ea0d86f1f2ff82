package com.hihonor.mmitest.model.interfaces;

/**
 * Receives an action command and answers with an int result.
 */
public interface CameraFeatureActionCallBack {
    /**
     * On receive action request
     *
     * @param command action command
     * @return result of action
     */
    public int onReceiveActionRequest(int command);
}
