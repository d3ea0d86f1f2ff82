/*
 * Runs a safety-check feature test on capture results and, when the flag passes, sets the
 * manager's IR flash mode to 3. stopTest later sets that mode to -1. startTest must store a
 * non-null manager before getResult runs, because getResult calls the stored manager without a
 * null check. An instance-owned Handler turns a 3 s run of invalid flags into a timeout state,
 * which later invalid frames report as FEATURE_TEST_TIMEOUT. Valid flags return 0 for a pass or
 * flag + 10 for a failure.
 */
package com.hihonor.mmitest.model.camerafeatures;

import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.os.Message;

import com.hihonor.mmitest.controller.MmiCameraFeatureManager;
import com.hihonor.mmitest.model.interfaces.CameraFeature;
import com.hihonor.mmitest.utils.CameraConstants;
import com.hihonor.mmitest.utils.MmiLog;

public class IrProjectorFlashFeaturesSh implements CameraFeature {
    private static final int SAFETY_CHECK_SUCCESS_FLAG = 1;
    private static final int MSG_FEATURE_TEST_TIMEOUT = 1;
    private static final byte DEFAULT_READ_ITO_CAP_FAC_FLAG = 2;

    private static final long FEATURE_TEST_OVERTIME = 3000L;  // ms
    private static final String TAG = IrProjectorFlashFeaturesSh.class.getSimpleName();
    private static final int IR_FLASH_DEV_DOT_PROJECTOR = 3;

    private boolean mIsStarted = false;
    /**
     * Becomes true when a delayed timeout message fires. Once set, any frame with an invalid flag
     * returns FEATURE_TEST_TIMEOUT.
     */
    private boolean mIsSafetyCheckTimeOutFlag = false;
    private MmiCameraFeatureManager mCameraFeaturesManager = null;

    /**
     * Bound to the Looper of the constructing thread through the no-argument Handler constructor,
     * so dealFeatureTestTimeOut runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                MmiLog.error(TAG, "handleMessage fail, msg is null");
                return;
            }

            MmiLog.info(TAG, "handleMessage, message id: ", msg.what);

            if (msg.what == MSG_FEATURE_TEST_TIMEOUT) {
                dealFeatureTestTimeOut(msg.arg1);
            }
        }
    };
    private int featureId = 11;

    @Override
    public int getFeatureId() {
        return this.featureId;
    }

    @Override
    public int getResult(CaptureResult captureResult) {
        final byte safetyCheckFlag = mCameraFeaturesManager.getSafetyFlag(captureResult);
        // -128 means the flag has no valid value. Each such frame queues another 3000 ms timeout,
        // so the earliest queued message fires about 3 s after the first invalid frame.
        if (safetyCheckFlag == -128) {
            MmiLog.info(TAG, "Safety flag result is not valid");
            Message message = mHandler.obtainMessage(MSG_FEATURE_TEST_TIMEOUT,
                    CameraConstants.UNDEFINED_RESULT_VALUE,
                    0);
            mHandler.sendMessageDelayed(message, FEATURE_TEST_OVERTIME);
            if (mIsSafetyCheckTimeOutFlag) {
                return CameraConstants.FEATURE_TEST_TIMEOUT;
            }
            return CameraConstants.UNDEFINED_RESULT_VALUE;
        }
        // Any valid flag drops all queued timeouts, which restarts the 3 s window at the next
        // invalid frame.
        if (mHandler.hasMessages(MSG_FEATURE_TEST_TIMEOUT)) {
            mHandler.removeMessages(MSG_FEATURE_TEST_TIMEOUT);
        }
        if (safetyCheckFlag == SAFETY_CHECK_SUCCESS_FLAG) {   // safetyFlag=1, the test result is pass;
            mCameraFeaturesManager.setIrCameraFlashMode(IR_FLASH_DEV_DOT_PROJECTOR); //成功才点亮红灯，失败不点亮
            return 0;
        } else { // error code
            // Failure flags are shifted by 10. For example, -1 becomes 9 and 3 becomes 13, which
            // keeps a flag of 0 distinct from the pass code 0.
            return safetyCheckFlag + 10;
        }
    }

    @Override
    public int performCmd(int ctrl, int para) {
        MmiLog.info(TAG, "performCmd, ctrl: ", ctrl, ", para: ", para);
        // No commands are handled: it logs both arguments and returns -2 whatever they are.
        return -2;
    }

    @Override
    public void startTest(MmiCameraFeatureManager cameraFeatureManager) {
        // Returns before storing anything, so a null argument keeps any earlier manager and leaves
        // the started state unchanged.
        if (cameraFeatureManager == null) {
            MmiLog.error(TAG, "IRProjectorFlashFeaturesSH startTest, cameraFeatureManager is null");
            return;
        }

        MmiLog.info(TAG, "startTest");
        mCameraFeaturesManager = cameraFeatureManager;  // 保存MmiCameraFeatureManager对象

        cameraFeatureManager.setReadItoCapFacFlag(DEFAULT_READ_ITO_CAP_FAC_FLAG);
        mIsStarted = true;
    }

    @Override
    public void startTest(MmiCameraFeatureManager cameraFeatureManager, byte maskIds) {
        // Only logs a warning; no manager is stored and mIsStarted is not set.
        MmiLog.warn(TAG, "startTest, the method does not implement.");
    }

    @Override
    public void stopTest() {
        MmiLog.info(TAG, "stopTest");
        // When no manager was ever stored, the method returns early, so mIsStarted keeps its value
        // and the flash mode is not touched.
        if (mCameraFeaturesManager == null) {
            MmiLog.error(TAG, "IRProjectorFlashFeaturesSH stopTest, mCameraTestManager is null");
            return;
        }
        mIsStarted = false;

        mCameraFeaturesManager.setIrCameraFlashMode(-1); //close infrared lamp
    }

    @Override
    public boolean isStarted() {
        return mIsStarted;
    }

    private void dealFeatureTestTimeOut(int result) {
        MmiLog.info(TAG, "dealFeatureTestTimeOut, result: ", result);
        // getResult always posts UNDEFINED_RESULT_VALUE as arg1, so every timeout message that
        // fires sets the flag.
        if (result == CameraConstants.UNDEFINED_RESULT_VALUE) {
            mIsSafetyCheckTimeOutFlag = true;
        }
    }
}
