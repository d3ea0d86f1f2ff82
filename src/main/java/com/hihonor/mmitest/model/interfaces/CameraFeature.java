package com.hihonor.mmitest.model.interfaces;

import android.hardware.camera2.CaptureResult;

import com.hihonor.mmitest.controller.MmiCameraFeatureManager;

/**
 * Contract for one camera feature test. startTest has two overloads, one of them taking a capture
 * mode byte. getResult turns a CaptureResult into an int test result, and performCmd returns an
 * int result for a command and its value.
 */
public interface CameraFeature {
    /**
     * start test
     *
     * @param context the mmi camera feature manager
     */
    public void startTest(MmiCameraFeatureManager context);

    /**
     * start test
     *
     * @param context the mmi camera feature manager
     * @param captureMode the capture mode
     */
    public void startTest(MmiCameraFeatureManager context, byte captureMode);

    /**
     * stop test
     */
    public void stopTest();

    /**
     * get result from capture request
     *
     * @param captureResult capture result
     * @return feature test result
     */
    public int getResult(CaptureResult captureResult);

    /**
     * Perform feature command
     *
     * @param cmd command
     * @param value value correspond to command
     * @return result of the command
     */
    public int performCmd(int cmd, int value);

    /**
     * get the feature flag
     *
     * @return the feature flag
     */
    public int getFeatureId();

    /**
     * get the feature is start or not
     *
     * @return true is feature is start ,other is false
     */
    public boolean isStarted();
}
