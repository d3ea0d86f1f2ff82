/*
 * Runs a safety-check feature test that reads a safety flag from each camera capture result and,
 * when the flag passes, lights the front flash through the native light interface. startTest
 * stores the feature manager and sets its read flag to 2. getResult must come after startTest,
 * since it dereferences the stored manager on every call. A Handler owned by the instance turns a
 * run of invalid flags into a timeout: each invalid frame schedules a delayed message, any valid
 * flag cancels them, and a message that fires sets a flag that later invalid frames report.
 * stopTest switches the flash off and clears the started state.
 */
package com.hihonor.mmitest.model.camerafeatures;

import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.os.Message;

import com.hihonor.mmitest.controller.MmiCameraFeatureManager;
import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.model.interfaces.CameraFeature;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiLog;

public class IrProjectorFlashFeaturesBj implements CameraFeature {

    private static final int LIGHT_ID_FRONT_FLASH = 3;
    private static final int FRONT_FLASH_LIGHT_ON = 1;
    private static final int FRONT_FLASH_LIGHT_OFF = 0;
    private static final int SAFETY_CHECK_SUCCESS_FLAG = 1;
    private static final int MSG_FEATURE_TEST_TIMEOUT_BJ = 1;
    private static final byte DEFAULT_READ_ITO_CAP_FAC_FLAG = 2;

    private static final long FEATURE_TEST_OVERTIME = 3000L;  // ms

    private static final String TAG = IrProjectorFlashFeaturesBj.class.getSimpleName();
    /**
     * Set by the handler once a scheduled timeout fires carrying UNDEFINED_RESULT_VALUE. From then
     * on, frames with an invalid flag return FEATURE_TEST_TIMEOUT instead of
     * UNDEFINED_RESULT_VALUE.
     */
    private boolean mIsSafetyCheckTimeOutFlag = false;
    private boolean mIsStarted = false;
    private MmiCameraFeatureManager mCameraFeaturesManager = null;

    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
     * this object, and timeout handling runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }

            MmiLog.info(TAG, "handleMessage, message id: ", msg.what);

            if (msg.what == MSG_FEATURE_TEST_TIMEOUT_BJ) {
                dealFeatureTestTimeOut(msg.arg1);
            }
        }
    };
    private int featureId = 12;

    @Override
    public int getFeatureId() {
        return this.featureId;
    }

    @Override
    public int getResult(CaptureResult captureResult) {
        final byte safetyCheckFlag = mCameraFeaturesManager.getSafetyFlag(captureResult);
        // A value of -128 marks a flag with no valid value. Every such frame posts another 3000 ms
        // message, so the first timeout fires about 3 s after the first invalid frame unless a
        // valid flag arrives before then.
        if (safetyCheckFlag == -128) {
            MmiLog.info(TAG, "Safety flag result is not valid");
            // Mark the safety check as timed out if the flag stays invalid
            Message message = mHandler.obtainMessage(MSG_FEATURE_TEST_TIMEOUT_BJ,
                    CameraConstants.UNDEFINED_RESULT_VALUE,
                    0);
            mHandler.sendMessageDelayed(message, FEATURE_TEST_OVERTIME);
            if (mIsSafetyCheckTimeOutFlag) {
                return CameraConstants.FEATURE_TEST_TIMEOUT;
            }
            return CameraConstants.UNDEFINED_RESULT_VALUE;
        }
        // A valid flag cancels every pending timeout message. Only an unbroken 3 s run of invalid
        // flags can set the timeout flag.
        if (mHandler.hasMessages(MSG_FEATURE_TEST_TIMEOUT_BJ)) {
            mHandler.removeMessages(MSG_FEATURE_TEST_TIMEOUT_BJ);
        }
        if (safetyCheckFlag == SAFETY_CHECK_SUCCESS_FLAG) {
            MmiNativeManager.setLightBrightness(LIGHT_ID_FRONT_FLASH, FRONT_FLASH_LIGHT_ON);
            return 0;
        } else { // error code
            // Any flag other than the pass value maps to flag + 10. For example, 2 gives 12 and 0
            // gives 10, so a zero flag never collides with the pass result 0.
            return safetyCheckFlag + 10;
        }
    }

    @Override
    public int performCmd(int ctrl, int para) {
        MmiLog.info(TAG, "performCmd, ctrl: ", ctrl, ", para: ", para);
        // Accepts no commands: it logs ctrl and para and returns -2 for every input.
        return -2;
    }

    @Override
    public void startTest(MmiCameraFeatureManager cameraTestManager) {
        MmiLog.info(TAG, "startTest");
        mCameraFeaturesManager = cameraTestManager; // 保存MmiCameraFeatureManager对象

        // The manager is stored before this check, so a null argument still overwrites an earlier
        // manager, while mIsStarted is left unchanged.
        if (cameraTestManager == null) {
            MmiLog.error(TAG, "IRProjectorFlashFeaturesBJ startTest, mCameraTestManager is null");
            return;
        }
        cameraTestManager.setReadItoCapFacFlag(DEFAULT_READ_ITO_CAP_FAC_FLAG);
        mIsStarted = true;
    }

    @Override
    public void startTest(MmiCameraFeatureManager cameraFeatureManager, byte maskIds) {
        // Only logs a warning; it neither stores the manager nor sets the started state.
        MmiLog.warn(TAG, "startTest, the method does not implement.");
    }

    @Override
    public void stopTest() {
        MmiLog.info(TAG, "stopTest");

        // Turn off flash
        MmiNativeManager.setLightBrightness(LIGHT_ID_FRONT_FLASH, FRONT_FLASH_LIGHT_OFF);
        // The flash is switched off even when startTest never succeeded, because nothing here
        // checks the started state first.
        mIsStarted = false;
    }

    @Override
    public boolean isStarted() {
        return mIsStarted;
    }

    private void dealFeatureTestTimeOut(int result) {
        MmiLog.info(TAG, "dealFeatureTestTimeOut, result: ", result);
        // Only messages whose arg1 is UNDEFINED_RESULT_VALUE set the flag, and getResult always
        // posts that value.
        if (result == CameraConstants.UNDEFINED_RESULT_VALUE) {
            mIsSafetyCheckTimeOutFlag = true;
        }
    }
}
